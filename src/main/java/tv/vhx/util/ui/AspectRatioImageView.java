/*
 * Image view whose measured size is locked to a width-to-height ratio, 16:9 unless set otherwise.
 * Each setter requests a new layout so that onMeasure recomputes the dependent side.
 */
package tv.vhx.util.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that keeps its [aspectRatio] (width / height): the side named by its
 * [aspectRatioConstraintBase] is measured as usual and the other one follows from it.
 */
public class AspectRatioImageView extends AppCompatImageView {

    public enum AspectRatioConstraintBase { WIDTH, HEIGHT }

    /**
     * Width divided by height; 16f / 9f is about 1.778.
     */
    private float aspectRatio = 16f / 9f;

    private AspectRatioConstraintBase aspectRatioConstraintBase = AspectRatioConstraintBase.WIDTH;

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    public AspectRatioConstraintBase getAspectRatioConstraintBase() {
        return aspectRatioConstraintBase;
    }

    public void setAspectRatioConstraintBase(AspectRatioConstraintBase aspectRatioConstraintBase) {
        this.aspectRatioConstraintBase = aspectRatioConstraintBase;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The normal measure runs first, so the base side follows the parent's measure spec; only
        // the other side is replaced.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatioConstraintBase == AspectRatioConstraintBase.WIDTH) {
            int width = getMeasuredWidth();
            // Height follows width: a 1280 px width at 16:9 gives round(1280 / 1.778) = 720 px.
            setMeasuredDimension(width, Math.round(width / aspectRatio));
        } else {
            int height = getMeasuredHeight();
            // Width follows height: a 720 px height at 16:9 gives round(720 × 1.778) = 1280 px.
            setMeasuredDimension(Math.round(height * aspectRatio), height);
        }
    }
}
