/*
 * The badge inflates its label layout into itself and keeps a live flag that picks the background
 * colour. The constructors chain into the three-argument one, so every badge starts with the
 * default label on the not-live colour.
 */
package tv.vhx.ui.live;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import tv.vhx.R;

/**
 * The badge of a live video: its label ("Live" unless set) on a colour that tells whether the
 * stream is live now.
 */
public class LiveBadgeView extends FrameLayout {

    private final TextView labelTextView;

    private boolean live;

    public LiveBadgeView(Context context) {
        this(context, null);
    }

    public LiveBadgeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveBadgeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_live_badge, this);
        labelTextView = findViewById(R.id.live_badge_label);
        setLabel(null);
        setLive(false);
    }

    /**
     * Exposed so callers can style the label text directly.
     */
    public TextView getLabelTextView() {
        return labelTextView;
    }

    /**
     * A null label restores the default text from resources, so passing null resets the badge.
     */
    public void setLabel(@Nullable String label) {
        labelTextView.setText(label != null ? label : getContext().getString(R.string.live_badge_label_text));
    }

    public boolean isLive() {
        return live;
    }

    /**
     * The flag is kept only for isLive; the colour is applied again on each call.
     */
    public void setLive(boolean live) {
        this.live = live;
        setBackgroundColor(ContextCompat.getColor(getContext(), live ? R.color.live_badge_live : R.color.live_badge_not_live));
    }
}
