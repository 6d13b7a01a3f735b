// Part of the stand-in for the VHX API server: the JSON the server writes for products, collections,
// videos, files, subtitles, purchases, comments and HAL pages. Every href is built here on the base URL.
package vhxapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static vhxapi.Json.link;
import static vhxapi.Json.obj;

final class Render {
    private static final long DAY_MILLIS = 24L * 3600 * 1000;

    private final Site site;
    private final String base;
    private final long startMillis;
    private final long mp4Bytes;
    private final long hlsBytes;

    Render(Site site, String base, long startMillis, long mp4Bytes, long hlsBytes) {
        this.site = site;
        this.base = base;
        this.startMillis = startMillis;
        this.mp4Bytes = mp4Bytes;
        this.hlsBytes = hlsBytes;
    }

    String base() {
        return base;
    }

    JsonObject thumbnail() {
        // Every size, including the blurred one, gets the same URL to a single sample image,
        // whereas the real VHX API gives a separate image URL for each size.
        String url = base + "/media/thumbnail.jpg";
        return obj("small", url, "medium", url, "large", url, "source", url, "blurred", url);
    }

    JsonObject additionalImages() {
        return obj("aspect_ratio_1_1", thumbnail(), "aspect_ratio_2_3", thumbnail(),
                "aspect_ratio_16_6", thumbnail(), "aspect_ratio_16_14", thumbnail());
    }

    JsonObject product(Site.Product p) {
        return obj("id", p.id, "type", "product", "name", p.name, "title", p.title, "description", p.description,
                "created_at", p.createdAt, "updated_at", p.updatedAt,
                "thumbnail", thumbnail(), "additional_images", additionalImages(),
                "is_active", p.isActive, "purchase_type", p.purchaseType,
                "series_count", count("series"), "movies_count", count("movie"), "playlists_count", count("playlist"),
                "categories_count", count("category"), "sections_count", p.browse.size(),
                "price", obj("monthly", price(p.price.monthly), "yearly", price(p.price.yearly)),
                "_embedded", obj("color", p.color),
                "_links", obj("self", link(base + "/products/" + p.id), "site", link(site.site.domain),
                        "home_page", link(site.site.domain), "buy_page", link(site.site.domain + "/buy"),
                        "product_page", link(site.site.domain), "browse_page", link(base + "/browse?product=" + p.id)));
    }

    private long count(String type) {
        return site.collections.stream().filter(c -> c.type.equals(type)).count();
    }

    private JsonObject price(Site.Price price) {
        return obj("cents", price.cents, "currency", price.currency, "formatted", price.formatted);
    }

    JsonObject collection(Site.Collection c, Site.Customer me) {
        List<Site.Video> videos = site.videosOf(c.items);
        JsonObject o = obj("id", c.id, "type", c.type, "name", c.name, "title", c.name, "description", c.description,
                "slug", c.slug, "is_featured", c.isFeatured,
                "seasons_count", c.items.stream().filter(r -> r.collection != null && "season".equals(site.collection(r.collection).type)).count(),
                "items_count", c.items.size(), "videos_count", videos.size(), "files_count", c.items.stream().filter(i -> i.file != null).count(),
                "has_free_videos", videos.stream().anyMatch(v -> v.isFree),
                "thumbnail", thumbnail(), "additional_images", additionalImages(), "thumbnail_type", c.thumbnailType,
                "created_at", c.createdAt, "updated_at", c.updatedAt,
                "_links", obj("self", link(base + "/collections/" + c.id), "items", link(base + "/collections/" + c.id + "/items"),
                        "collection_page", link(site.site.domain + "/" + c.slug)));
        if (c.seasonNumber != null) {
            o.addProperty("season_number", c.seasonNumber);
        }
        if (c.trailerId != null) {
            o.addProperty("trailer_id", c.trailerId);
            o.add("_embedded", obj("trailer", video(site.video(c.trailerId), me, null)));
        }
        return o;
    }

    /** A video; its files are embedded when given. */
    JsonObject video(Site.Video v, Site.Customer me, List<JsonObject> files) {
        Site.Ref ref = Site.Ref.of(true, v.id);
        Site.Collection season = site.parentOf(ref, "season");
        Site.Collection series = season == null ? null : site.parentOf(Site.Ref.of(false, season.id), "series");
        Site.Collection movie = site.parentOf(ref, "movie");
        Site.Collection playlist = site.parentOf(ref, "playlist");
        JsonObject metadata = new JsonObject();
        if (series != null) {
            metadata.addProperty("series_name", series.name);
            metadata.addProperty("season_number", season.seasonNumber);
            metadata.addProperty("episode_number", indexOf(season.items, ref) + 1);
        }
        if (movie != null) {
            metadata.addProperty("movie_name", movie.name);
        }
        if (playlist != null && series == null && movie == null) {
            metadata.addProperty("playlist_name", playlist.name);
        }
        JsonObject embedded = obj("play_state", playState(v, me == null ? null : findPlayState(me, v.id)));
        if (files != null) {
            embedded.add("files", Json.tree(files));
        }
        List<JsonObject> subtitles = new ArrayList<>();
        v.subtitles.forEach(s -> subtitles.add(subtitle(s)));
        // The status is fixed at "playable" for every video, while the real service reports each
        // video's own processing state.
        JsonObject o = obj("id", v.id, "type", "video", "name", v.name, "title", v.name, "description", v.description,
                "short_description", v.shortDescription,
                "duration", obj("seconds", v.duration, "formatted", String.format("%02d:%02d:%02d", v.duration / 3600, v.duration / 60 % 60, v.duration % 60)),
                "thumbnail", thumbnail(), "additional_images", additionalImages(),
                "is_free", v.isFree, "is_commenting_enabled", v.isCommentingEnabled, "status", "playable",
                "created_at", v.createdAt, "updated_at", v.updatedAt,
                "metadata", metadata,
                "cast", v.cast, "crew", v.crew, "genres", v.genres, "tags", v.tags, "ratings", v.ratings, "release_dates", v.releaseDates,
                "files_count", v.files.stream().filter(f -> !f.fallback).count(), "subtitles_count", v.subtitles.size(),
                "tracks", obj("subtitles", subtitles),
                "should_show_tvod_page", site.onDemandOnly(v), "on_demand_purchase_only", site.onDemandOnly(v) && !canWatch(me, v),
                "live_video", v.liveVideo, "live_status", v.liveStatus,
                "scheduled_at", v.scheduledInSeconds == null ? null : Json.date(startMillis + v.scheduledInSeconds * 1000),
                "_links", obj("self", link(base + "/videos/" + v.id), "site", link(site.site.domain),
                        "files", link(base + "/videos/" + v.id + "/files"),
                        "comments", link(base + "/comments?video=" + Json.encode(base + "/videos/" + v.id)),
                        "video_page", link(site.site.domain + "/videos/" + v.slug)),
                "_embedded", embedded);
        if (series != null) {
            o.add("canonical_collection", obj("id", season.id, "name", season.name, "parent", obj("id", series.id, "name", series.name)));
            o.add("up_next_collection", obj("id", series.id));
        }
        return o;
    }

    private static int indexOf(List<Site.Ref> items, Site.Ref ref) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).same(ref)) {
                return i;
            }
        }
        return -1;
    }

    static Site.PlayState findPlayState(Site.Customer me, long videoId) {
        return me.playStates.stream().filter(s -> s.video == videoId).findFirst().orElse(null);
    }

    JsonObject playState(Site.Video v, Site.PlayState s) {
        return s == null
                ? obj("videoId", v.id, "timecode", 0, "duration", 0, "platform", null, "timestamp", 0, "completed", false)
                : obj("videoId", v.id, "timecode", s.timecode, "duration", s.duration, "platform", s.platform,
                        "timestamp", s.timestamp, "completed", s.completed());
    }

    JsonObject file(Site.Video v, Site.File f) {
        boolean hls = "adaptive".equals(f.quality);
        // Every file points at one of two shared sample media files (an HLS playlist or an MP4),
        // and its byte size is set per format by the constructor. It does not come from the file
        // itself, unlike the real API, where each file has its own source and size.
        return obj("id", f.id, "quality", f.quality, "codec", "h264", "format", hls ? "m3u8" : "mp4",
                "method", hls ? "hls" : "progressive", "mime_type", hls ? "application/x-mpegURL" : "video/mp4",
                "created_at", v.createdAt, "updated_at", v.updatedAt,
                "_links", obj("self", link(base + "/videos/" + v.id + "/files/" + f.id),
                        "source", link(base + (hls ? "/media/index.m3u8" : "/media/sample.mp4"))),
                "size", obj("bytes", hls ? hlsBytes : mp4Bytes),
                "max_hdcp", f.fallback ? "0" : "none", "drm_authorization_token", null);
    }

    JsonObject subtitle(Site.Subtitle s) {
        return obj("id", s.id, "label", s.label, "language", s.language, "srclang", s.srclang, "kind", "subtitles",
                "_links", obj("srt", link(base + "/subtitles/" + s.id + ".srt"), "vtt", link(base + "/subtitles/" + s.id + ".vtt")));
    }

    long expiresAt(Site.Purchase p) {
        return startMillis + p.expiresInSeconds * 1000;
    }

    /** Whether the customer (null: anonymous) may watch the video. */
    boolean canWatch(Site.Customer me, Site.Video v) {
        if (v.isFree) {
            return true;
        }
        if (me == null) {
            return false;
        }
        for (Site.Subscription s : me.subscriptions) {
            Site.Product p = site.product(s.product);
            if (p != null && site.subscriptionVideoIds(p).contains(v.id)) {
                return true;
            }
        }
        for (long id : me.purchases) {
            Site.Purchase p = site.purchase(id);
            if (p != null && !expired(p) && site.videosOf(p.items).contains(v)) {
                return true;
            }
        }
        return false;
    }

    boolean expired(Site.Purchase p) {
        return expiresAt(p) <= System.currentTimeMillis();
    }

    JsonObject purchase(Site.Purchase p) {
        long expiresAt = expiresAt(p);
        long left = Math.max(0, expiresAt - System.currentTimeMillis());
        return obj("id", p.id, "type", "product", "title", p.title, "description", p.description,
                "thumbnail", thumbnail(), "additional_images", additionalImages(),
                "created_at", p.createdAt, "updated_at", p.updatedAt,
                "share_url", site.site.domain + "/buy/" + p.slug,
                "purchased_at", Json.date(expiresAt - p.rentalAccessPeriod * 1000),
                "expires_at", Json.date(expiresAt), "expires_in_days", (left + DAY_MILLIS - 1) / DAY_MILLIS,
                "rental_access_period", p.rentalAccessPeriod, "purchase_type", p.purchaseType,
                "trailer_video_id", p.trailerVideoId,
                "videos_count", site.videosOf(p.items).size(), "items_count", p.items.size(),
                "_links", obj("self", link(base + "/purchases/" + p.id), "site", link(site.site.domain),
                        "home_page", link(site.site.domain), "product_page", link(site.site.domain + "/buy/" + p.slug),
                        "videos", link(base + "/purchases/" + p.id + "/items")));
    }

    JsonObject item(Site.Ref ref, Site.Customer me) {
        if (ref.file != null) {
            JsonObject file = ref.file.deepCopy();
            file.addProperty("type", "file");
            return file;
        }
        return ref.video != null ? video(site.video(ref.video), me, null) : collection(site.collection(ref.collection), me);
    }

    JsonObject comment(Site.Comment c, boolean withReplies) {
        List<JsonObject> replies = new ArrayList<>();
        List<Site.Comment> all = replies(c);
        if (withReplies) {
            all.forEach(r -> replies.add(comment(r, false)));
        }
        Site.Customer author = site.customer(c.customer);
        // The comment's updated_at is always set to its created_at, so edits never show, unlike
        // the real service, which keeps its own update time.
        return obj("id", c.id, "type", "comment", "content", c.content, "created_at", c.createdAt, "updated_at", c.createdAt,
                "customer", obj("id", author.id, "name", author.name, "email", author.email, "thumbnail", thumbnail()),
                "replies_count", all.size(), "replies", replies,
                "_links", obj("self", link(base + "/comments/" + c.id)));
    }

    List<Site.Comment> replies(Site.Comment c) {
        List<Site.Comment> out = new ArrayList<>();
        site.comments.stream().filter(r -> r.parent != null && r.parent == c.id).forEach(out::add);
        return out;
    }

    /** A HAL page of the items under _embedded.key, paged by the query's page and per_page. */
    JsonObject page(String path, Map<String, String> query, String key, List<? extends JsonElement> all) {
        long perPage = Json.num(query.get("per_page"), 50);
        perPage = perPage < 1 ? 50 : perPage;
        long page = Math.max(1, Json.num(query.get("page"), 1));
        long last = Math.max(1, (all.size() + perPage - 1) / perPage);
        int from = (int) Math.min(all.size(), (page - 1) * perPage);
        List<? extends JsonElement> items = all.subList(from, (int) Math.min(all.size(), from + perPage));
        JsonObject links = obj("self", link(pageHref(path, query, page, perPage)), "first", link(pageHref(path, query, 1, perPage)));
        if (page > 1) {
            links.add("prev", link(pageHref(path, query, Math.min(page - 1, last), perPage)));
        }
        if (page < last) {
            links.add("next", link(pageHref(path, query, page + 1, perPage)));
        }
        links.add("last", link(pageHref(path, query, last, perPage)));
        return obj("count", items.size(), "total", all.size(), "_links", links, "_embedded", obj(key, new ArrayList<>(items)));
    }

    private String pageHref(String path, Map<String, String> query, long page, long perPage) {
        Map<String, String> q = new LinkedHashMap<>(query);
        q.put("page", String.valueOf(page));
        q.put("per_page", String.valueOf(perPage));
        StringBuilder href = new StringBuilder(base).append(path);
        char sep = '?';
        for (Map.Entry<String, String> e : q.entrySet()) {
            href.append(sep).append(Json.encode(e.getKey())).append('=').append(Json.encode(e.getValue()));
            sep = '&';
        }
        return href.toString();
    }
}
