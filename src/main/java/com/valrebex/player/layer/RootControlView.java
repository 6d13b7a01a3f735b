/*
 * A FrameLayout that offers every touch event to an optional interceptor before normal dispatch.
 * When the interceptor returns true, the event counts as consumed and the children never receive
 * it.
 */
package com.valrebex.player.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The root view of a control layer; lets the layer see touch events before its children do.
 */
public class RootControlView extends FrameLayout {

    public interface TouchEventInterceptor {
        boolean dispatchTouchEvent(MotionEvent ev);
    }

    private TouchEventInterceptor touchEventInterceptor;

    public RootControlView(Context context) {
        super(context);
    }

    public RootControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchEventInterceptor(TouchEventInterceptor touchEventInterceptor) {
        this.touchEventInterceptor = touchEventInterceptor;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With no interceptor set, or when it returns false, the view dispatches exactly as a
        // plain FrameLayout.
        if (touchEventInterceptor != null && touchEventInterceptor.dispatchTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
