// Part of the stand-in for the VHX API server: the site data read from site.json, which also holds
// the state that changes while the server runs (watchlists, play states, comments, live status).
package vhxapi;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonArray;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the catalog and customer data that load parses from a bundled JSON resource. index then
 * builds the id lookup maps, which the lookup methods need before they return anything.
 * addCustomer keeps the customer map in step with the customer list. Unlike the hosted VHX API,
 * which keeps its data on its own servers, every change made here lives only in this object, so a
 * new server always starts again from site.json.
 */
final class Site {
    private static final Pattern HREF = Pattern.compile("/(videos|collections)/(\\d+)/?$");

    static final class Info {
        long id;
        String name;
        String domain;
        /** The site configuration's version gates, by platform ("android", "android_tv", "fire_tv"). */
        JsonObject versionGates = new JsonObject();
    }

    /** An entry of a list of items: a video, a collection, or an extra file (as the API lists it). */
    static final class Ref {
        Long video;
        Long collection;
        JsonObject file;

        static Ref of(boolean isVideo, long id) {
            Ref ref = new Ref();
            if (isVideo) {
                ref.video = id;
            } else {
                ref.collection = id;
            }
            return ref;
        }

        boolean same(Ref other) {
            return Objects.equals(video, other.video) && Objects.equals(collection, other.collection);
        }
    }

    static final class Price {
        int cents;
        String currency;
        String formatted;
    }

    static final class Prices {
        Price monthly;
        Price yearly;
    }

    static final class Product {
        long id;
        String name;
        String title;
        String description;
        String purchaseType;
        String color;
        boolean isActive;
        Prices price;
        List<Long> collections = new ArrayList<>();
        List<Long> browse = new ArrayList<>();
        String createdAt;
        String updatedAt;
    }

    static final class Collection {
        long id;
        String type;
        String name;
        String slug;
        String description;
        String thumbnailType = "default";
        boolean isFeatured;
        Integer seasonNumber;
        Long trailerId;
        List<Ref> items = new ArrayList<>();
        String createdAt;
        String updatedAt;
    }

    static final class Cue {
        double start;
        double end;
        String text;
    }

    static final class Subtitle {
        long id;
        String label;
        String language;
        String srclang;
        List<Cue> cues = new ArrayList<>();
    }

    static final class File {
        long id;
        String quality;
        boolean fallback;
    }

    static final class Video {
        long id;
        String name;
        String slug;
        String description;
        String shortDescription;
        long duration;
        boolean isFree;
        boolean isCommentingEnabled;
        boolean liveVideo;
        String liveStatus;
        Long scheduledInSeconds;
        JsonArray cast = new JsonArray();
        JsonArray crew = new JsonArray();
        JsonArray genres = new JsonArray();
        JsonArray tags = new JsonArray();
        JsonArray ratings = new JsonArray();
        JsonArray releaseDates = new JsonArray();
        List<File> files = new ArrayList<>();
        List<Subtitle> subtitles = new ArrayList<>();
        String createdAt;
        String updatedAt;
    }

    static final class Purchase {
        long id;
        String title;
        String slug;
        String description;
        String purchaseType;
        long rentalAccessPeriod;
        long expiresInSeconds;
        String purchaseSku;
        String rentalSku;
        Long trailerVideoId;
        List<Ref> items = new ArrayList<>();
        String createdAt;
        String updatedAt;
    }

    static final class Subscription {
        long product;
        String platform;
    }

    static final class PlayState {
        long video;
        long timecode;
        long duration;
        String platform = "web";
        String updatedAt;
        long timestamp;

        boolean completed() {
            return duration > 0 && timecode >= duration * 0.95;
        }
    }

    static final class Customer {
        long id;
        String email;
        String password;
        String name;
        List<Subscription> subscriptions = new ArrayList<>();
        List<Long> purchases = new ArrayList<>();
        Set<Long> removedPurchases = new HashSet<>();
        List<String> purchaseTokens = new ArrayList<>();
        List<Ref> watchlist = new ArrayList<>();
        List<PlayState> playStates = new ArrayList<>();
    }

    static final class Comment {
        long id;
        long video;
        long customer;
        Long parent;
        String content;
        String createdAt;
    }

    Info site;
    List<Product> products = new ArrayList<>();
    List<Collection> collections = new ArrayList<>();
    List<Video> videos = new ArrayList<>();
    List<Purchase> purchases = new ArrayList<>();
    List<Customer> customers = new ArrayList<>();
    List<Comment> comments = new ArrayList<>();

    private final transient Map<Long, Product> productById = new HashMap<>();
    private final transient Map<Long, Collection> collectionById = new HashMap<>();
    private final transient Map<Long, Video> videoById = new HashMap<>();
    private final transient Map<Long, Purchase> purchaseById = new HashMap<>();
    private final transient Map<Long, Customer> customerById = new HashMap<>();

    static Site load(String resource) {
        try (Reader reader = new InputStreamReader(Site.class.getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            Site site = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create()
                    .fromJson(reader, Site.class);
            site.index();
            return site;
        } catch (Exception e) {
            throw new IllegalStateException("cannot load " + resource, e);
        }
    }

    private void index() {
        products.forEach(p -> productById.put(p.id, p));
        collections.forEach(c -> collectionById.put(c.id, c));
        videos.forEach(v -> videoById.put(v.id, v));
        purchases.forEach(p -> purchaseById.put(p.id, p));
        customers.forEach(c -> customerById.put(c.id, c));
        for (Customer customer : customers) {
            customer.playStates.forEach(s -> s.timestamp = Json.parseDate(s.updatedAt));
        }
    }

    Product product(long id) {
        return productById.get(id);
    }

    Collection collection(long id) {
        return collectionById.get(id);
    }

    Video video(long id) {
        return videoById.get(id);
    }

    Purchase purchase(long id) {
        return purchaseById.get(id);
    }

    Customer customer(long id) {
        return customerById.get(id);
    }

    Customer customerByEmail(String email) {
        return customers.stream().filter(c -> c.email.equalsIgnoreCase(email == null ? "" : email.trim())).findFirst().orElse(null);
    }

    void addCustomer(Customer customer) {
        customers.add(customer);
        customerById.put(customer.id, customer);
    }

    Comment comment(long id) {
        return comments.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    /** The videos a list of items holds, series and seasons flattened, in order and without repeats. */
    List<Video> videosOf(List<Ref> refs) {
        Set<Video> out = new LinkedHashSet<>();
        for (Ref ref : refs) {
            if (ref.video != null && video(ref.video) != null) {
                out.add(video(ref.video));
            } else if (ref.collection != null && collection(ref.collection) != null) {
                out.addAll(videosOf(collection(ref.collection).items));
            }
        }
        return new ArrayList<>(out);
    }

    /** The videos of the given collections, with the trailers of the movies among them. */
    Set<Long> videoIdsWithTrailers(List<Long> collectionIds) {
        Set<Long> out = new HashSet<>();
        List<Ref> refs = new ArrayList<>();
        collectionIds.forEach(id -> refs.add(Ref.of(false, id)));
        videosOf(refs).forEach(v -> out.add(v.id));
        for (Collection c : collections) {
            if (c.trailerId != null && videosOf(List.of(Ref.of(false, c.id))).stream().anyMatch(v -> out.contains(v.id))) {
                out.add(c.trailerId);
            }
        }
        return out;
    }

    /** The videos a subscription to the product gives access to. */
    Set<Long> subscriptionVideoIds(Product product) {
        return videoIdsWithTrailers(product.collections);
    }

    /** The videos shown anywhere in the product (its collections and its browse rows). */
    Set<Long> catalogVideoIds(Product product) {
        List<Long> all = new ArrayList<>(product.collections);
        all.addAll(product.browse);
        return videoIdsWithTrailers(all);
    }

    /** Whether the video can be had only by buying or renting it (it is in a purchase and in no subscription). */
    boolean onDemandOnly(Video v) {
        return purchases.stream().anyMatch(p -> videosOf(p.items).contains(v))
                && products.stream().noneMatch(p -> subscriptionVideoIds(p).contains(v.id));
    }

    /** The first collection of the given type whose own items hold the item. */
    Collection parentOf(Ref item, String type) {
        for (Collection c : collections) {
            if (c.type.equals(type) && c.items.stream().anyMatch(item::same)) {
                return c;
            }
        }
        return null;
    }

    static Ref parseHref(String href) {
        Matcher m = HREF.matcher(href == null ? "" : href);
        return m.find() ? Ref.of(m.group(1).equals("videos"), Long.parseLong(m.group(2))) : null;
    }
}
