package tv.vhx;

import androidx.recyclerview.widget.RecyclerView;

import tv.vhx.util.SafeLinearLayoutManager;

public abstract class LoadPageOnScroll extends RecyclerView.OnScrollListener
{
    private int previousTotal = 0;
    /**
     * Starts true so the first page load is also awaited before another fetch can fire.
     */
    private boolean fetchingPage = true;
    protected BaseAdapter adapter;
    private int firstVisibleItem;
    private int visibleItemCount;
    private int totalItemCount;

    public LoadPageOnScroll( BaseAdapter adapter )
    {
        this.adapter = adapter;
    }

    @Override
    public void onScrolled( RecyclerView recyclerView, int dx, int dy )
    {
        super.onScrolled( recyclerView, dx, dy );

        if ( adapter == null )
        {
            return;
        }

        //resets the watched list size if the list shrinks
        if ( adapter.elements.size() < totalItemCount )
        {
            // After the list shrinks, the next growth must again count as a finished page.
            previousTotal = 0;
        }
        totalItemCount = adapter.elements.size();

        //Ignore scrolls of lists that aren't bound to this listener's adapter.
        if ( adapter == null || adapter != recyclerView.getAdapter() )
        {
            return;
        }

        //If the current adapter's fetcher is no longer loading (hit end of list) do nothing
        if ( !adapter.isStillLoading() || adapter.elements.isEmpty() )
        {
            return;
        }

        // If it's still loading, we check to see if the dataset count has
        // changed, if so we can conclude it has finished loading and update curr var.
        if ( fetchingPage && ( totalItemCount > previousTotal ) )
        {
            fetchingPage = false;
            previousTotal = totalItemCount;
        }


        visibleItemCount = recyclerView.getChildCount();
        firstVisibleItem = getFirstVisibleItem( recyclerView );

        // Fetches when within 5 items of the end. For example, total 40, visible 8, first 27 gives
        // 32 <= 32, so it fetches. Lists of 5 or fewer items never trigger.
        if ( !fetchingPage && ( totalItemCount > 5 ) && ( totalItemCount - visibleItemCount ) <= ( firstVisibleItem + 5 ) )
        {
            fetchingPage = true;
            fetchNextPage();
        }
    }

    public abstract void fetchNextPage();

    private int getFirstVisibleItem( RecyclerView recyclerView )
    {
        // The RecyclerView must use a SafeLinearLayoutManager, or this cast throws.
        return ( ( SafeLinearLayoutManager ) recyclerView.getLayoutManager() ).findFirstVisibleItemPosition();
    }

    public void setAdapter( BaseAdapter adapter )
    {
        this.adapter = adapter;
    }
}
