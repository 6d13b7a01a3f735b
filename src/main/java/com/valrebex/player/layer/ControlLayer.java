package com.valrebex.player.layer;

import android.view.View;

/**
 * A layer of controls drawn over the video of a {@link com.valrebex.player.core.VimeoVideoPlayer}.
 */
public abstract class ControlLayer {
    public abstract View getView();
}
