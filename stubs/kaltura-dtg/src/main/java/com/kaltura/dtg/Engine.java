// Stand-in for Kaltura's download-to-go library (com.kaltura.dtg): see ContentManager.
package com.kaltura.dtg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The engine: its items, database and one download thread. */
final class Engine extends ContentManager {

    final Context context;
    final File itemsDir;
    private final File dbFile;
    private SQLiteDatabase db;
    private final Map<String, Item> items = new LinkedHashMap<>();
    final List<DownloadStateListener> listeners = new CopyOnWriteArrayList<>();
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean started;

    Engine(Context context) {
        this.context = context;
        File dataDir = new File(context.getFilesDir(), "dtg/clear");
        itemsDir = new File(dataDir, "items");
        dbFile = new File(dataDir, "db.sqlite");
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void start(OnStartedListener listener) {
        synchronized (this) {
            if (!started) {
                itemsDir.mkdirs();
                db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                db.execSQL("CREATE TABLE IF NOT EXISTS Items(ItemID TEXT PRIMARY KEY, ContentURL TEXT, State TEXT,"
                        + " PlaybackPath TEXT, EstimatedSize INTEGER, DownloadedSize INTEGER)");
                db.execSQL("CREATE TABLE IF NOT EXISTS Files(ItemID TEXT, FileURL TEXT, TargetFile TEXT,"
                        + " FileComplete INTEGER, OrderInItem INTEGER)");
                try (Cursor c = db.rawQuery("SELECT ItemID, ContentURL, State, PlaybackPath, EstimatedSize, DownloadedSize FROM Items", null)) {
                    while (c.moveToNext()) {
                        Item item = new Item(this, c.getString(0), c.getString(1));
                        DownloadState state = DownloadState.valueOf(c.getString(2));
                        // no download runs at start: one that ran is paused
                        item.state = state == DownloadState.IN_PROGRESS ? DownloadState.PAUSED : state;
                        item.playbackPath = c.getString(3);
                        item.estimated = c.getLong(4);
                        item.downloaded = c.getLong(5);
                        items.put(item.getItemId(), item);
                    }
                }
                started = true;
            }
        }
        if (listener != null) {
            listener.onStarted();
        }
    }

    @Override
    public void addDownloadStateListener(DownloadStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized DownloadItem findItem(String itemId) {
        return items.get(itemId);
    }

    @Override
    public void removeItem(String itemId) {
        synchronized (this) {
            Item item = items.remove(itemId);
            if (item != null) {
                item.removed = true;
            }
            db.delete("Items", "ItemID=?", new String[]{itemId});
            db.delete("Files", "ItemID=?", new String[]{itemId});
        }
        delete(new File(itemsDir, itemId));
    }

    @Override
    public DownloadItem createItem(String itemId, String contentURL) {
        removeItem(itemId);
        Item item = new Item(this, itemId, contentURL);
        synchronized (this) {
            items.put(itemId, item);
        }
        save(item);
        return item;
    }

    @Override
    public synchronized String getPlaybackURL(String itemId) {
        Item item = items.get(itemId);
        return item == null || item.playbackPath == null ? null : "file://" + item.playbackPath;
    }

    synchronized void save(Item item) {
        if (item.removed) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("ItemID", item.getItemId());
        values.put("ContentURL", item.getContentURL());
        values.put("State", item.state.name());
        values.put("PlaybackPath", item.playbackPath);
        values.put("EstimatedSize", item.estimated);
        values.put("DownloadedSize", item.downloaded);
        db.insertWithOnConflict("Items", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    synchronized void addFile(Item item, String url, String target, int order) {
        if (item.removed) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("ItemID", item.getItemId());
        values.put("FileURL", url);
        values.put("TargetFile", target);
        values.put("FileComplete", 0);
        values.put("OrderInItem", order);
        db.insert("Files", null, values);
    }

    /** The item's files not downloaded yet, in order: {url, target file}. */
    synchronized List<String[]> pendingFiles(Item item) {
        List<String[]> files = new java.util.ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT FileURL, TargetFile FROM Files WHERE ItemID=? AND FileComplete=0 ORDER BY OrderInItem",
                new String[]{item.getItemId()})) {
            while (c.moveToNext()) {
                files.add(new String[]{c.getString(0), c.getString(1)});
            }
        }
        return files;
    }

    synchronized boolean hasFiles(Item item) {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM Files WHERE ItemID=?", new String[]{item.getItemId()})) {
            return c.moveToFirst() && c.getInt(0) > 0;
        }
    }

    synchronized void fileComplete(Item item, String target) {
        ContentValues values = new ContentValues();
        values.put("FileComplete", 1);
        db.update("Files", values, "ItemID=? AND TargetFile=?", new String[]{item.getItemId(), target});
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
