// Stand-in for Kaltura's download-to-go library (com.kaltura.dtg): see ContentManager.
package com.kaltura.dtg;

import java.util.List;

/** One item (a video) of the download engine, known by the id the app gave it. */
public interface DownloadItem {

    enum TrackType { VIDEO, AUDIO, TEXT }

    interface Track {
        TrackType getType();

        /** Bits per second, 0 when the stream does not say. */
        long getBitrate();
    }

    interface OnTrackSelectionListener {
        void onTrackSelectionComplete(Exception e);
    }

    /** Offered once the item's tracks are known: the app picks the ones to download, then applies. */
    interface TrackSelector {
        List<Track> getAvailableTracks(TrackType type);

        void setSelectedTracks(TrackType type, List<Track> tracks);

        void apply(OnTrackSelectionListener listener);
    }

    String getItemId();

    String getContentURL();

    DownloadState getState();

    long getEstimatedSizeBytes();

    long getDownloadedSizeBytes();

    /** Reads the item's manifest: its tracks and files. */
    void loadMetadata();

    void startDownload();

    void pauseDownload();
}
