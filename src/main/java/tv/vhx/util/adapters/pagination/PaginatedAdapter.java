/*
 * Only one page request runs at a time, held in currentRequest. The subclass answers the
 * PageRequest it is handed through success or failed, and a 30-second main-looper timer fails it
 * if neither comes. Pages are appended to items. A single listener hears every state change, and
 * any number of listeners run after each page is added.
 */
package tv.vhx.util.adapters.pagination;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A RecyclerView adapter that loads its items a page at a time: the first page when it is attached,
 * the next one when a row near the end comes into view, until {@link #getTotalItems()} are loaded.
 */
public abstract class PaginatedAdapter<X, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private static final long REQUEST_TIMEOUT = 30_000L;
    private static final int PRELOAD_DISTANCE = 5;

    protected final List<X> items = new ArrayList<>();
    /**
     * -1 means unknown: hasMorePages stays true until the subclass sets a total or an empty page
     * arrives.
     */
    private int totalItems = -1;
    /**
     * Pages are numbered from 1; 0 means nothing is loaded yet, which onAttachedToRecyclerView
     * uses so the first page is requested only once.
     */
    private int lastPage = 0;
    private State state = new State.Idle();
    private PageRequest<X> currentRequest;
    private final List<Runnable> onItemsUpdatedListeners = new ArrayList<>();
    private Function1<? super State, Unit> onStateChangedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public abstract static class State {
        public static final class Idle extends State {}
        public static final class Loading extends State {}
        public static final class Failed extends State {}
    }

    public static final class PageRequest<X> {
        private final PaginatedAdapter<X, ?> adapter;
        private final int page;
        private boolean finished = false;

        PageRequest(PaginatedAdapter<X, ?> adapter, int page) {
            this.adapter = adapter;
            this.page = page;
        }

        public int getPage() {
            return page;
        }

        public void success(List<? extends X> pageItems) {
            if (finish()) adapter.onPageLoaded(page, pageItems);
        }

        public void failed() {
            if (finish()) adapter.setState(new State.Failed());
        }

        private boolean finish() {
            // Only the first report on the current request counts; after reset nulls
            // currentRequest, an older request can no longer add items or change state.
            if (finished || adapter.currentRequest != this) return false;
            finished = true;
            adapter.currentRequest = null;
            return true;
        }
    }

    public int getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    public State getState() {
        return state;
    }

    public List<X> getItems() {
        return items;
    }

    public abstract void executePageRequest(@NonNull PageRequest<X> pageRequest);

    public void onRequestTimeout(@NonNull PageRequest<X> pageRequest) {}

    public void notifyPageUpdate(int page, int startIndex, int size) {
        notifyItemRangeInserted(startIndex, size);
    }

    public void addOnItemsUpdatedListener(Runnable listener) {
        onItemsUpdatedListeners.add(listener);
    }

    public void setOnStateChangedListener(Function1<? super State, Unit> listener) {
        onStateChangedListener = listener;
    }

    /** Drops the loaded pages and loads the first one again. */
    public void reset() {
        currentRequest = null;
        items.clear();
        setTotalItems(-1);
        lastPage = 0;
        setState(new State.Idle());
        notifyDataSetChanged();
        requestNextPage();
    }

    public boolean hasMorePages() {
        // E.g. a total of 42 with 40 items loaded asks for one more page.
        return getTotalItems() < 0 || items.size() < getTotalItems();
    }

    /** Asks the subclass for the page after the last loaded one, unless one is on its way or all are in. */
    public void requestNextPage() {
        if (currentRequest != null || !hasMorePages()) return;
        PageRequest<X> request = new PageRequest<>(this, lastPage + 1);
        currentRequest = request;
        setState(new State.Loading());
        // The timeout shares finish() with success and failed, so whichever comes first wins and a
        // late success is dropped.
        handler.postDelayed(() -> {
            if (request.finish()) {
                setState(new State.Failed());
                onRequestTimeout(request);
            }
        }, REQUEST_TIMEOUT);
        executePageRequest(request);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (lastPage == 0) requestNextPage();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull VH holder) {
        super.onViewAttachedToWindow(holder);
        // A row within the last five positions asks for the next page, e.g. with 20 items, row 15
        // attaching triggers it. After a failure, scrolling does not retry; only reset or a direct
        // requestNextPage does.
        if (holder.getAdapterPosition() >= getItemCount() - PRELOAD_DISTANCE && !(state instanceof State.Failed)) {
            requestNextPage();
        }
    }

    private void onPageLoaded(int page, List<? extends X> pageItems) {
        int startIndex = items.size();
        lastPage = page;
        items.addAll(pageItems);
        // An empty page marks the end: the total becomes the loaded count, so hasMorePages turns
        // false.
        if (pageItems.isEmpty()) setTotalItems(items.size());
        setState(new State.Idle());
        for (Runnable listener : onItemsUpdatedListeners) listener.run();
        // startIndex is the size before appending, and insertion is notified after the state
        // returns to Idle and the listeners have run.
        notifyPageUpdate(page, startIndex, pageItems.size());
    }

    private void setState(State state) {
        this.state = state;
        if (onStateChangedListener != null) onStateChangedListener.invoke(state);
    }
}
