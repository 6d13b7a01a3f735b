// Stand-in for Kaltura's download-to-go library (com.kaltura.dtg): see ContentManager.
package com.kaltura.dtg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An item: its manifest read into a list of files (Files rows), downloaded one by one on the engine's thread. */
final class Item implements DownloadItem {

    private static final Pattern BANDWIDTH = Pattern.compile("BANDWIDTH=(\\d+)");
    private static final Pattern URI = Pattern.compile("URI=\"([^\"]+)\"");

    private final Engine engine;
    private final String itemId;
    private final String contentURL;
    private final File dir;
    volatile DownloadState state = DownloadState.NEW;
    volatile long estimated;
    volatile long downloaded;
    volatile String playbackPath;
    volatile boolean removed;
    private volatile boolean pauseRequested;
    private int fileCount;

    Item(Engine engine, String itemId, String contentURL) {
        this.engine = engine;
        this.itemId = itemId;
        this.contentURL = contentURL;
        this.dir = new File(engine.itemsDir, itemId);
    }

    @Override
    public String getItemId() {
        return itemId;
    }

    @Override
    public String getContentURL() {
        return contentURL;
    }

    @Override
    public DownloadState getState() {
        return state;
    }

    @Override
    public long getEstimatedSizeBytes() {
        return estimated;
    }

    @Override
    public long getDownloadedSizeBytes() {
        return downloaded;
    }

    @Override
    public void loadMetadata() {
        engine.worker.execute(this::readMetadata);
    }

    @Override
    public void startDownload() {
        if (state == DownloadState.COMPLETED || state == DownloadState.IN_PROGRESS || removed) {
            return;
        }
        if (!engine.hasFiles(this)) {
            loadMetadata();
            return;
        }
        pauseRequested = false;
        state = DownloadState.IN_PROGRESS;
        engine.save(this);
        engine.worker.execute(this::download);
    }

    @Override
    public void pauseDownload() {
        if (state == DownloadState.IN_PROGRESS) {
            pauseRequested = true;
        }
    }

    // ---- metadata

    private static final class Track implements DownloadItem.Track {
        final TrackType type;
        final long bitrate;
        final String url;

        Track(TrackType type, long bitrate, String url) {
            this.type = type;
            this.bitrate = bitrate;
            this.url = url;
        }

        @Override
        public TrackType getType() {
            return type;
        }

        @Override
        public long getBitrate() {
            return bitrate;
        }

    }

    private static final class Selector implements TrackSelector {
        final Map<TrackType, List<DownloadItem.Track>> available = new EnumMap<>(TrackType.class);
        final Map<TrackType, List<DownloadItem.Track>> selected = new EnumMap<>(TrackType.class);

        @Override
        public List<DownloadItem.Track> getAvailableTracks(TrackType type) {
            List<DownloadItem.Track> tracks = available.get(type);
            return tracks == null ? Collections.emptyList() : new ArrayList<>(tracks);
        }

        @Override
        public void setSelectedTracks(TrackType type, List<DownloadItem.Track> tracks) {
            selected.put(type, new ArrayList<>(tracks));
        }

        /**
         * Reports success at once with a null error and does nothing else: readMasterPlaylist
         * already reads whatever setSelectedTracks stored once the listeners return. The library's
         * selector instead applies the selection when this is called and can report a failure to
         * the listener.
         */
        @Override
        public void apply(OnTrackSelectionListener listener) {
            listener.onTrackSelectionComplete(null);
        }
    }

    private void readMetadata() {
        try {
            dir.mkdirs();
            fileCount = 0;
            String path = new URL(contentURL).getPath();
            if (path.endsWith(".m3u8")) {
                String text = get(contentURL);
                if (text.contains("#EXT-X-STREAM-INF")) {
                    playbackPath = readMasterPlaylist(text);
                } else {
                    playbackPath = readMediaPlaylist(contentURL, text, "index");
                }
            } else {
                String name = "media" + path.substring(Math.max(0, path.lastIndexOf('.')));
                addFile(contentURL, name);
                playbackPath = new File(dir, name).getAbsolutePath();
            }
            if (removed) {
                return;
            }
            state = DownloadState.INFO_LOADED;
            engine.save(this);
            for (DownloadStateListener listener : engine.listeners) {
                listener.onDownloadMetadata(this, null);
            }
        } catch (Exception e) {
            // an item removed while its manifest was read (its folder deleted) tells no one
            if (removed) {
                return;
            }
            state = DownloadState.FAILED;
            engine.save(this);
            for (DownloadStateListener listener : engine.listeners) {
                listener.onDownloadMetadata(this, e);
            }
        }
    }

    /** Offers the variants and subtitles to the listeners, keeps the chosen ones; returns the local master playlist. */
    private String readMasterPlaylist(String text) throws IOException {
        Selector selector = new Selector();
        List<DownloadItem.Track> videos = new ArrayList<>();
        List<DownloadItem.Track> texts = new ArrayList<>();
        String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("#EXT-X-STREAM-INF") && i + 1 < lines.length) {
                Matcher bandwidth = BANDWIDTH.matcher(line);
                videos.add(new Track(TrackType.VIDEO, bandwidth.find() ? Long.parseLong(bandwidth.group(1)) : 0,
                        resolve(contentURL, lines[i + 1].trim())));
            } else if (line.startsWith("#EXT-X-MEDIA") && line.contains("TYPE=SUBTITLES")) {
                Matcher uri = URI.matcher(line);
                if (uri.find()) {
                    texts.add(new Track(TrackType.TEXT, 0, resolve(contentURL, uri.group(1))));
                }
            }
        }
        selector.available.put(TrackType.VIDEO, videos);
        selector.available.put(TrackType.TEXT, texts);
        for (DownloadStateListener listener : engine.listeners) {
            listener.onTracksAvailable(this, selector);
        }
        List<DownloadItem.Track> chosen = selector.selected.get(TrackType.VIDEO);
        if (chosen == null || chosen.isEmpty()) {
            chosen = videos.subList(0, Math.min(1, videos.size()));
        }
        List<DownloadItem.Track> chosenTexts = selector.selected.get(TrackType.TEXT);

        StringBuilder master = new StringBuilder();
        int n = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("#EXT-X-STREAM-INF") && i + 1 < lines.length) {
                String url = resolve(contentURL, lines[++i].trim());
                Track track = find(chosen, url);
                if (track != null) {
                    master.append(line).append('\n').append(new File(readMediaPlaylist(url, get(url), "v" + n++)).getName()).append('\n');
                }
            } else if (line.startsWith("#EXT-X-MEDIA") && line.contains("TYPE=SUBTITLES")) {
                Matcher uri = URI.matcher(line);
                if (uri.find() && chosenTexts != null && find(chosenTexts, resolve(contentURL, uri.group(1))) != null) {
                    String url = resolve(contentURL, uri.group(1));
                    master.append(uri.replaceFirst("URI=\"" + new File(readMediaPlaylist(url, get(url), "t" + n++)).getName() + "\"")).append('\n');
                }
            } else if (!line.startsWith("#EXT-X-MEDIA") || !line.contains("TYPE=SUBTITLES")) {
                master.append(line).append('\n');
            }
        }
        File file = new File(dir, "master.m3u8");
        Files.write(file.toPath(), master.toString().getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }

    private static Track find(List<DownloadItem.Track> tracks, String url) {
        for (DownloadItem.Track track : tracks) {
            if (track instanceof Track && ((Track) track).url.equals(url)) {
                return (Track) track;
            }
        }
        return null;
    }

    /** Lists the playlist's segments as files and writes it with local names; returns its local path. */
    private String readMediaPlaylist(String url, String text, String prefix) throws IOException {
        StringBuilder local = new StringBuilder();
        int segment = 0;
        for (String line : text.split("\r?\n")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                String segmentUrl = resolve(url, trimmed);
                String segmentPath = new URL(segmentUrl).getPath();
                String name = prefix + "_" + segment++ + segmentPath.substring(Math.max(0, segmentPath.lastIndexOf('.')));
                addFile(segmentUrl, name);
                local.append(name).append('\n');
            } else {
                local.append(line).append('\n');
            }
        }
        File file = new File(dir, prefix + ".m3u8");
        Files.write(file.toPath(), local.toString().getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }

    private void addFile(String url, String name) throws IOException {
        HttpURLConnection head = open(url, "HEAD");
        long length = head.getContentLengthLong();
        head.disconnect();
        estimated += Math.max(0, length);
        engine.addFile(this, url, name, fileCount++);
    }

    // ---- download

    private void download() {
        if (removed) {
            return;
        }
        for (DownloadStateListener listener : engine.listeners) {
            listener.onDownloadStart(this);
        }
        try {
            for (String[] file : engine.pendingFiles(this)) {
                if (removed) {
                    return;
                }
                if (pauseRequested) {
                    state = DownloadState.PAUSED;
                    engine.save(this);
                    for (DownloadStateListener listener : engine.listeners) {
                        listener.onDownloadPause(this);
                    }
                    return;
                }
                downloaded += fetch(file[0], new File(dir, file[1]));
                engine.fileComplete(this, file[1]);
                estimated = Math.max(estimated, downloaded);
                engine.save(this);
                for (DownloadStateListener listener : engine.listeners) {
                    listener.onProgressChange(this, downloaded);
                }
            }
            if (removed) {
                return;
            }
            state = DownloadState.COMPLETED;
            engine.save(this);
            for (DownloadStateListener listener : engine.listeners) {
                listener.onDownloadComplete(this);
            }
        } catch (Exception e) {
            if (removed) {
                return;
            }
            state = DownloadState.FAILED;
            engine.save(this);
            for (DownloadStateListener listener : engine.listeners) {
                listener.onDownloadFailure(this, e);
            }
        }
    }

    private long fetch(String url, File target) throws IOException {
        HttpURLConnection connection = open(url, "GET");
        long length = connection.getContentLengthLong();
        long available = dir.getUsableSpace();
        if (length > available) {
            connection.disconnect();
            throw new Utils.LowDiskSpaceException(length, available);
        }
        File partial = new File(dir, target.getName() + ".part");
        long count = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                count += n;
            }
        } finally {
            connection.disconnect();
        }
        if (!partial.renameTo(target)) {
            throw new IOException("Cannot write " + target);
        }
        return count;
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = open(url, "GET");
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(15_000);
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection;
    }

    private static String resolve(String base, String relative) throws IOException {
        return new URL(new URL(base), relative).toString();
    }
}
