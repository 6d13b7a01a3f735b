package tv.vhx.video.playback;

public class TrackInfo {
}
