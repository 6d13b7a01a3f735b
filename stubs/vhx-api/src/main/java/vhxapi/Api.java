// Part of the stand-in for the VHX API server: the paths it serves, sign-in and access rules, and the
// in-memory state (tokens, codes) next to the site data.
package vhxapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static vhxapi.Json.obj;
import static vhxapi.Json.str;

final class Api {
    static final long TOKEN_SECONDS = 7200;
    static final long ACTIVATION_SECONDS = 600;
    /** The id of the continue-watching collection that browse lists for a customer with unfinished videos. */
    static final long CONTINUE_WATCHING_ID = 999_999_999L;

    /** An HTTP answer: status, body bytes (null for none), content type and extra headers. */
    static final class Reply {
        final int status;
        final byte[] body;
        final String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, Json.GSON.toJson(json).getBytes(StandardCharsets.UTF_8), "application/json");
        }

        static Reply json(JsonElement json) {
            return json(200, json);
        }

        static Reply message(int status, String message) {
            return json(status, obj("message", message));
        }

        static Reply empty(int status) {
            return new Reply(status, null, null);
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** A request being routed; is() matches the method and a path pattern ("*" = a number, "#" = any segment). */
    static final class Req {
        final String method;
        final String path;
        final String[] segments;
        final Map<String, String> q;
        final JsonObject body;
        final Site.Customer me;
        final List<String> args = new ArrayList<>();

        Req(String method, String path, Map<String, String> q, JsonObject body, Site.Customer me) {
            this.method = method;
            this.path = path;
            this.segments = path.substring(1).split("/");
            this.q = q;
            this.body = body;
            this.me = me;
        }

        boolean is(String m, String pattern) {
            args.clear();
            String[] p = pattern.substring(1).split("/");
            if (!method.equals(m) || p.length != segments.length) {
                return false;
            }
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*") && segments[i].matches("\\d{1,18}") || p[i].equals("#") && !segments[i].isEmpty()) {
                    args.add(segments[i]);
                } else if (!p[i].equals(segments[i])) {
                    return false;
                }
            }
            return true;
        }

        long id(int i) {
            return Long.parseLong(args.get(i));
        }
    }

    private static final class Token {
        final String access = randomHex(32);
        final String refresh = randomHex(32);
        final long customerId;
        final long createdSeconds = System.currentTimeMillis() / 1000;

        Token(long customerId) {
            this.customerId = customerId;
        }
    }

    private static final class Activation {
        final long createdSeconds = System.currentTimeMillis() / 1000;
        Long customerId;
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Site site;
    private final Render render;
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final Map<String, Long> authCodes = new HashMap<>();
    private final Map<String, Activation> activations = new HashMap<>();
    private final List<String> collectedEvents = new ArrayList<>();
    private final Set<Long> unavailableHere = new HashSet<>();
    private long nextCustomerId;
    private long nextCommentId;

    Api(Site site, Render render) {
        this.site = site;
        this.render = render;
        nextCustomerId = site.customers.stream().mapToLong(c -> c.id).max().orElse(0) + 1;
        nextCommentId = site.comments.stream().mapToLong(c -> c.id).max().orElse(0) + 1;
    }

    synchronized void setVersionGate(String platform, String minSsoVersion) {
        site.site.versionGates.add(platform, obj("min_sso_version", minSsoVersion));
    }

    synchronized void setLiveStatus(long videoId, String status) {
        Site.Video v = site.video(videoId);
        if (v == null || !v.liveVideo || !List.of("pending", "started", "ended").contains(status)) {
            throw new IllegalArgumentException("no live video " + videoId + " or bad status " + status);
        }
        v.liveStatus = status;
    }

    synchronized void setGeoBlocked(long id) {
        unavailableHere.add(id);
    }

    synchronized void setAvailable(long id) {
        unavailableHere.remove(id);
    }

    synchronized List<String> collectedEvents() {
        return new ArrayList<>(collectedEvents);
    }

    synchronized void activateCode(String code, long customerId) {
        Activation a = activations.get(code);
        if (a == null || site.customer(customerId) == null) {
            throw new IllegalArgumentException("unknown activation code " + code + " or customer " + customerId);
        }
        a.customerId = customerId;
    }

    synchronized Reply handle(String method, String path, String rawQuery, String authorization, String body, String contentType) {
        JsonObject json;
        try {
            json = Json.body(body, contentType);
        } catch (RuntimeException e) {
            return Reply.message(400, "bad request");
        }
        return route(new Req(method, path, Json.query(rawQuery), json, customerFor(authorization)));
    }

    private Site.Customer customerFor(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        Token token = tokens.get(authorization.substring(7).trim());
        if (token == null || token.createdSeconds + TOKEN_SECONDS <= System.currentTimeMillis() / 1000) {
            return null;
        }
        return site.customer(token.customerId);
    }

    private Reply route(Req r) {
        // App API
        if ((r.is("GET", "/collections/*") || r.is("GET", "/videos/*")) && unavailableHere.contains(r.id(0))) {
            return Reply.message(451, "not available in this country");
        }
        if (r.is("GET", "/products/*")) {
            Site.Product p = site.product(r.id(0));
            return p == null ? notFound() : Reply.json(render.product(p));
        }
        if (r.is("GET", "/browse")) {
            return browse(r);
        }
        if (r.is("GET", "/collections/*")) {
            Site.Collection c = collection(r, r.id(0));
            return c == null ? notFound() : Reply.json(render.collection(c, r.me));
        }
        if (r.is("GET", "/collections/*/items")) {
            return collectionItems(r);
        }
        if (r.is("GET", "/videos/*") || r.is("GET", "/videos/*/files") || r.is("GET", "/videos/*/files/*")
                || r.is("GET", "/videos/*/subtitles") || r.is("GET", "/videos/*/live_session/status")
                || r.is("GET", "/videos/*/play_state") || r.is("PUT", "/videos/*/play_state") || r.is("GET", "/videos/*/up_next")) {
            Site.Video v = site.video(r.id(0));
            return v == null ? notFound() : video(r, v);
        }
        if (r.is("GET", "/customers/*/watchlist") || r.is("PUT", "/customers/*/watchlist") || r.is("DELETE", "/customers/*/watchlist")
                || r.is("GET", "/customers/*/watching") || r.is("GET", "/customers/*/purchases")) {
            return r.me == null || r.me.id != r.id(0) ? unauthorized() : customerLists(r);
        }
        if (r.is("GET", "/search")) {
            return search(r);
        }
        if (r.is("GET", "/purchases")) {
            Site.Video v = site.video(Json.num(r.q.get("video"), -1));
            List<JsonObject> products = new ArrayList<>();
            site.purchases.stream().filter(p -> v != null && site.videosOf(p.items).contains(v)).forEach(p -> products.add(render.purchase(p)));
            return v == null ? notFound() : Reply.json(render.page(r.path, r.q, "products", products));
        }
        if (r.is("GET", "/purchases/*") || r.is("DELETE", "/purchases/*") || r.is("GET", "/purchases/*/items")
                || r.is("GET", "/purchases/*/access")) {
            Site.Purchase p = site.purchase(r.id(0));
            return p == null ? notFound() : purchase(r, p);
        }
        if (r.is("GET", "/v2/sites/*/me") || r.is("GET", "/v2/sites/*/customers/*/products")) {
            if (r.id(0) != site.site.id) {
                return notFound();
            }
            if (r.me == null || r.args.size() > 1 && r.me.id != r.id(1)) {
                return unauthorized();
            }
            return r.args.size() == 1
                    ? Reply.json(obj("id", r.me.id, "email", r.me.email, "name", r.me.name))
                    : Reply.json(obj("product_ids", r.me.subscriptions.stream().map(s -> s.product).collect(Collectors.toList())));
        }
        // Public API
        if (r.is("GET", "/sites/*/config")) {
            return r.id(0) != site.site.id ? notFound()
                    : Reply.json(obj("sso", obj("enabled", false), "marketing_opt_in", obj("default", true), "version_gates", site.site.versionGates));
        }
        if (r.is("GET", "/customers/find_by_email")) {
            Site.Customer c = site.customerByEmail(r.q.get("email"));
            return Reply.json(obj("email", r.q.get("email"), "exists", c != null, "has_password", c != null && c.password != null && !c.password.isEmpty()));
        }
        if (r.is("GET", "/customers/subscription")) {
            Site.Customer c = site.customerByEmail(r.q.get("email"));
            if (c == null) {
                return notFound();
            }
            List<JsonObject> products = new ArrayList<>();
            for (Site.Subscription s : c.subscriptions) {
                JsonObject product = render.product(site.product(s.product));
                product.addProperty("platform", s.platform);
                products.add(product);
            }
            return Reply.json(obj("id", c.id, "email", c.email, "name", c.name, "_embedded", obj("products", products)));
        }
        if (r.is("POST", "/login")) {
            Site.Customer c = signIn(str(r.body, "email"), str(r.body, "password"));
            if (c == null) {
                return Reply.message(401, "invalid credentials");
            }
            String code = randomHex(20);
            authCodes.put(code, c.id);
            return Reply.json(obj("id", c.id, "email", c.email, "name", c.name, "code", code));
        }
        if (r.is("GET", "/oauth/codes/#")) {
            return oauthCode(r.args.get(0));
        }
        if (r.is("POST", "/oauth/codes")) {
            String code;
            do {
                code = randomCode();
            } while (activations.containsKey(code));
            activations.put(code, new Activation());
            return Reply.json(obj("code", code, "expires_in", ACTIVATION_SECONDS, "activation_url", site.site.domain + "/activate"));
        }
        if (r.is("POST", "/oauth/token")) {
            return oauthToken(r);
        }
        if (r.is("POST", "/sso/token")) {
            return Reply.message(401, "sso not enabled");
        }
        if (r.is("POST", "/customers")) {
            return createCustomer(r);
        }
        if (r.is("POST", "/customers/find_by_billing")) {
            String receipt = str(r.body, "receipt") != null ? str(r.body, "receipt") : str(r.body, "purchase_token");
            String email = str(r.body, "email");
            for (Site.Customer c : site.customers) {
                if (receipt != null && c.purchaseTokens.contains(receipt) && (email == null || email.equalsIgnoreCase(c.email))) {
                    return Reply.json(customerWithOAuth(c));
                }
            }
            return notFound();
        }
        if (r.is("PUT", "/customers/*/products")) {
            return r.me == null || r.me.id != r.id(0) ? unauthorized() : Reply.message(422, "receipt not verified");
        }
        if (r.is("POST", "/magic_link/status")) {
            return Reply.message(404, "pending");
        }
        if (r.is("POST", "/push_tokens")) {
            return Reply.empty(204);
        }
        // Analytics collector
        if (r.is("POST", "/collector/events")) {
            JsonElement events = r.body.get("events");
            if (events == null || !events.isJsonArray()) {
                return Reply.message(422, "events are required");
            }
            events.getAsJsonArray().forEach(e -> collectedEvents.add(Json.GSON.toJson(e)));
            return Reply.empty(204);
        }
        // Legacy comments and settings
        if (r.is("GET", "/comments") || r.is("GET", "/comments/*") || r.is("POST", "/comments") || r.is("DELETE", "/comments/*")) {
            return comments(r);
        }
        if (r.is("PUT", "/settings")) {
            String name = str(r.body, "name");
            if (r.me == null) {
                return unauthorized();
            }
            if (name == null || name.isBlank()) {
                return Reply.message(400, "name is required");
            }
            r.me.name = name.trim();
            return Reply.empty(204);
        }
        if (r.is("GET", "/subtitles/#")) {
            // "?chunked": sent without its length, as a server that writes the text as it goes
            return r.q.containsKey("chunked") ? subtitleText(r.args.get(0)).header("Transfer-Encoding", "chunked") : subtitleText(r.args.get(0));
        }
        return notFound();
    }

    private Reply browse(Req r) {
        Site.Product p = productParam(r);
        if (p == null) {
            return notFound();
        }
        List<JsonObject> rows = new ArrayList<>();
        Site.Collection watching = collection(r, CONTINUE_WATCHING_ID);
        if (watching != null && !watching.items.isEmpty()) {
            rows.add(render.collection(watching, r.me));
        }
        p.browse.forEach(id -> rows.add(render.collection(site.collection(id), r.me)));
        return Reply.json(render.page(r.path, r.q, "browse", rows));
    }

    /** The collection; the continue-watching one is the customer's: the videos they started and did not finish, latest first. */
    private Site.Collection collection(Req r, long id) {
        if (id != CONTINUE_WATCHING_ID || r.me == null) {
            return site.collection(id);
        }
        Site.Collection c = new Site.Collection();
        c.id = id;
        c.type = "playlist";
        c.name = "Continue Watching";
        c.slug = "continue-watching";
        r.me.playStates.stream()
                .filter(s -> s.timecode > 0 && !s.completed() && site.video(s.video) != null)
                .sorted(Comparator.comparingLong((Site.PlayState s) -> s.timestamp).reversed())
                .forEach(s -> c.items.add(Site.Ref.of(true, s.video)));
        return c;
    }

    private Site.Product productParam(Req r) {
        return r.q.containsKey("product") ? site.product(Json.num(r.q.get("product"), -1)) : site.products.get(0);
    }

    private Reply collectionItems(Req r) {
        Site.Collection c = collection(r, r.id(0));
        if (c == null) {
            return notFound();
        }
        List<JsonObject> items = new ArrayList<>();
        c.items.forEach(ref -> items.add(render.item(ref, r.me)));
        if ("desc".equalsIgnoreCase(r.q.get("sort"))) {
            Collections.reverse(items);
        }
        return Reply.json(render.page(r.path, r.q, "items", items));
    }

    private Reply video(Req r, Site.Video v) {
        boolean allowed = render.canWatch(r.me, v);
        switch (r.segments.length == 2 ? "" : r.segments.length == 4 && r.segments[2].equals("files") ? "file" : r.segments[2]) {
            case "":
                List<JsonObject> files = files(v, false);
                if (!allowed) {
                    files.forEach(f -> f.getAsJsonObject("_links").remove("source"));
                }
                JsonObject info = render.video(v, r.me, files);
                // whether this customer may play it: sign in first, or subscribe / buy
                info.addProperty("status", allowed ? "playable" : r.me == null ? "authorize" : "unplayable");
                Reply reply = Reply.json(info);
                return r.me == null ? reply : reply.header("X-User-Id", String.valueOf(r.me.id));
            case "files":
                return allowed ? Reply.json(Json.tree(files(v, "true".equals(r.q.get("include_sd_fallback"))))).header("X-Ads-Enabled", "0") : forbidden();
            case "subtitles":
                JsonArray subtitles = new JsonArray();
                v.subtitles.forEach(s -> subtitles.add(render.subtitle(s)));
                return Reply.json(subtitles);
            case "live_session":
                return v.liveVideo ? Reply.json(obj("status", v.liveStatus)) : notFound();
            case "play_state":
                return playState(r, v);
            case "up_next":
                return upNext(r, v);
            default:
                Site.File f = v.files.stream().filter(x -> x.id == r.id(1)).findFirst().orElse(null);
                return f == null ? notFound() : allowed ? Reply.json(render.file(v, f)) : forbidden();
        }
    }

    private List<JsonObject> files(Site.Video v, boolean withFallback) {
        List<JsonObject> out = new ArrayList<>();
        v.files.stream().filter(f -> withFallback || !f.fallback).forEach(f -> out.add(render.file(v, f)));
        return out;
    }

    private Reply playState(Req r, Site.Video v) {
        if (r.me == null) {
            return unauthorized();
        }
        Site.PlayState s = Render.findPlayState(r.me, v.id);
        if (r.method.equals("PUT")) {
            if (s == null) {
                s = new Site.PlayState();
                s.video = v.id;
                r.me.playStates.add(s);
            }
            s.timecode = Math.max(0, Json.num(str(r.body, "timecode"), 0));
            s.duration = Json.num(str(r.body, "duration"), v.duration);
            s.platform = "android";
            s.timestamp = System.currentTimeMillis();
            s.updatedAt = Json.date(s.timestamp);
        }
        return Reply.json(render.playState(v, s));
    }

    private Reply upNext(Req r, Site.Video v) {
        List<Site.Video> list = new ArrayList<>();
        if (Json.num(r.q.get("collection"), -1) > 0) {
            Site.Collection c = site.collection(Json.num(r.q.get("collection"), -1));
            if (c == null) {
                return notFound();
            }
            list = site.videosOf(c.items);
        } else if (r.q.containsKey("purchase")) {
            Site.Purchase p = site.purchase(Json.num(r.q.get("purchase"), -1));
            if (p == null) {
                return notFound();
            }
            list = site.videosOf(p.items);
        } else {
            Site.Collection season = site.parentOf(Site.Ref.of(true, v.id), "season");
            if (season != null) {
                list = site.videosOf(season.items);
            }
        }
        int at = list.indexOf(v);
        List<JsonObject> after = new ArrayList<>();
        if (at >= 0) {
            list.subList(at + 1, list.size()).forEach(x -> after.add(render.video(x, r.me, null)));
        }
        return Reply.json(render.page(r.path, r.q, "videos", after));
    }

    private Reply customerLists(Req r) {
        Site.Customer me = r.me;
        if (r.path.endsWith("/watching")) {
            List<JsonObject> videos = new ArrayList<>();
            String collection = r.q.get("collection");
            List<Site.Video> within = collection == null ? null : site.videosOf(List.of(Site.Ref.of(false, Long.parseLong(collection))));
            me.playStates.stream()
                    .filter(s -> s.timecode > 0 && !s.completed() && site.video(s.video) != null)
                    .filter(s -> within == null || within.contains(site.video(s.video)))
                    .sorted(Comparator.comparingLong((Site.PlayState s) -> s.timestamp).reversed())
                    .forEach(s -> videos.add(render.video(site.video(s.video), me, null)));
            return Reply.json(render.page(r.path, r.q, "videos", videos));
        }
        if (r.path.endsWith("/purchases")) {
            String expired = r.q.get("expired");
            List<JsonObject> products = new ArrayList<>();
            for (long id : me.purchases) {
                Site.Purchase p = site.purchase(id);
                if (p != null && !me.removedPurchases.contains(id) && (expired == null || Boolean.parseBoolean(expired) == render.expired(p))) {
                    products.add(render.purchase(p));
                }
            }
            return Reply.json(render.page(r.path, r.q, "products", products));
        }
        if (r.method.equals("GET")) {
            List<JsonObject> items = new ArrayList<>();
            me.watchlist.forEach(ref -> items.add(render.item(ref, me)));
            return Reply.json(render.page(r.path, r.q, "items", items));
        }
        Site.Ref ref = Site.parseHref(r.q.get("item"));
        if (ref == null || (ref.video != null ? site.video(ref.video) == null : site.collection(ref.collection) == null)) {
            return notFound();
        }
        me.watchlist.removeIf(ref::same);
        if (r.method.equals("PUT")) {
            me.watchlist.add(0, ref);
        }
        return Reply.empty(204);
    }

    private Reply search(Req r) {
        Site.Product p = productParam(r);
        if (p == null) {
            return notFound();
        }
        if ("collections".equals(r.q.get("type"))) {
            return searchCollections(r, p);
        }
        Set<Long> catalog = site.catalogVideoIds(p);
        List<JsonObject> videos = new ArrayList<>();
        for (Site.Video v : site.videos) {
            if (catalog.contains(v.id) && matches(v, r.q)) {
                videos.add(render.video(v, r.me, null));
            }
        }
        return Reply.json(render.page(r.path, r.q, "videos", videos));
    }

    /** The product's series, movies and playlists (its collections and browse rows, and theirs) whose name or description holds q. */
    private Reply searchCollections(Req r, Site.Product p) {
        String text = blankToNull(r.q.get("q"));
        List<Long> ids = new ArrayList<>(p.collections);
        p.browse.stream().filter(id -> !ids.contains(id)).forEach(ids::add);
        List<JsonObject> found = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            Site.Collection c = site.collection(ids.get(i));
            c.items.stream().filter(ref -> ref.collection != null && !ids.contains(ref.collection)).forEach(ref -> ids.add(ref.collection));
            if (!c.type.equals("season") && !c.type.equals("category")
                    && (text == null || contains(c.name, text) || contains(c.description, text))) {
                found.add(render.collection(c, r.me));
            }
        }
        return Reply.json(render.page(r.path, r.q, "collections", found));
    }

    private static boolean matches(Site.Video v, Map<String, String> q) {
        String text = blankToNull(q.get("q"));
        String cast = blankToNull(q.get("cast"));
        String crew = blankToNull(q.get("crew"));
        String genre = blankToNull(q.get("genre"));
        String tag = blankToNull(q.get("tag"));
        return (text == null || contains(v.name, text) || contains(v.description, text))
                && (cast == null || has(v.cast, "name", cast))
                && (crew == null || has(v.crew, "name", crew))
                && (genre == null || has(v.genres, "keyword", genre) || has(v.genres, "name", genre))
                && (tag == null || has(v.tags, "name", tag));
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }

    private static boolean contains(String haystack, String needle) {
        return haystack != null && haystack.toLowerCase().contains(needle.toLowerCase());
    }

    private static boolean has(JsonArray list, String field, String value) {
        for (JsonElement e : list) {
            String s = str(e.getAsJsonObject(), field);
            if (s != null && s.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private Reply purchase(Req r, Site.Purchase p) {
        boolean owned = r.me != null && r.me.purchases.contains(p.id);
        if (r.path.endsWith("/items")) {
            List<JsonObject> items = new ArrayList<>();
            p.items.forEach(ref -> items.add(render.item(ref, r.me)));
            return Reply.json(render.page(r.path, r.q, "items", items));
        }
        if (r.path.endsWith("/access")) {
            return Reply.json(obj("has_access", owned && !render.expired(p),
                    "product", obj("id", p.id, "name", p.title, "purchase_sku", p.purchaseSku, "rental_sku", p.rentalSku)));
        }
        if (r.method.equals("DELETE")) {
            if (r.me == null) {
                return unauthorized();
            }
            if (!owned) {
                return notFound();
            }
            r.me.removedPurchases.add(p.id);
            return Reply.empty(204);
        }
        return Reply.json(render.purchase(p));
    }

    private Site.Customer signIn(String email, String password) {
        Site.Customer c = site.customerByEmail(email);
        return c != null && c.password != null && c.password.equals(password) ? c : null;
    }

    private JsonObject issueToken(long customerId) {
        Token t = new Token(customerId);
        tokens.put(t.access, t);
        refreshTokens.put(t.refresh, t);
        return obj("access_token", t.access, "refresh_token", t.refresh, "token_type", "bearer",
                "expires_in", TOKEN_SECONDS, "created_at", t.createdSeconds);
    }

    private JsonObject customerWithOAuth(Site.Customer c) {
        return obj("id", c.id, "email", c.email, "name", c.name, "oauth", issueToken(c.id));
    }

    private Reply oauthCode(String code) {
        Long customerId = authCodes.remove(code);
        if (customerId != null) {
            return Reply.json(issueToken(customerId));
        }
        Activation a = activations.get(code);
        if (a == null) {
            return notFound();
        }
        if (a.createdSeconds + ACTIVATION_SECONDS <= System.currentTimeMillis() / 1000) {
            activations.remove(code);
            return notFound();
        }
        if (a.customerId == null) {
            return Reply.message(404, "pending");
        }
        activations.remove(code);
        return Reply.json(issueToken(a.customerId));
    }

    private Reply oauthToken(Req r) {
        String grant = str(r.body, "grant_type");
        if ("password".equals(grant)) {
            String user = str(r.body, "username") != null ? str(r.body, "username") : str(r.body, "email");
            Site.Customer c = signIn(user, str(r.body, "password"));
            return c == null ? Reply.message(401, "invalid credentials") : Reply.json(issueToken(c.id));
        }
        if ("refresh_token".equals(grant)) {
            Token old = refreshTokens.remove(String.valueOf(str(r.body, "refresh_token")));
            return old == null ? Reply.message(401, "invalid refresh token") : Reply.json(issueToken(old.customerId));
        }
        return Reply.message(400, "unsupported grant type");
    }

    private Reply createCustomer(Req r) {
        String email = blankToNull(str(r.body, "email"));
        String password = str(r.body, "password");
        if (email == null || password == null || password.isEmpty()) {
            return Reply.message(422, "email and password are required");
        }
        if (site.customerByEmail(email) != null) {
            return Reply.message(422, "email already exists");
        }
        Site.Customer c = new Site.Customer();
        c.id = nextCustomerId++;
        c.email = email;
        c.password = password;
        c.name = str(r.body, "name");
        site.addCustomer(c);
        return Reply.json(201, customerWithOAuth(c));
    }

    private Reply comments(Req r) {
        if (r.is("GET", "/comments")) {
            Site.Ref ref = Site.parseHref(r.q.get("video"));
            if (ref == null || ref.video == null || site.video(ref.video) == null) {
                return notFound();
            }
            List<JsonObject> comments = site.comments.stream()
                    .filter(c -> c.video == ref.video && c.parent == null)
                    .sorted(Comparator.comparing((Site.Comment c) -> c.createdAt).reversed())
                    .map(c -> render.comment(c, false))
                    .collect(Collectors.toList());
            return Reply.json(render.page(r.path, r.q, "comments", comments));
        }
        if (r.is("GET", "/comments/*")) {
            Site.Comment c = site.comment(r.id(0));
            return c == null ? notFound() : Reply.json(render.comment(c, true));
        }
        if (r.me == null) {
            return unauthorized();
        }
        if (r.is("DELETE", "/comments/*")) {
            Site.Comment c = site.comment(r.id(0));
            if (c == null) {
                return notFound();
            }
            if (c.customer != r.me.id) {
                return forbidden();
            }
            JsonObject deleted = render.comment(c, false);
            site.comments.removeIf(x -> x == c || x.parent != null && x.parent == c.id);
            return Reply.json(deleted);
        }
        Site.Ref ref = Site.parseHref(str(r.body, "video"));
        Site.Video v = ref == null || ref.video == null ? null : site.video(ref.video);
        long parentId = Json.num(str(r.body, "parent"), 0);
        Site.Comment parent = parentId > 0 ? site.comment(parentId) : null;
        String content = blankToNull(str(r.body, "content"));
        if (v == null || parentId > 0 && (parent == null || parent.video != v.id)) {
            return notFound();
        }
        if (!v.isCommentingEnabled) {
            return forbidden();
        }
        if (content == null) {
            return Reply.message(422, "content is required");
        }
        Site.Comment c = new Site.Comment();
        c.id = nextCommentId++;
        c.video = v.id;
        c.customer = r.me.id;
        c.parent = parent == null ? null : parent.parent != null ? parent.parent : parent.id;
        c.content = content;
        c.createdAt = Json.date(System.currentTimeMillis());
        site.comments.add(c);
        return Reply.json(201, render.comment(c, true));
    }

    private Reply subtitleText(String name) {
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1);
        long id = Json.num(dot < 0 ? name : name.substring(0, dot), -1);
        for (Site.Video v : site.videos) {
            for (Site.Subtitle s : v.subtitles) {
                if (s.id == id && (ext.equals("vtt") || ext.equals("srt"))) {
                    boolean vtt = ext.equals("vtt");
                    StringBuilder text = new StringBuilder(vtt ? "WEBVTT\n\n" : "");
                    for (int i = 0; i < s.cues.size(); i++) {
                        Site.Cue cue = s.cues.get(i);
                        text.append(vtt ? "" : (i + 1) + "\n")
                                .append(cueTime(cue.start, vtt)).append(" --> ").append(cueTime(cue.end, vtt)).append('\n')
                                .append(cue.text).append("\n\n");
                    }
                    return new Reply(200, text.toString().getBytes(StandardCharsets.UTF_8),
                            vtt ? "text/vtt; charset=utf-8" : "application/x-subrip; charset=utf-8");
                }
            }
        }
        return notFound();
    }

    private static String cueTime(double seconds, boolean vtt) {
        long ms = Math.round(seconds * 1000);
        return String.format("%02d:%02d:%02d%s%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, vtt ? "." : ",", ms % 1000);
    }

    private static String randomHex(int length) {
        StringBuilder s = new StringBuilder();
        while (s.length() < length) {
            s.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return s.toString();
    }

    private static String randomCode() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            s.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return s.toString();
    }

    private static Reply notFound() {
        return Reply.message(404, "not found");
    }

    private static Reply unauthorized() {
        return Reply.message(401, "unauthorized");
    }

    private static Reply forbidden() {
        return Reply.message(403, "forbidden");
    }
}
