/*
 * Loads and plays one video at a time, either in a local ExoPlayer or on a cast device. loadVideo
 * resets the per-load state and fetches the URL of the selected quality on a background pool. It
 * then posts the result back to the main thread, where prepare builds the media source and tells
 * listeners the video is loaded. startPlayback only records a request until the video is prepared,
 * and prepare applies that request, so playing may be asked for before or after the fetch. A load
 * counter drops results from superseded loads. The chosen text track is held by id and applied
 * again whenever the tracks change.
 */
package com.valrebex.player.core;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.IgnoringMissingSegmentsDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.valrebex.player.chromecast.CastManager;
import com.valrebex.player.layer.ControlLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays a {@link PlaybackInfo} in a parent view with ExoPlayer: the URL of its selected quality
 * (HLS, DASH or a progressive file) with its subtitles side-loaded as text tracks, or on the cast
 * device while casting. A {@link ControlLayer} is drawn over the video; listeners are told of the
 * player's state on the main thread.
 */
public class VimeoVideoPlayer {

    /**
     * Period in ms between two progress callbacks while the video plays.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;
    /**
     * Static, so every player shares one pool. Threads are created as needed, so one slow fetchUrl
     * does not hold up a later load's fetch.
     */
    private static final ExecutorService urlFetchExecutor = Executors.newCachedThreadPool();

    /**
     * Wraps one listener callback, so notifyListeners can send any event through the same loop.
     */
    private interface ListenerEvent {
        void send(VimeoVideoPlayerListener listener);
    }

    private final Context context;
    private final FrameLayout parentView;
    /**
     * Handler on the main looper. Fetch results, progress ticks and updateVideo all go through it,
     * so player state is changed on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Iteration works on a snapshot, so a listener may remove itself during a callback without
     * breaking the loop, and addIfAbsent keeps a listener from being called twice.
     */
    private final CopyOnWriteArrayList<VimeoVideoPlayerListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VimeoVideoPlayerAdListener> adListeners = new CopyOnWriteArrayList<>();
    private final CastManager castManager;

    private FrameLayout customAdControlsContainer;
    private ControlLayer controlLayer;
    private VimeoAnalyticsListener vimeoAnalyticsListener;
    private FullscreenBehavior fullscreenBehavior;

    private PlaybackInfo playbackInfo;
    private SimpleExoPlayer exoPlayer;
    private DefaultTrackSelector trackSelector;
    private PlayerView playerView;
    /**
     * Replaced rather than changed in place whenever the tracks change, and getTextTracks hands
     * this list out directly.
     */
    private List<TextTrack> textTracks = new ArrayList<>();
    /**
     * Survives loadVideo, so a chosen id is applied again to the next video's tracks if an equal
     * id appears there.
     */
    private String selectedTextTrackId;
    /**
     * Applied to ExoPlayer when it is created and on each setShouldLoop; REPEAT_MODE_ONE replays
     * the one media item.
     */
    private boolean shouldLoop;

    // Playback was asked for; it starts once the video is prepared.
    private boolean playRequested;
    // The video is prepared in ExoPlayer (its URL fetched).
    private boolean prepared;
    // onVideoPlayerStarted was sent for the video loaded.
    private boolean started;
    /**
     * Last buffering state sent to listeners; updateBuffering sends only when this changes.
     */
    private boolean buffering;
    // Each load counts up, so that the URL fetched for an older load is dropped.
    private int loadCount;

    /**
     * Held in a field so that setFullscreenBehavior can remove the same instance from the behavior
     * it replaces.
     */
    private final FullscreenBehavior.OnFullscreenStateChangedListener fullscreenListener =
            new FullscreenBehavior.OnFullscreenStateChangedListener() {
                @Override
                public void onChange(final boolean isFullscreen) {
                    notifyListeners(new ListenerEvent() {
                        @Override
                        public void send(VimeoVideoPlayerListener listener) {
                            listener.onFullscreenStateChanged(isFullscreen);
                        }
                    });
                }
            };

    /**
     * Reschedules itself on every run, so ticks continue while paused but send only while
     * ExoPlayer is playing. Example: playing at 12340 ms sends onVideoPlayerProgress(12340), and
     * the next tick follows 500 ms later. Only removeVideoPlayer stops the chain.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (exoPlayer != null && exoPlayer.isPlaying()) {
                final long timecode = getCurrentTimecode();
                notifyListeners(new ListenerEvent() {
                    @Override
                    public void send(VimeoVideoPlayerListener listener) {
                        listener.onVideoPlayerProgress(timecode);
                    }
                });
            }
            mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    private final Player.Listener exoPlayerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            // Every state change updates the buffering flag: BUFFERING sets it, while READY, ENDED
            // and IDLE clear it.
            updateBuffering(state == Player.STATE_BUFFERING);
            if (state == Player.STATE_READY) {
                // READY alone does not count as started; updateStarted also needs playWhenReady.
                updateStarted();
            } else if (state == Player.STATE_ENDED) {
                notifyListeners(new ListenerEvent() {
                    @Override
                    public void send(VimeoVideoPlayerListener listener) {
                        listener.onVideoPlayerFinished();
                    }
                });
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // Until the start is sent, a playWhenReady change may be what completes it, for
            // example when READY came first and play was asked for later. No pause or resume is
            // sent before then.
            if (!started) {
                updateStarted();
                return;
            }
            notifyListeners(new ListenerEvent() {
                @Override
                public void send(VimeoVideoPlayerListener listener) {
                    // Reads the player at send time. Listeners are called synchronously, so this
                    // matches the new playWhenReady value.
                    if (exoPlayer.getPlayWhenReady()) {
                        listener.onVideoPlayerResumed();
                    } else {
                        listener.onVideoPlayerPaused();
                    }
                }
            });
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // Each track change rebuilds the text track list and applies the selection again.
            updateTextTracks();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // The error goes out as is, with no state reset; retry() prepares the same media
            // again.
            notifyError(error);
        }
    };

    public VimeoVideoPlayer(Context context, FrameLayout parentView) {
        this.context = context;
        this.parentView = parentView;
        this.castManager = new CastManager(context);
        // When casting begins with a URL loaded, the video moves to the cast device at the local
        // position. Listeners hear of every change, including a disconnect.
        castManager.setCastStateListener(new CastManager.CastStateListener() {
            @Override
            public void onCastStateChanged(final boolean isCasting) {
                if (isCasting && playbackInfo != null && playbackInfo.getUrl() != null) {
                    // Without a local player yet, the cast device starts from the initial time of
                    // the video.
                    long position = exoPlayer != null ? exoPlayer.getCurrentPosition() : playbackInfo.getInitialTime();
                    if (exoPlayer != null) {
                        // Local playback is paused so it does not play alongside the cast device.
                        exoPlayer.setPlayWhenReady(false);
                    }
                    castManager.load(playbackInfo, position);
                }
                notifyListeners(new ListenerEvent() {
                    @Override
                    public void send(VimeoVideoPlayerListener listener) {
                        listener.onCastStateChanged(isCasting);
                    }
                });
            }
        });
        // The default behavior here means fullscreenBehavior is set from construction on. Any
        // later value must not be null, since a listener is added to it unconditionally.
        setFullscreenBehavior(new FullscreenBehavior());
    }

    public Context getContext() {
        return context;
    }

    public FrameLayout getParentView() {
        return parentView;
    }

    public void addVideoPlayerListener(VimeoVideoPlayerListener listener) {
        // A listener that is already registered is not added again.
        listeners.addIfAbsent(listener);
    }

    public void removeVideoPlayerListener(VimeoVideoPlayerListener listener) {
        listeners.remove(listener);
    }

    public void addVideoPlayerAdListener(VimeoVideoPlayerAdListener listener) {
        adListeners.addIfAbsent(listener);
    }

    public void removeVideoPlayerAdListener(VimeoVideoPlayerAdListener listener) {
        adListeners.remove(listener);
    }

    public FrameLayout getCustomAdControlsContainer() {
        return customAdControlsContainer;
    }

    public void setCustomAdControlsContainer(FrameLayout customAdControlsContainer) {
        this.customAdControlsContainer = customAdControlsContainer;
    }

    public ControlLayer getControlLayer() {
        return controlLayer;
    }

    /**
     * Draws a control layer over the video, in place of the one drawn so far.
     */
    public void setControlLayer(ControlLayer controlLayer) {
        // Takes the old layer's view out of the parent before the new one goes in.
        if (this.controlLayer != null) {
            parentView.removeView(this.controlLayer.getView());
        }
        this.controlLayer = controlLayer;
        if (controlLayer != null) {
            View view = controlLayer.getView();
            // A view can have only one parent; addView would throw if it were still attached
            // elsewhere.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // Added last, so it draws above the player view, which is inserted at index 0.
            parentView.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setVimeoAnalyticsListener(VimeoAnalyticsListener vimeoAnalyticsListener) {
        this.vimeoAnalyticsListener = vimeoAnalyticsListener;
    }

    public FullscreenBehavior getFullscreenBehavior() {
        return fullscreenBehavior;
    }

    public void setFullscreenBehavior(FullscreenBehavior fullscreenBehavior) {
        if (this.fullscreenBehavior != null) {
            // Unhooks the old behavior so its changes no longer reach listeners.
            this.fullscreenBehavior.removeOnFullscreenStateChangedListener(fullscreenListener);
        }
        this.fullscreenBehavior = fullscreenBehavior;
        fullscreenBehavior.addOnFullscreenStateChangedListener(fullscreenListener);
    }

    public CastManager getCastManager() {
        return castManager;
    }

    public boolean isCasting() {
        // Casting means a cast session is connected; every play, pause, seek and position call
        // checks this first.
        return castManager.isConnected();
    }

    public PlaybackInfo getPlaybackInfo() {
        return playbackInfo;
    }

    /**
     * Loads a video: fetches the URL of its selected quality and prepares it, from its initial
     * time. It plays once {@link #startPlayback()} (or {@link #play()}) is called.
     */
    public void loadVideo(final PlaybackInfo playbackInfo) {
        this.playbackInfo = playbackInfo;
        // Every load and removeVideoPlayer raises loadCount, and the fetch callback compares it
        // with its own value. Example: load A takes 1, and load B takes 2 before A's fetch ends;
        // A's result sees 1 != 2 and is dropped.
        final int load = ++loadCount;
        // A play request does not carry over to a new video; the caller must call startPlayback
        // again, as updateVideo does.
        playRequested = false;
        prepared = false;
        started = false;
        textTracks = new ArrayList<>();
        // The player and its view are kept, but the old media stops, so it does not go on playing
        // during the fetch.
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.clearMediaItems();
        }
        // Buffering stays on until ExoPlayer reaches READY, ENDED or IDLE, or the fetch fails.
        updateBuffering(true);
        notifyListeners(new ListenerEvent() {
            @Override
            public void send(VimeoVideoPlayerListener listener) {
                listener.onLoadingVideo();
            }
        });

        // The quality is read on the calling thread; fetchUrl then runs on the pool and must leave
        // the URL set through setUrl.
        final VideoQuality quality = playbackInfo.getSelectedQuality();
        urlFetchExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Exception failure = null;
                try {
                    // A video with no selected quality takes the same failure path as a failed
                    // fetch.
                    if (quality == null) {
                        throw new FetchVideoQualityFailedException("No video quality to play");
                    }
                    quality.fetchUrl();
                } catch (FetchVideoQualityFailedException e) {
                    failure = e;
                }
                // Effectively final copy, so the posted Runnable can capture it.
                final Exception error = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread, where loadCount is changed, so the
                        // comparison is not racing a new load.
                        if (load != loadCount) {
                            return;
                        }
                        if (error != null) {
                            // Buffering ends before the error goes out, so listeners see loading
                            // stop and then the failure.
                            updateBuffering(false);
                            notifyError(error);
                        } else {
                            prepare();
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads a video in place of the one played (from any thread) and plays it.
     */
    public void updateVideo(final PlaybackInfo playbackInfo) {
        // Posted so it may be called from any thread. startPlayback runs after loadVideo in the
        // same task, because loadVideo clears playRequested.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadVideo(playbackInfo);
                startPlayback();
            }
        });
    }

    private void prepare() {
        // Set before either branch, so startPlayback from now on reaches the cast device or
        // ExoPlayer.
        prepared = true;
        if (isCasting()) {
            // While casting, no local player is created or prepared, and the cast device starts
            // from the initial time.
            castManager.load(playbackInfo, playbackInfo.getInitialTime());
        } else {
            // Created on the first prepare and reused by later loads until removeVideoPlayer
            // releases it.
            if (exoPlayer == null) {
                createExoPlayer();
            }
            MediaSource mediaSource = buildMediaSource();
            // A live stream gets no start position, so ExoPlayer starts at its default position;
            // other videos start at the initial time in ms.
            if (playbackInfo.isLive()) {
                exoPlayer.setMediaSource(mediaSource);
            } else {
                exoPlayer.setMediaSource(mediaSource, playbackInfo.getInitialTime());
            }
            // Carries over a startPlayback that was called while the URL was being fetched.
            exoPlayer.setPlayWhenReady(playRequested);
            exoPlayer.prepare();
        }
        notifyListeners(new ListenerEvent() {
            @Override
            public void send(VimeoVideoPlayerListener listener) {
                listener.onVideoLoaded();
            }
        });
    }

    private void createExoPlayer() {
        // Kept so the text tracks can be read from its mapped track info and chosen through its
        // overrides.
        trackSelector = new DefaultTrackSelector(context);
        exoPlayer = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
        exoPlayer.setRepeatMode(shouldLoop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        exoPlayer.addListener(exoPlayerListener);
        playerView = new PlayerView(context);
        // ExoPlayer's own controls are off; the control layer draws the controls.
        playerView.setUseController(false);
        playerView.setPlayer(exoPlayer);
        // Index 0 keeps the video below the control layer and any other children of the parent.
        parentView.addView(playerView, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // First progress tick; the runnable reschedules itself from here on.
        mainHandler.postDelayed(progressRunnable, PROGRESS_INTERVAL_MS);
    }

    private MediaSource buildMediaSource() {
        VideoQuality quality = playbackInfo.getSelectedQuality();
        // The URL was set by fetchUrl before prepare runs.
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(quality.getUrl()));
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context);
        // DRM is used only when the video has a DRM callback; otherwise the sources get
        // DRM_UNSUPPORTED.
        DrmSessionManager drmSessionManager = playbackInfo.getMediaDrmCallback() != null
                ? new DefaultDrmSessionManager.Builder().build(playbackInfo.getMediaDrmCallback())
                : DrmSessionManager.DRM_UNSUPPORTED;

        List<MediaSource> mediaSources = new ArrayList<>();
        // HLS and DASH get their own sources; every other content type is read as a progressive
        // file. Only HLS reads through IgnoringMissingSegmentsDataSourceFactory wrapped around the
        // default factory.
        switch (quality.getContentType()) {
            case HLS:
                mediaSources.add(new HlsMediaSource.Factory(
                        new IgnoringMissingSegmentsDataSourceFactory(context, null, dataSourceFactory))
                        .setDrmSessionManager(drmSessionManager)
                        .createMediaSource(mediaItem));
                break;
            case DASH:
                mediaSources.add(new DashMediaSource.Factory(dataSourceFactory)
                        .setDrmSessionManager(drmSessionManager)
                        .createMediaSource(mediaItem));
                break;
            default:
                mediaSources.add(new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .setDrmSessionManager(drmSessionManager)
                        .createMediaSource(mediaItem));
                break;
        }

        for (Subtitle subtitle : playbackInfo.getSubtitles()) {
            // VTT wins when both files are given, SRT is the fallback, and a subtitle with neither
            // is skipped. Example: a subtitle with only an SRT URL gets APPLICATION_SUBRIP.
            boolean vtt = subtitle.getVttUrl() != null;
            String url = vtt ? subtitle.getVttUrl() : subtitle.getSrtUrl();
            if (url == null) {
                continue;
            }
            // No selection or role flags, so ExoPlayer does not mark the track as default or
            // forced; the subtitle's name becomes its label.
            MediaItem.Subtitle textTrack = new MediaItem.Subtitle(Uri.parse(url),
                    vtt ? MimeTypes.TEXT_VTT : MimeTypes.APPLICATION_SUBRIP, subtitle.getLanguageCode(),
                    0, 0, subtitle.getName());
            // The URL becomes the format id of the track, the id that applyTextTrackSelection
            // compares with selectedTextTrackId.
            mediaSources.add(new SingleSampleMediaSource.Factory(dataSourceFactory)
                    .setTrackId(url)
                    .createMediaSource(textTrack, C.TIME_UNSET));
        }

        // A lone source is used as is. Example: HLS with two subtitles gives a MergingMediaSource
        // of three sources.
        return mediaSources.size() == 1
                ? mediaSources.get(0)
                : new MergingMediaSource(mediaSources.toArray(new MediaSource[0]));
    }

    public void startPlayback() {
        // Recorded first, so a call made before preparing still plays once prepare runs.
        playRequested = true;
        if (!prepared) {
            return;
        }
        if (isCasting()) {
            castManager.play();
        } else if (exoPlayer != null) {
            // An ended video is moved to its default position, so play restarts it instead of
            // leaving it ended.
            if (exoPlayer.getPlaybackState() == Player.STATE_ENDED) {
                exoPlayer.seekToDefaultPosition();
            }
            exoPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * Plays the loaded video again after an error, from where it stopped.
     */
    public void retry() {
        // With nothing loaded there is nothing to retry.
        if (playbackInfo == null) {
            return;
        }
        // A video that is not prepared, because the fetch failed or is still running, is loaded
        // again, URL included. A prepared one is prepared again in place.
        if (exoPlayer == null || !prepared) {
            loadVideo(playbackInfo);
        } else {
            exoPlayer.prepare();
        }
        // Needed after loadVideo, which clears the play request.
        startPlayback();
    }

    public void play() {
        startPlayback();
    }

    public void pause() {
        // Cleared so that a prepare still pending sets up the video paused.
        playRequested = false;
        if (isCasting()) {
            castManager.pause();
        } else if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    public boolean isPlaying() {
        if (isCasting()) {
            return castManager.isPlaying();
        }
        // A video waiting on the buffer with playWhenReady set counts as playing; IDLE and ENDED
        // do not.
        return exoPlayer != null && exoPlayer.getPlayWhenReady()
                && exoPlayer.getPlaybackState() != Player.STATE_IDLE
                && exoPlayer.getPlaybackState() != Player.STATE_ENDED;
    }

    public boolean isLive() {
        return playbackInfo != null && playbackInfo.isLive();
    }

    public boolean isDisplayingAd() {
        return exoPlayer != null && exoPlayer.isPlayingAd();
    }

    public void toggleFullscreen() {
        // Decided by the behavior's own state, so it also works when fullscreen was changed
        // elsewhere.
        if (fullscreenBehavior.isFullscreen()) {
            fullscreenBehavior.exitFullscreen();
        } else {
            fullscreenBehavior.enterFullscreen();
        }
    }

    public void enterFullscreen() {
        fullscreenBehavior.enterFullscreen();
    }

    public void seekToTime(final long timecode) {
        // While casting the cast device seeks, and a prepared player seeks itself. Otherwise the
        // time is stored as the initial time, so the next prepare starts there. Listeners hear of
        // the seek in every case, even with nothing loaded.
        if (isCasting()) {
            castManager.seek(timecode);
        } else if (exoPlayer != null && prepared) {
            exoPlayer.seekTo(timecode);
        } else if (playbackInfo != null) {
            playbackInfo.setInitialTime(timecode);
        }
        notifyListeners(new ListenerEvent() {
            @Override
            public void send(VimeoVideoPlayerListener listener) {
                listener.onVideoPlayerSeeked(timecode);
            }
        });
    }

    /**
     * Seeks to the default position of the video: the live edge of a live stream.
     */
    public void seekToDefaultPosition() {
        // Does nothing before preparing or while casting.
        if (exoPlayer != null && prepared) {
            exoPlayer.seekToDefaultPosition();
        }
    }

    public long getCurrentTimecode() {
        if (isCasting()) {
            return castManager.getPosition();
        }
        if (exoPlayer != null && prepared) {
            return exoPlayer.getCurrentPosition();
        }
        // Before preparing this is the initial time, and 0 with nothing loaded.
        return playbackInfo != null ? playbackInfo.getInitialTime() : 0;
    }

    /**
     * The duration of the video in ms; not positive for a live stream.
     */
    public long getVideoDuration() {
        // TIME_UNSET is negative, which callers take as the duration of a live stream or of no
        // video.
        if (playbackInfo == null || isLive()) {
            return C.TIME_UNSET;
        }
        // ExoPlayer's duration once it knows it; until then the duration given with the video.
        if (exoPlayer != null && prepared && exoPlayer.getDuration() != C.TIME_UNSET) {
            return exoPlayer.getDuration();
        }
        return playbackInfo.getVideoDuration();
    }

    public List<TextTrack> getTextTracks() {
        return textTracks;
    }

    public TextTrack getSelectedTextTrack() {
        for (TextTrack textTrack : textTracks) {
            // A null selectedTextTrackId matches no id, so the result is then null.
            if (textTrack.getId().equals(selectedTextTrackId)) {
                return textTrack;
            }
        }
        return null;
    }

    public String getSelectedTextTrackId() {
        return selectedTextTrackId;
    }

    /**
     * Shows the text track of this id, or none for null. A track not loaded yet is shown once
     * the tracks are loaded.
     */
    public void setSelectedTextTrackId(String selectedTextTrackId) {
        this.selectedTextTrackId = selectedTextTrackId;
        // Applied now if the tracks are mapped; otherwise updateTextTracks applies it when they
        // are.
        applyTextTrackSelection();
        // Index is -1 when no loaded track has this id, null included.
        final int index = textTracks.indexOf(getSelectedTextTrack());
        notifyListeners(new ListenerEvent() {
            @Override
            public void send(VimeoVideoPlayerListener listener) {
                listener.onSubtitleTrackChanged(index);
            }
        });
    }

    private void updateTextTracks() {
        // trackSelector is set here, since this runs only from the listener of a player that
        // createExoPlayer built along with it.
        MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo == null) {
            return;
        }
        List<Format> subtitles = new ArrayList<>();
        List<Format> closedCaptions = new ArrayList<>();
        for (int renderer = 0; renderer < trackInfo.getRendererCount(); renderer++) {
            if (trackInfo.getRendererType(renderer) != C.TRACK_TYPE_TEXT) {
                continue;
            }
            TrackGroupArray groups = trackInfo.getTrackGroups(renderer);
            for (int group = 0; group < groups.length; group++) {
                for (int track = 0; track < groups.get(group).length; track++) {
                    Format format = groups.get(group).getFormat(track);
                    // CEA-608 and CEA-708 tracks are closed captions and the rest are subtitles;
                    // the list has the subtitles first.
                    if (MimeTypes.APPLICATION_CEA608.equals(format.sampleMimeType)
                            || MimeTypes.APPLICATION_CEA708.equals(format.sampleMimeType)) {
                        closedCaptions.add(format);
                    } else {
                        subtitles.add(format);
                    }
                }
            }
        }
        List<TextTrack> tracks = new ArrayList<>(TextTrackFactory.INSTANCE.parseSubtitles(subtitles));
        tracks.addAll(TextTrackFactory.INSTANCE.parseClosedCaptions(closedCaptions));
        // Compares the rebuilt list with the old one element by element. The selection is applied
        // every time, but onTracksLoaded goes out only on a change.
        boolean changed = !tracks.equals(textTracks);
        textTracks = tracks;
        applyTextTrackSelection();
        if (changed) {
            notifyListeners(new ListenerEvent() {
                @Override
                public void send(VimeoVideoPlayerListener listener) {
                    listener.onTracksLoaded();
                }
            });
        }
    }

    private void applyTextTrackSelection() {
        MappedTrackInfo trackInfo = trackSelector != null ? trackSelector.getCurrentMappedTrackInfo() : null;
        if (trackInfo == null) {
            return;
        }
        DefaultTrackSelector.ParametersBuilder parameters = trackSelector.buildUponParameters();
        for (int renderer = 0; renderer < trackInfo.getRendererCount(); renderer++) {
            if (trackInfo.getRendererType(renderer) != C.TRACK_TYPE_TEXT) {
                continue;
            }
            TrackGroupArray groups = trackInfo.getTrackGroups(renderer);
            DefaultTrackSelector.SelectionOverride override = null;
            for (int group = 0; group < groups.length; group++) {
                for (int track = 0; track < groups.get(group).length; track++) {
                    String id = groups.get(group).getFormat(track).id;
                    // If more than one track has the id, the last one found wins.
                    if (id != null && id.equals(selectedTextTrackId)) {
                        override = new DefaultTrackSelector.SelectionOverride(group, track);
                    }
                }
            }
            // Old overrides are cleared first. A renderer without a match is disabled, so a null
            // id shows no text.
            parameters.clearSelectionOverrides(renderer).setRendererDisabled(renderer, override == null);
            if (override != null) {
                parameters.setSelectionOverride(renderer, groups, override);
            }
        }
        // Setting new parameters makes the track selector select again.
        trackSelector.setParameters(parameters);
    }

    public String[] getVideoQualityOptions() {
        if (playbackInfo == null) {
            return new String[0];
        }
        List<VideoQuality> qualities = playbackInfo.getVideoQualities();
        // Labels follow the order of getVideoQualities, so an index here is an index there.
        String[] labels = new String[qualities.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = qualities.get(i).getLabel();
        }
        return labels;
    }

    public int getSelectedVideoQualityIndex() {
        // -1 with nothing loaded or when the selected quality is not in the list.
        return playbackInfo != null ? playbackInfo.getVideoQualities().indexOf(playbackInfo.getSelectedQuality()) : -1;
    }

    /**
     * Plays the quality at this index of {@link #getVideoQualityOptions()} from the current time.
     */
    public void setSelectedVideoQuality(int index) {
        // Requires a loaded video and an index within the options; get throws for any other index.
        VideoQuality quality = playbackInfo.getVideoQualities().get(index);
        if (index == getSelectedVideoQualityIndex()) {
            return;
        }
        // Taken before loadVideo, which stops the player and clears the play request.
        boolean playing = isPlaying();
        // The new quality starts where the old one was; for example, switching at 42000 ms
        // prepares the new URL from 42000 ms.
        playbackInfo.setInitialTime(getCurrentTimecode());
        playbackInfo.setSelectedQuality(quality);
        loadVideo(playbackInfo);
        if (playing) {
            startPlayback();
        }
    }

    public boolean getShouldLoop() {
        return shouldLoop;
    }

    public void setShouldLoop(boolean shouldLoop) {
        this.shouldLoop = shouldLoop;
        if (exoPlayer != null) {
            exoPlayer.setRepeatMode(shouldLoop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        }
    }

    /**
     * Stops playback and takes the video and its controls out of the parent view.
     */
    public void removeVideoPlayer() {
        // Raising the count drops any fetch still running, so it cannot prepare once the player is
        // removed.
        loadCount++;
        prepared = false;
        started = false;
        // Ends the progress chain that createExoPlayer started.
        mainHandler.removeCallbacks(progressRunnable);
        if (exoPlayer != null) {
            exoPlayer.removeListener(exoPlayerListener);
            // Released and cleared, so the next prepare builds a new player and view.
            exoPlayer.release();
            exoPlayer = null;
            parentView.removeView(playerView);
            playerView = null;
        }
        if (controlLayer != null) {
            // The view leaves the parent, but the field still refers to the layer.
            parentView.removeView(controlLayer.getView());
        }
    }

    private void updateBuffering(boolean isBuffering) {
        // Sends only on a change, so repeated states make no repeated callbacks.
        if (buffering == isBuffering) {
            return;
        }
        buffering = isBuffering;
        notifyListeners(new ListenerEvent() {
            @Override
            public void send(VimeoVideoPlayerListener listener) {
                // Reads the field at send time, which notifyListeners makes the same as the value
                // just set.
                if (buffering) {
                    listener.onVideoPlayerStartedBuffering();
                } else {
                    listener.onVideoPlayerFinishedBuffering();
                }
            }
        });
    }

    private void updateStarted() {
        // Both conditions must hold, and the state or playWhenReady callback that arrives second
        // sends the start, once per load.
        if (!started && exoPlayer.getPlayWhenReady() && exoPlayer.getPlaybackState() == Player.STATE_READY) {
            started = true;
            notifyListeners(new ListenerEvent() {
                @Override
                public void send(VimeoVideoPlayerListener listener) {
                    listener.onVideoPlayerStarted();
                }
            });
        }
    }

    private void notifyError(final Exception error) {
        notifyListeners(new ListenerEvent() {
            @Override
            public void send(VimeoVideoPlayerListener listener) {
                listener.onVideoPlayerError(error);
            }
        });
    }

    private void notifyListeners(ListenerEvent event) {
        // Calls each listener in turn on the caller's thread.
        for (VimeoVideoPlayerListener listener : listeners) {
            event.send(listener);
        }
    }
}
