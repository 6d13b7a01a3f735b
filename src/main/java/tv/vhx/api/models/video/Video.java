/*
 * Holds one video as the API's JSON describes it and as Room stores it in the videos table. Gson
 * fills each field from the key in its SerializedName, and Room keeps every field except the six
 * lists and the canonical collection marked Ignore. The getters and setters read and write fields
 * directly, with two exceptions: the play state is read from and written into the embedded object,
 * and the interactive-metadata check looks at four of the lists. Two nested enums pair each stream
 * or download quality with the string resource that names it, and give each download quality a
 * bitrate floor.
 */
package tv.vhx.api.models.video;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tv.vhx.R;
import tv.vhx.api.models.AdditionalImages;
import tv.vhx.api.models.Thumbnail;
import tv.vhx.api.models.item.Item;
import tv.vhx.api.models.item.MetadataHolder;
import tv.vhx.api.models.video.playstate.PlayState;

/**
 * Implements Item and MetadataHolder so a video can be handled through the same accessors as other
 * items; the getters marked Override serve those interfaces.
 */
@Entity(tableName = "videos")
public class Video implements Item, MetadataHolder {

    /**
     * The API's id doubles as Room's primary key. Room does not generate it, so it must be set
     * before a video is stored.
     */
    @PrimaryKey
    @SerializedName("id")
    private long id;

    @SerializedName("name")
    private String name;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("short_description")
    private String shortDescription;

    @SerializedName("created_at")
    private Date createdAt;

    @SerializedName("updated_at")
    private Date updatedAt;

    /**
     * Starts as an empty Thumbnail so getThumbnail can stay NonNull when the JSON has no thumbnail
     * key. Gson builds a Video through its no-argument constructor, so this initializer runs
     * before any keys are read.
     */
    @NonNull
    @SerializedName("thumbnail")
    private Thumbnail thumbnail = new Thumbnail();

    @SerializedName("additional_images")
    private AdditionalImages additionalImages;

    /**
     * Defaults for the same reason as thumbnail, so getDuration can return NonNull without a
     * check.
     */
    @NonNull
    @SerializedName("duration")
    private Duration duration = new Duration();

    /**
     * Like every boolean here, this is false when the JSON leaves the key out.
     */
    @SerializedName("is_free")
    private boolean free;

    /**
     * The flag is kept separate from liveStatus; the two are read independently of each other.
     */
    @SerializedName("live_video")
    private boolean liveStream;

    @SerializedName("live_status")
    private String liveStatus;

    @SerializedName("scheduled_at")
    private Date scheduledAt;

    /**
     * A placeholder keeps getLinks non-null until Gson replaces it with the _links object.
     */
    @NonNull
    @SerializedName("_links")
    private VideoLinks links = new VideoLinks("", "", "", "", "", "");

    /**
     * The play state lives inside this object (see getPlayState), so replacing it with setEmbedded
     * also replaces the play state that callers see.
     */
    @NonNull
    @SerializedName("_embedded")
    private VideoEmbedded embedded = new VideoEmbedded();

    @SerializedName("tracks")
    private VideoTracks tracks;

    @SerializedName("drm")
    private DrmInfo drm;

    /**
     * The player library's metadata is named in full, which keeps it apart from the Metadata whose
     * nested types the lists below use.
     */
    @SerializedName("metadata")
    private com.valrebex.player.vhx.model.Metadata metadata;

    @SerializedName("up_next_collection")
    private UpNextCollection upNextCollection;

    @SerializedName("should_show_tvod_page")
    private boolean shouldShowTvodPage;

    @SerializedName("on_demand_purchase_only")
    private boolean onDemandPurchaseOnly;

    /**
     * Ignore keeps these lists and canonicalCollection out of Room. A Video loaded from the
     * database therefore has the empty lists (and null collection) from its initializers, so
     * getHasInteractiveMetadata returns false for it.
     */
    @Ignore
    @SerializedName("cast")
    private List<Metadata.CastMember> cast = new ArrayList<>();

    @Ignore
    @SerializedName("crew")
    private List<Metadata.CrewMember> crew = new ArrayList<>();

    @Ignore
    @SerializedName("genres")
    private List<Metadata.Genre> genres = new ArrayList<>();

    @Ignore
    @SerializedName("tags")
    private List<Metadata.Tag> tags = new ArrayList<>();

    @Ignore
    @SerializedName("ratings")
    private List<Metadata.Rating> ratings = new ArrayList<>();

    @Ignore
    @SerializedName("release_dates")
    private List<Metadata.ReleaseDate> releaseDates = new ArrayList<>();

    @Ignore
    @SerializedName("canonical_collection")
    private Metadata.CanonicalCollection canonicalCollection;

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    @NonNull
    public Thumbnail getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(@NonNull Thumbnail thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public AdditionalImages getAdditionalImages() {
        return additionalImages;
    }

    public void setAdditionalImages(AdditionalImages additionalImages) {
        this.additionalImages = additionalImages;
    }

    @NonNull
    public Duration getDuration() {
        return duration;
    }

    public void setDuration(@NonNull Duration duration) {
        this.duration = duration;
    }

    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }

    public boolean isLiveStream() {
        return liveStream;
    }

    public void setLiveStream(boolean liveStream) {
        this.liveStream = liveStream;
    }

    public String getLiveStatus() {
        return liveStatus;
    }

    public void setLiveStatus(String liveStatus) {
        this.liveStatus = liveStatus;
    }

    public Date getScheduledAt() {
        return scheduledAt;
    }

    public void setScheduledAt(Date scheduledAt) {
        this.scheduledAt = scheduledAt;
    }

    @NonNull
    public VideoLinks getLinks() {
        return links;
    }

    public void setLinks(@NonNull VideoLinks links) {
        this.links = links;
    }

    @NonNull
    public VideoEmbedded getEmbedded() {
        return embedded;
    }

    public void setEmbedded(@NonNull VideoEmbedded embedded) {
        this.embedded = embedded;
    }

    public VideoTracks getTracks() {
        return tracks;
    }

    public void setTracks(VideoTracks tracks) {
        this.tracks = tracks;
    }

    public DrmInfo getDrm() {
        return drm;
    }

    public void setDrm(DrmInfo drm) {
        this.drm = drm;
    }

    public com.valrebex.player.vhx.model.Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(com.valrebex.player.vhx.model.Metadata metadata) {
        this.metadata = metadata;
    }

    public UpNextCollection getUpNextCollection() {
        return upNextCollection;
    }

    public void setUpNextCollection(UpNextCollection upNextCollection) {
        this.upNextCollection = upNextCollection;
    }

    public boolean getShouldShowTvodPage() {
        return shouldShowTvodPage;
    }

    public void setShouldShowTvodPage(boolean shouldShowTvodPage) {
        this.shouldShowTvodPage = shouldShowTvodPage;
    }

    public boolean getOnDemandPurchaseOnly() {
        return onDemandPurchaseOnly;
    }

    public void setOnDemandPurchaseOnly(boolean onDemandPurchaseOnly) {
        this.onDemandPurchaseOnly = onDemandPurchaseOnly;
    }

    public List<Metadata.CastMember> getCast() {
        return cast;
    }

    public void setCast(List<Metadata.CastMember> cast) {
        this.cast = cast;
    }

    public List<Metadata.CrewMember> getCrew() {
        return crew;
    }

    public void setCrew(List<Metadata.CrewMember> crew) {
        this.crew = crew;
    }

    public List<Metadata.Genre> getGenres() {
        return genres;
    }

    public void setGenres(List<Metadata.Genre> genres) {
        this.genres = genres;
    }

    public List<Metadata.Tag> getTags() {
        return tags;
    }

    public void setTags(List<Metadata.Tag> tags) {
        this.tags = tags;
    }

    public List<Metadata.Rating> getRatings() {
        return ratings;
    }

    public void setRatings(List<Metadata.Rating> ratings) {
        this.ratings = ratings;
    }

    public List<Metadata.ReleaseDate> getReleaseDates() {
        return releaseDates;
    }

    public void setReleaseDates(List<Metadata.ReleaseDate> releaseDates) {
        this.releaseDates = releaseDates;
    }

    public Metadata.CanonicalCollection getCanonicalCollection() {
        return canonicalCollection;
    }

    public void setCanonicalCollection(Metadata.CanonicalCollection canonicalCollection) {
        this.canonicalCollection = canonicalCollection;
    }

    /**
     * Reads through embedded, whose non-null default means no null check is needed here.
     */
    @NonNull
    public PlayState getPlayState() {
        return embedded.getPlayState();
    }

    /**
     * Writes into the current embedded object, so a later setEmbedded discards this play state
     * along with it.
     */
    public void setPlayState(@NonNull PlayState playState) {
        embedded.setPlayState(playState);
    }

    /**
     * True when any one of cast, crew, genres or tags has an entry; ratings, release dates and the
     * canonical collection are not counted. For example, a video with only two ratings gives
     * false.
     */
    @Override
    public boolean getHasInteractiveMetadata() {
        return !cast.isEmpty() || !crew.isEmpty() || !genres.isEmpty() || !tags.isEmpty();
    }

    /** The quality a video streams at. */
    public enum StreamQuality {
        /**
         * Each constant carries the string resource shown for it; HIGH and LOW use the same
         * strings as DownloadQuality's HIGH and LOW.
         */
        AUTO(R.string.video_quality_auto),
        HIGH(R.string.video_quality_high),
        LOW(R.string.video_quality_low);

        /**
         * A string resource id rather than text, so it has to be resolved through a Context before
         * it is shown.
         */
        @StringRes
        private final int entryName;

        StreamQuality(@StringRes int entryName) {
            this.entryName = entryName;
        }

        @StringRes
        public int getEntryName() {
            return entryName;
        }
    }

    /** The quality a video downloads at: the lowest video track of at least minBitrate bits per second. */
    public enum DownloadQuality {
        /**
         * The floors rise in bits per second: 0 for LOW, 1,500,000 (1.5 Mbit/s) for MEDIUM and
         * 4,000,000 (4 Mbit/s) for HIGH. A zero floor rules out no non-negative bitrate.
         */
        LOW(R.string.video_quality_low, 0L),
        MEDIUM(R.string.video_quality_medium, 1_500_000L),
        HIGH(R.string.video_quality_high, 4_000_000L);

        @StringRes
        private final int entryName;
        private final long minBitrate;

        DownloadQuality(@StringRes int entryName, long minBitrate) {
            this.entryName = entryName;
            this.minBitrate = minBitrate;
        }

        @StringRes
        public int getEntryName() {
            return entryName;
        }

        /**
         * This is the value in bits per second that a track's bitrate is measured against.
         */
        public long getMinBitrate() {
            return minBitrate;
        }
    }
}
