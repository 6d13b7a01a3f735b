/*
 * Holds a fullscreen flag and tells each registered listener when it flips; enterFullscreen and
 * exitFullscreen both go through setFullscreen.
 */
package com.valrebex.player.core;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Whether the player is fullscreen, and who is told when that changes. Subclasses change the
 * window or the layout when entering and exiting fullscreen.
 */
public class FullscreenBehavior {

    public interface OnFullscreenStateChangedListener {
        void onChange(boolean isFullscreen);
    }

    /**
     * A copy-on-write list, so a listener may add or remove listeners from onChange without
     * disturbing the loop; addIfAbsent keeps a listener from being registered twice.
     */
    private final CopyOnWriteArrayList<OnFullscreenStateChangedListener> listeners = new CopyOnWriteArrayList<>();
    private boolean fullscreen;

    public void addOnFullscreenStateChangedListener(OnFullscreenStateChangedListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeOnFullscreenStateChangedListener(OnFullscreenStateChangedListener listener) {
        listeners.remove(listener);
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void enterFullscreen() {
        setFullscreen(true);
    }

    public void exitFullscreen() {
        setFullscreen(false);
    }

    private void setFullscreen(boolean fullscreen) {
        // Calls with the current state are ignored, so listeners hear only real changes.
        if (this.fullscreen == fullscreen) {
            return;
        }
        this.fullscreen = fullscreen;
        for (OnFullscreenStateChangedListener listener : listeners) {
            listener.onChange(fullscreen);
        }
    }
}
