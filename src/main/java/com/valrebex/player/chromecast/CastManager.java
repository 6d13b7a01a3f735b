/*
 * Wraps the Google Cast framework for the player. It looks up the shared CastContext and registers
 * one session listener that reports casting as on or off to a single CastStateListener. It sends
 * load, play, pause and seek to the RemoteMediaClient of the current session, and each remote call
 * first asks for a client from a connected session, doing nothing or returning a neutral value
 * when there is none. The video last loaded is kept in a static field shared by all instances:
 * load() sets it and the end of a session clears it.
 */
package com.valrebex.player.chromecast;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.valrebex.player.core.PlaybackInfo;
import com.valrebex.player.core.Subtitle;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Casting through Google Cast: the media route button, the cast session, and the video loaded
 * on the cast device. Without Google Play services (or without cast options) there is no cast
 * session and the media route button finds no device.
 */
public class CastManager {

    public interface CastStateListener {
        void onCastStateChanged(boolean isCasting);
    }

    // The video loaded on the cast device, for every CastManager of the app while the session lasts.
    private static PlaybackInfo castPlaybackInfo;

    private final Context context;
    /**
     * Null when the shared CastContext could not be obtained; every method checks it first and
     * then behaves as if no device were connected.
     */
    private final CastContext castContext;
    /**
     * At most one listener: a later setCastStateListener call replaces it, and null stops the
     * reports.
     */
    private CastStateListener castStateListener;

    /**
     * Only a started, resumed or ended session is reported, so a failed connection attempt
     * produces no call at all.
     */
    private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            notifyCastState(true);
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            castPlaybackInfo = null;
            notifyCastState(false);
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            notifyCastState(true);
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
        }
    };

    /**
     * Registers the session listener once per instance with the shared session manager; without a
     * CastContext nothing is registered and no cast state is ever reported.
     */
    public CastManager(Context context) {
        this.context = context.getApplicationContext();
        this.castContext = sharedCastContext(context);
        if (castContext != null) {
            castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
        }
    }

    private static CastContext sharedCastContext(Context context) {
        try {
            return CastContext.getSharedInstance(context);
        } catch (RuntimeException e) {
            // No Google Play services or no cast options: nothing to cast to.
            return null;
        }
    }

    public void setCastStateListener(CastStateListener castStateListener) {
        this.castStateListener = castStateListener;
    }

    private void notifyCastState(boolean isCasting) {
        if (castStateListener != null) {
            castStateListener.onCastStateChanged(isCasting);
        }
    }

    public void setUpMediaRouteButton(MediaRouteButton mediaRouteButton) {
        CastButtonFactory.setUpMediaRouteButton(context, mediaRouteButton);
    }

    /**
     * The cast devices in reach on the local network (guest-mode devices are not counted).
     */
    public int getNonGuestDevicesCount() {
        if (castContext == null) {
            return 0;
        }
        int count = 0;
        // A route counts only when its extras carry a CastDevice that is on the local network and
        // the route matches the cast selector; a route with no CastDevice in its extras is
        // skipped.
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(context).getRoutes()) {
            CastDevice device = CastDevice.getFromBundle(route.getExtras());
            if (device != null && device.isOnLocalNetwork() && route.matchesSelector(castContext.getMergedSelector())) {
                count++;
            }
        }
        return count;
    }

    private CastSession getCastSession() {
        return castContext != null ? castContext.getSessionManager().getCurrentCastSession() : null;
    }

    /**
     * Returns null unless a session exists and is connected, so a session that is still connecting
     * gets no commands.
     */
    private RemoteMediaClient getRemoteMediaClient() {
        CastSession session = getCastSession();
        return session != null && session.isConnected() ? session.getRemoteMediaClient() : null;
    }

    public boolean isConnected() {
        CastSession session = getCastSession();
        return session != null && session.isConnected();
    }

    /**
     * The shared info can still be set while the session is disconnected but not yet ended;
     * returning null hides it then.
     */
    public PlaybackInfo getPlaybackInfo() {
        return isConnected() ? castPlaybackInfo : null;
    }

    /**
     * The true argument asks the Cast framework to stop casting on the receiver as well;
     * onSessionEnded then clears the shared info.
     */
    public void disconnect() {
        if (castContext != null) {
            castContext.getSessionManager().endCurrentSession(true);
        }
    }

    /**
     * Returns the name of the first text track, in the order of the media info's tracks, whose id
     * is active. For example, tracks 1 (text, English) and 2 (text, French) with active ids [2]
     * give French; an active non-text track is skipped.
     */
    public String getCurrentTextTrackName() {
        RemoteMediaClient client = getRemoteMediaClient();
        if (client == null || client.getMediaStatus() == null || client.getMediaInfo() == null
                || client.getMediaInfo().getMediaTracks() == null) {
            return null;
        }
        long[] activeTrackIds = client.getMediaStatus().getActiveTrackIds();
        if (activeTrackIds == null) {
            return null;
        }
        for (MediaTrack track : client.getMediaInfo().getMediaTracks()) {
            for (long id : activeTrackIds) {
                if (track.getId() == id && track.getType() == MediaTrack.TYPE_TEXT) {
                    return track.getName();
                }
            }
        }
        return null;
    }

    /**
     * Plays the selected quality of a video (its URL fetched) on the cast device from a position.
     */
    public void load(PlaybackInfo playbackInfo, long positionMs) {
        // Without a connected session nothing is sent and the shared info keeps its earlier value.
        RemoteMediaClient client = getRemoteMediaClient();
        if (client == null) {
            return;
        }
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        if (playbackInfo.getVideoTitle() != null) {
            metadata.putString(MediaMetadata.KEY_TITLE, playbackInfo.getVideoTitle());
        }
        if (playbackInfo.getVideoThumbnail() != null) {
            metadata.addImage(new WebImage(Uri.parse(playbackInfo.getVideoThumbnail())));
        }
        // Only subtitles with a VTT URL become cast tracks, numbered from 1 in list order: for
        // subtitles A (VTT), B (SRT only) and C (VTT), A gets id 1 and C gets id 2.
        List<MediaTrack> tracks = new ArrayList<>();
        for (Subtitle subtitle : playbackInfo.getSubtitles()) {
            if (subtitle.getVttUrl() != null) {
                tracks.add(new MediaTrack.Builder(tracks.size() + 1, MediaTrack.TYPE_TEXT)
                        .setName(subtitle.getName())
                        .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                        .setContentId(subtitle.getVttUrl())
                        .setContentType("text/vtt")
                        .setLanguage(subtitle.getLanguageCode())
                        .build());
            }
        }
        // The content id is the selected quality's URL and the content type is its MIME type, so a
        // selected quality must be set before load.
        MediaInfo mediaInfo = new MediaInfo.Builder(playbackInfo.getUrl())
                .setStreamType(playbackInfo.isLive() ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(playbackInfo.getSelectedQuality().getMimeType())
                .setMetadata(metadata)
                .setMediaTracks(tracks)
                .build();
        // Stored before the load request is sent, so every manager reports this info at once; the
        // true argument starts playback at positionMs.
        castPlaybackInfo = playbackInfo;
        client.load(mediaInfo, true, positionMs);
    }

    public void play() {
        RemoteMediaClient client = getRemoteMediaClient();
        if (client != null) {
            client.play();
        }
    }

    public void pause() {
        RemoteMediaClient client = getRemoteMediaClient();
        if (client != null) {
            client.pause();
        }
    }

    public void seek(long positionMs) {
        RemoteMediaClient client = getRemoteMediaClient();
        if (client != null) {
            client.seek(positionMs);
        }
    }

    public boolean isPlaying() {
        RemoteMediaClient client = getRemoteMediaClient();
        return client != null && client.isPlaying();
    }

    public long getPosition() {
        RemoteMediaClient client = getRemoteMediaClient();
        return client != null ? client.getApproximateStreamPosition() : 0;
    }
}
