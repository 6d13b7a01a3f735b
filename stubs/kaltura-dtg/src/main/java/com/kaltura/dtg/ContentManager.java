// Stand-in for Kaltura's download-to-go library (com.kaltura.dtg, dtglib 2.x), which no registry here
// serves: only the members the app's DLManager calls. It downloads an item for real over HTTP into the
// app's files (dtg/clear/items/<id>/): an HLS playlist with the segments of the chosen variant and
// subtitle playlists, or a single file; and it keeps, in dtg/clear/db.sqlite, the table
// Files(ItemID, FileComplete, ...) that the app reads for a download's progress.
package com.kaltura.dtg;

import android.content.Context;

public abstract class ContentManager {

    public interface OnStartedListener {
        void onStarted();
    }

    private static ContentManager instance;

    /** The engine of the application the context belongs to. */
    public static synchronized ContentManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || ((Engine) instance).context != app) {
            instance = new Engine(app);
        }
        return instance;
    }

    public abstract boolean isStarted();

    /** Opens the engine's database and its items; then tells the listener. */
    public abstract void start(OnStartedListener listener);

    public abstract void addDownloadStateListener(DownloadStateListener listener);

    public abstract DownloadItem findItem(String itemId);

    /** Stops the item's download and deletes its files and rows. */
    public abstract void removeItem(String itemId);

    public abstract DownloadItem createItem(String itemId, String contentURL);

    /** The local URL to play the item from, or null when it has none yet. */
    public abstract String getPlaybackURL(String itemId);
}
