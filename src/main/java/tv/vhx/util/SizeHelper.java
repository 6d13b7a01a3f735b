package tv.vhx.util;

import android.content.Context;
import android.util.TypedValue;

public class SizeHelper {

    /**
     * The pixels of [dp] density-independent pixels on the context's screen (0 without a context).
     */
    public static int getPixels(Context context, float dp) {
        if (context == null) {
            return 0;
        }
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
