/*
 * Base RecyclerView holder that shows or hides an optional lock overlay and sets the item's bottom
 * margin.
 */
package tv.vhx;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import tv.vhx.comment.CommentHolder;
import tv.vhx.util.SizeHelper;

public class BaseHolder extends RecyclerView.ViewHolder
{
    private final View lockOverlay;

    protected BaseHolder( View itemView )
    {
        super( itemView );
        // The layout may have no lock_overlay view, in which case this is null and decideLock does
        // nothing.
        lockOverlay = itemView.findViewById( R.id.lock_overlay );
    }

    protected void decideLock( boolean needsLock )
    {
        if ( lockOverlay != null )
        {
            lockOverlay.setVisibility( needsLock ? View.VISIBLE : View.GONE );
        }
    }

    public void addNeededPadding()
    {
        int defaultPadding = SizeHelper.getPixels( itemView.getContext(), 16.0F );
        int bottomMargin = defaultPadding;
        if ( this instanceof CommentHolder )
        {
            // Comment rows get 16 + 70 = 86 dp of bottom margin; every other holder gets 16 dp.
            bottomMargin += SizeHelper.getPixels( itemView.getContext(), 70.0F );
        }
        RecyclerView.LayoutParams layoutParams = ( RecyclerView.LayoutParams ) itemView.getLayoutParams();
        // Mutates the existing layout params in place instead of assigning new ones.
        layoutParams.bottomMargin = bottomMargin;
    }

    public void clearPadding()
    {
        RecyclerView.LayoutParams layoutParams = ( RecyclerView.LayoutParams ) itemView.getLayoutParams();
        layoutParams.bottomMargin = 0;
    }
}
