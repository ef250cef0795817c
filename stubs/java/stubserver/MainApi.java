/*
 * Replacement of the app's servers (stubs/): the main REST API under /api/v2/{lang}/, in memory.
 * It keeps users (made on first sight of a "Bearer <uid>:<email>" token; ADMIN when the e-mail is
 * in the seed's admin list), events, news, conflicts and comments; filters, sorts and pages them;
 * keeps favourites, views, claims and moderation state; and answers in the envelopes the app reads:
 * {"data": ...} and {"data": [...], "meta": {currentPage, lastPage, total, ...}}.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * handle splits the path after /api/v2/ into segments, reads the first as the language and the
 * second as the resource, and hands the request to one handler per resource. Each handler checks
 * the caller with signedIn, admin or ownerOrAdmin, reads or changes the shared maps, and answers
 * through one, ok or page. New events, news, comments and conflicts all take ids from the same
 * counter, so no two new items of any kind share an id. Comments point at their post by ownerId
 * plus ownerEntity, and favourites live in the user objects, so removing a post has to clean up
 * both. Errors leave as Req.Fail carrying an HTTP status.
 */
class MainApi {
    /** Keys of a post body (SendPostRequest) that are stored; news skip the first four. */
    private static final List<String> POST_KEYS = Arrays.asList("conflictId", "eventStatusId", "eventTypeId", "localityId",
            "titleRu", "titleEn", "titleEs", "titleDe", "contentRu", "contentEn", "contentEs", "contentDe", "date",
            "photoUrls", "latitude", "longitude", "sourceLink", "publishTo", "tags", "videos");
    /** Keys of a conflict body (SendConflictRequest) that are stored; parentEventId becomes parentId. */
    private static final List<String> CONFLICT_KEYS = Arrays.asList("titleRu", "titleEn", "titleEs", "titleDe",
            "latitude", "longitude", "dateFrom", "dateTo", "companyName", "industryId", "conflictResultId", "conflictReasonId");
    /** Stored keys kept for the server only. */
    private static final Set<String> HIDDEN = new HashSet<>(Arrays.asList("userUid", "localityId", "publishTo"));

    final Data data;
    /**
     * Keyed by the uid part of the bearer token, not by the numeric id.
     */
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<Long, JsonObject> events = new LinkedHashMap<>();
    final Map<Long, JsonObject> news = new LinkedHashMap<>();
    final Map<Long, JsonObject> conflicts = new LinkedHashMap<>();
    final Map<Long, JsonObject> comments = new LinkedHashMap<>();
    /**
     * One counter for every new event, news item, comment and conflict.
     */
    private long nextId = 1000;
    /**
     * Ids go to seed users first, in seed order, and then to token users as they are first seen.
     */
    private long nextUserId = 1;

    /**
     * Data has to be built first because the seed users and items are read from data.seed.
     */
    MainApi(StubServer server) {
        data = new Data(server);
        for (JsonElement e : data.seed.getAsJsonArray("users")) {
            // Seed users go through newUser so they get an id and empty favourites; then every
            // seed key except uid overwrites those defaults, including id and name.
            JsonObject u = e.getAsJsonObject(), user = newUser(u.get("uid").getAsString(), u.get("email").getAsString());
            for (Map.Entry<String, JsonElement> key : u.entrySet()) if (!key.getKey().equals("uid")) user.add(key.getKey(), key.getValue());
        }
        // deepCopy leaves data.seed unchanged while requests edit the stored items.
        load("conflicts", conflicts);
        load("events", events);
        load("news", news);
        load("comments", comments);
    }

    private void load(String key, Map<Long, JsonObject> map) {
        for (JsonElement e : data.seed.getAsJsonArray(key)) map.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject().deepCopy());
    }

    void handle(Req req) throws IOException {
        String[] s = req.segments("/api/v2/");
        // For example, /api/v2/en/events/12/comment gives s = [en, events, 12, comment]. With
        // fewer segments the names are empty, so the request falls through to 404.
        String what = s.length < 2 ? "" : s[1], lang = s.length < 1 ? "" : s[0];
        boolean get = req.method.equals("GET");
        if (what.equals("me")) me(req);
        else if (what.equals("events") || what.equals("news")) posts(req, s, lang);
        else if (what.equals("conflicts") && s.length == 3 && s[2].equals("report") && get) {
            signedIn(req);
            one(req, 200, Report.build(this, req.ids("countriesIds"), req.num("from"), req.num("to")));
        } else if (what.equals("conflicts")) conflicts(req, s);
        else if (what.equals("moderation") && s.length == 3 && s[2].equals("dashboard")) dashboard(req);
        else if (what.equals("moderation") && s.length == 3 && s[2].equals("claim-comment")) claimed(req);
        else if (what.equals("client-versions")) versions(req);
        else if (what.equals("references-checksum")) {
            // One checksum per language, because references names the items in that language.
            JsonObject sum = new JsonObject();
            sum.addProperty("checkSum", data.checksum(lang));
            one(req, 200, sum);
        } else if (what.equals("references")) one(req, 200, data.references(lang));
        else if (what.equals("countries")) places(req, data.countries, null, lang);
        else if (what.equals("regions")) places(req, data.regions, "countryId", lang);
        else if (what.equals("localities")) places(req, data.localities, "regionId", lang);
        else throw new Req.Fail(404, "Not found: " + req.method + " " + req.path);
    }

    // ---- users

    private JsonObject newUser(String uid, String email) {
        JsonObject u = new JsonObject();
        u.addProperty("id", nextUserId++);
        u.addProperty("uuid", uid);
        u.addProperty("email", email);
        u.addProperty("name", email.isEmpty() ? "User " + u.get("id") : email.split("@")[0]);
        u.add("favouriteEvents", new JsonArray());
        u.add("favouriteNews", new JsonArray());
        users.put(uid, u);
        return u;
    }

    /** The user of "Authorization: Bearer <uid>:<email>", made on first sight; null without a valid token. */
    private JsonObject user(Req req) {
        String auth = req.header("Authorization");
        // A missing header or one without the Bearer prefix becomes an empty token, which has no
        // colon and so gives null.
        String token = auth == null || !auth.startsWith("Bearer ") ? "" : auth.substring(7).trim();
        int colon = token.indexOf(':');
        if (colon <= 0) return null;
        String uid = token.substring(0, colon), email = token.substring(colon + 1);
        JsonObject u = users.get(uid);
        if (u == null) u = newUser(uid, email);
        else if (!email.isEmpty()) u.addProperty("email", email);
        return u;
    }

    private JsonObject signedIn(Req req) {
        JsonObject u = user(req);
        if (u == null) throw new Req.Fail(401, "Unauthorized");
        return u;
    }

    private boolean isAdmin(JsonObject user) {
        // Case does not matter, because Data stores the admin e-mails in lower case.
        return data.admins.contains(user.get("email").getAsString().toLowerCase());
    }

    private void admin(Req req) {
        if (!isAdmin(signedIn(req))) throw new Req.Fail(403, "Only moderators may do this");
    }

    private void ownerOrAdmin(Req req, JsonObject item) {
        JsonObject u = signedIn(req);
        // An item without userUid makes str return null, so only an admin may change it.
        if (!isAdmin(u) && !u.get("uuid").getAsString().equals(str(item, "userUid")))
            throw new Req.Fail(403, "Only the author or a moderator may change this");
    }

    private void me(Req req) throws IOException {
        JsonObject u = signedIn(req);
        if (req.method.equals("GET")) {
            JsonObject o = u.deepCopy();
            JsonArray roles = new JsonArray();
            if (isAdmin(u)) roles.add("ADMIN");
            o.add("roles", roles);
            // reward counts every event and news item by this user, published or not.
            o.addProperty("reward", posts().stream().filter(p -> u.get("uuid").getAsString().equals(str(p, "userUid"))).count());
            one(req, 200, o);
        } else if (req.method.equals("PUT")) {
            JsonObject body = req.json();
            // Only these three keys change. A null value is skipped by has, so a key cannot be
            // cleared this way.
            for (String key : new String[]{"fcm", "name", "imageUrl"}) if (has(body, key)) u.add(key, body.get(key));
            ok(req);
        } else if (req.method.equals("DELETE")) {
            // The user's posts keep their userUid, and brief then gives null for them. The next
            // request with the same token makes the user again with a new id and empty favourites.
            users.remove(u.get("uuid").getAsString());
            ok(req);
        } else throw new Req.Fail(405, "Method not allowed");
    }

    private JsonObject brief(String uid) {
        // Gives null when the uid is null or when no user has it.
        JsonObject u = uid == null ? null : users.get(uid);
        if (u == null) return null;
        JsonObject o = new JsonObject();
        for (String key : new String[]{"id", "name", "imageUrl", "email"}) if (u.has(key)) o.add(key, u.get(key));
        return o;
    }

    // ---- events and news

    private List<JsonObject> posts() {
        List<JsonObject> list = new ArrayList<>(events.values());
        list.addAll(news.values());
        return list;
    }

    private void posts(Req req, String[] s, String lang) throws IOException {
        // s.length picks the case: 2 is the list or a new post, 3 is one post, and 4 or more is
        // favourites or comments.
        boolean isEvent = s[1].equals("events"), get = req.method.equals("GET");
        Map<Long, JsonObject> map = isEvent ? events : news;
        String entity = isEvent ? "event" : "news";
        if (s.length == 2 && get) {
            list(req, map, isEvent);
        } else if (s.length == 2 && req.method.equals("POST")) {
            JsonObject u = signedIn(req), body = req.json(), post = new JsonObject();
            post.addProperty("id", nextId++);
            // Both are seconds since the epoch, from now(); the body may override date through
            // copy.
            post.addProperty("createdAt", now());
            post.addProperty("date", now());
            post.addProperty("views", 0);
            for (String key : new String[]{"photoUrls", "tags", "videos"}) post.add(key, new JsonArray());
            post.addProperty("userUid", u.get("uuid").getAsString());
            // copy runs after the defaults, so any stored key sent in the body replaces them.
            copy(body, post, isEvent);
            // A user's post waits for a moderator; a moderator's is published unless it asks otherwise.
            post.addProperty("published", isAdmin(u) && !(has(body, "published") && !body.get("published").getAsBoolean()));
            map.put(post.get("id").getAsLong(), post);
            one(req, 201, post(post, lang));
        } else {
            // number turns a non-numeric id into 404.
            JsonObject post = map.get(number(s[2]));
            if (post == null) throw new Req.Fail(404, "No such " + entity);
            if (s.length == 3 && get) {
                // Every GET counts as a view, including the author's own, and the count is saved
                // before the post is shaped for the reply.
                post.addProperty("views", post.get("views").getAsInt() + 1);
                one(req, 200, post(post, lang));
            } else if (s.length == 3 && req.method.equals("PUT")) {
                ownerOrAdmin(req, post);
                JsonObject body = req.json();
                // Only moderators publish; whoever may edit the post may send it back to moderation.
                if (has(body, "published") && (isAdmin(signedIn(req)) || !body.get("published").getAsBoolean()))
                    post.add("published", body.get("published"));
                copy(body, post, isEvent);
                one(req, 200, post(post, lang));
            } else if (s.length == 3 && req.method.equals("DELETE")) {
                ownerOrAdmin(req, post);
                removePost(post, entity);
                ok(req);
            } else if (s.length == 4 && s[3].equals("favourites") && req.method.equals("POST")) {
                JsonObject body = req.json();
                JsonArray favourites = signedIn(req).getAsJsonArray(isEvent ? "favouriteEvents" : "favouriteNews");
                // Removing before adding keeps the id in the list at most once. An absent
                // favourite flag means add; "favourite": false only removes.
                favourites.remove(post.get("id"));
                if (!has(body, "favourite") || body.get("favourite").getAsBoolean()) favourites.add(post.get("id"));
                ok(req);
            } else if (s.length > 3 && s[3].equals("comment")) {
                // Covers the comment list, one comment, and claims on a comment.
                comments(req, s, post.get("id"), entity);
            } else throw new Req.Fail(404, "Not found");
        }
    }

    private void copy(JsonObject body, JsonObject post, boolean isEvent) {
        // News skip conflictId, eventStatusId, eventTypeId and localityId.
        for (String key : POST_KEYS.subList(isEvent ? 0 : 4, POST_KEYS.size())) if (has(body, key)) post.add(key, body.get(key));
        // The check reads the stored post after copying, so a PUT that leaves out conflictId keeps
        // the old one. With no conflictId, longOf gives null and containsKey(null) is false, so
        // the answer is 422.
        if (isEvent && !conflicts.containsKey(longOf(post, "conflictId")))
            throw new Req.Fail(422, "An event needs the id of an existing conflict");
        if (post.has("localityId") && !data.localities.containsKey(longOf(post, "localityId")))
            throw new Req.Fail(422, "No such locality");
    }

    /**
     * Also removes the post's comments and drops its id from every user's favourites, so nothing
     * still points at it. A single remove per list is enough because favourites never hold an id
     * twice.
     */
    private void removePost(JsonObject post, String entity) {
        JsonElement id = post.get("id");
        (entity.equals("event") ? events : news).remove(id.getAsLong());
        comments.values().removeIf(c -> on(c, id, entity));
        for (JsonObject u : users.values()) u.getAsJsonArray(entity.equals("event") ? "favouriteEvents" : "favouriteNews").remove(id);
    }

    /** A post as the app reads it: its stored keys plus user, commentsCount, conflict and locality. */
    private JsonObject post(JsonObject post, String lang) {
        JsonObject o = shown(post);
        o.add("user", brief(str(post, "userUid")));
        // The kind is told by conflictId: copy makes every event have one and never gives one to
        // news.
        String entity = post.has("conflictId") ? "event" : "news";
        o.addProperty("commentsCount", comments.values().stream().filter(c -> on(c, post.get("id"), entity)).count());
        // shown(null) gives null when the conflict is gone.
        if (post.has("conflictId")) o.add("conflict", shown(conflicts.get(longOf(post, "conflictId"))));
        if (post.has("localityId")) o.add("locality", data.locality(longOf(post, "localityId"), lang));
        return o;
    }

    private void list(Req req, Map<Long, JsonObject> map, boolean isEvent) throws IOException {
        Boolean published = req.bool("filters.published");
        // No published filter means published posts only. Asking for unpublished ones needs a
        // moderator: 401 without a token, 403 for anyone else.
        if (published == null) published = true;
        if (!published) admin(req);
        JsonArray favourites = Boolean.TRUE.equals(req.bool("filters.favourites"))
                ? signedIn(req).getAsJsonArray(isEvent ? "favouriteEvents" : "favouriteNews") : null;
        // A conflictIds value that names no number (e.g. "null") matches no event.
        List<Long> conflictIds = req.q("filters.conflictIds") == null ? null : req.ids("filters.conflictIds");
        // An empty list means that filter is off.
        List<Long> types = req.ids("filters.eventTypeIds"), statuses = req.ids("filters.eventStatusIds");
        List<Long> industries = req.ids("filters.industryIds");
        Set<String> tags = new HashSet<>();
        if (req.q("filters.tags") != null) for (String t : req.q("filters.tags").split(",")) tags.add(t.trim().toLowerCase());
        String text = req.q("filters.fulltext");
        Long from = req.num("filters.dateFrom"), to = req.num("filters.dateTo");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : map.values()) {
            JsonObject c = conflicts.get(longOf(p, "conflictId"));
            // A date of 0 or less falls back to createdAt, and the dateFrom and dateTo filters are
            // compared with that value.
            long date = p.get("date").getAsLong() > 0 ? p.get("date").getAsLong() : p.get("createdAt").getAsLong();
            // All filters must hold. News have no conflict, so any industry filter drops them. The
            // distance is taken from the conflict when it has a latitude, and from the post
            // otherwise.
            if (p.get("published").getAsBoolean() == published
                    && (favourites == null || favourites.contains(p.get("id")))
                    && (conflictIds == null || conflictIds.contains(longOf(p, "conflictId")))
                    && (types.isEmpty() || types.contains(longOf(p, "eventTypeId")))
                    && (statuses.isEmpty() || statuses.contains(longOf(p, "eventStatusId")))
                    && (industries.isEmpty() || c != null && industries.contains(longOf(c, "industryId")))
                    && (tags.isEmpty() || hasTag(p, tags))
                    && (text == null || hasText(p, text))
                    && (from == null || date >= from) && (to == null || date <= to)
                    && near(req, c != null && c.has("latitude") ? c : p))
                found.add(p);
        }
        // Defaults to createdAt, newest first; only sort.order=asc turns the order around.
        sort(found, req.q("sort.field") == null ? "createdAt" : req.q("sort.field"), !"asc".equals(req.q("sort.order")));
        // Posts are shaped with the language "all", so the locality names follow Data.name for
        // that value.
        page(req, found, p -> post(p, "all"), 15);
    }

    /** Whether a point (latitude, longitude keys) is within filters.near.radius km, or no such filter was sent. */
    private static boolean near(Req req, JsonObject at) {
        Double lat = req.dbl("filters.near.lat"), lng = req.dbl("filters.near.lng"), radius = req.dbl("filters.near.radius");
        // The filter needs all three values; if any is missing every point passes.
        if (lat == null || lng == null || radius == null) return true;
        // Once the filter is on, a point without both coordinates fails it.
        return at.has("latitude") && at.has("longitude")
                && Data.km(lat, lng, at.get("latitude").getAsDouble(), at.get("longitude").getAsDouble()) <= radius;
    }

    private static boolean hasTag(JsonObject post, Set<String> tags) {
        // True when any tag matches, ignoring case.
        for (JsonElement t : post.getAsJsonArray("tags")) if (tags.contains(t.getAsString().toLowerCase())) return true;
        return false;
    }

    private static boolean hasText(JsonObject item, String text) {
        for (String lang : new String[]{"Ru", "En", "Es", "De"})
            for (String key : new String[]{"title" + lang, "content" + lang})
                if (has(item, key) && item.get(key).getAsString().toLowerCase().contains(text.toLowerCase())) return true;
        return false;
    }

    /** Sorts by a numeric key (missing counts as 0), then by id; largest first when desc. */
    private static void sort(List<JsonObject> list, String key, boolean desc) {
        // Strings, objects and missing keys all count as 0.
        Comparator<JsonObject> by = Comparator.comparingDouble(o -> o.has(key) && o.get(key).isJsonPrimitive()
                && o.get(key).getAsJsonPrimitive().isNumber() ? o.get(key).getAsDouble() : 0);
        by = by.thenComparingLong(o -> o.get("id").getAsLong());
        list.sort(desc ? by.reversed() : by);
    }

    // ---- comments

    /** Whether a comment is on the post with this id and entity ("event" or "news"). */
    private static boolean on(JsonObject c, JsonElement postId, String entity) {
        // JsonElement equality compares numeric values, so an ownerId read from the seed matches
        // the id of the stored post. The entity check keeps an event and a news item with the same
        // id apart.
        return c.get("ownerId").equals(postId) && str(c, "ownerEntity").equals(entity);
    }

    /**
     * The segments are [lang, events or news, postId, comment, commentId, claim]; the last two are
     * optional.
     */
    private void comments(Req req, String[] s, JsonElement postId, String entity) throws IOException {
        String m = req.method;
        if (s.length == 4 && m.equals("GET")) {
            List<JsonObject> found = comments.values().stream().filter(c -> on(c, postId, entity)).collect(Collectors.toList());
            sort(found, "createdAt", true);
            page(req, found, this::comment, 15);
        } else if (s.length == 4 && m.equals("POST")) {
            JsonObject c = new JsonObject();
            c.addProperty("id", nextId++);
            c.addProperty("createdAt", now());
            c.add("ownerId", postId);
            c.addProperty("ownerEntity", entity);
            // Without a token the 401 comes before anything is stored. setComment may still answer
            // 422, and the comment is only put into the map after it.
            c.addProperty("userUid", signedIn(req).get("uuid").getAsString());
            c.add("claims", new JsonArray());
            setComment(c, req.json());
            comments.put(c.get("id").getAsLong(), c);
            one(req, 201, comment(c));
        } else {
            JsonObject c = s.length > 4 ? comments.get(number(s[4])) : null;
            // A comment on another post gives 404 too, so a path cannot reach a comment through
            // the wrong post.
            if (c == null || !on(c, postId, entity)) throw new Req.Fail(404, "No such comment");
            if (s.length == 5 && m.equals("PUT")) {
                ownerOrAdmin(req, c);
                setComment(c, req.json());
                one(req, 200, comment(c));
            } else if (s.length == 5 && m.equals("DELETE")) {
                ownerOrAdmin(req, c);
                comments.remove(c.get("id").getAsLong());
                ok(req);
            } else if (s.length == 6 && s[5].equals("claim") && m.equals("POST")) {
                // Any signed-in user may claim, and may do so again: each call adds one.
                signedIn(req);
                claim(c, req.json());
                ok(req);
            } else throw new Req.Fail(404, "Not found");
        }
    }

    /**
     * Each claim type has one entry with a count. Two claims of type 3 and one of type 5 give [{3,
     * 2}, {5, 1}].
     */
    private void claim(JsonObject c, JsonObject body) {
        JsonElement type = body.get("claimTypeId");
        if (type == null || type.isJsonNull()) throw new Req.Fail(422, "claimTypeId is missing");
        for (JsonElement e : c.getAsJsonArray("claims")) {
            JsonObject claim = e.getAsJsonObject();
            if (claim.get("claimTypeId").equals(type)) {
                claim.addProperty("claimsCount", claim.get("claimsCount").getAsInt() + 1);
                return;
            }
        }
        JsonObject claim = new JsonObject();
        claim.add("claimTypeId", type);
        claim.addProperty("claimsCount", 1);
        c.getAsJsonArray("claims").add(claim);
    }

    private static void setComment(JsonObject c, JsonObject body) {
        // On PUT the body replaces the comment: missing content becomes "" and missing photoUrls
        // empties photos.
        String content = has(body, "content") ? body.get("content").getAsString() : "";
        JsonArray photos = new JsonArray();
        if (has(body, "photoUrls")) for (JsonElement e : body.getAsJsonArray("photoUrls")) if (!e.isJsonNull()) photos.add(e);
        // The check runs before anything is set, so a rejected comment stays as it was. Null photo
        // URLs do not count toward photos.
        if (content.trim().isEmpty() && photos.size() == 0) throw new Req.Fail(422, "The comment is empty");
        c.addProperty("content", content);
        c.add("photos", photos);
    }

    private JsonObject comment(JsonObject c) {
        JsonObject o = new JsonObject(), owner = new JsonObject();
        owner.add("id", c.get("ownerId"));
        owner.add("entity", c.get("ownerEntity"));
        for (String key : new String[]{"id", "content", "createdAt", "photos", "claims"}) o.add(key, c.get(key));
        o.add("owner", owner);
        o.add("user", brief(str(c, "userUid")));
        return o;
    }

    private static int claims(JsonObject c) {
        int n = 0;
        // Sum of the counts over all claim types.
        for (JsonElement e : c.getAsJsonArray("claims")) n += e.getAsJsonObject().get("claimsCount").getAsInt();
        return n;
    }

    /** Comments with claims, most claimed first, for moderators. */
    private void claimed(Req req) throws IOException {
        admin(req);
        List<JsonObject> found = comments.values().stream().filter(c -> claims(c) > 0).collect(Collectors.toList());
        // The second sort is stable, so comments with the same number of claims stay newest first.
        // Counts 1, 3, 1 end up as the 3 first, then the two 1s by createdAt.
        sort(found, "createdAt", true);
        found.sort(Comparator.comparingInt(c -> -claims(c)));
        page(req, found, this::comment, 15);
    }

    private void dashboard(Req req) throws IOException {
        admin(req);
        JsonObject o = new JsonObject();
        // Counts comments with at least one claim, not the claims themselves.
        o.addProperty("complaintCommentsCount", comments.values().stream().filter(c -> claims(c) > 0).count());
        o.addProperty("nonpublishedNewsCount", news.values().stream().filter(p -> !p.get("published").getAsBoolean()).count());
        o.addProperty("nonpublishedEventsCount", events.values().stream().filter(p -> !p.get("published").getAsBoolean()).count());
        one(req, 200, o);
    }

    // ---- conflicts

    private void conflicts(Req req, String[] s) throws IOException {
        String m = req.method;
        if (s.length == 2 && m.equals("GET")) {
            List<JsonObject> found = new ArrayList<>();
            // The list modes exclude each other: ancestorsOf comes first, then childrenOf, then
            // the other filters.
            Long ancestorsOf = req.num("filters.ancestorsOf"), childrenOf = req.num("filters.childrenOf");
            if (ancestorsOf != null) {
                // Nearest first: parent, grandparent, ...
                JsonObject c = conflicts.get(ancestorsOf);
                while (c != null && (c = conflicts.get(longOf(c, "parentId"))) != null && !found.contains(c)) found.add(c);
            } else if (childrenOf != null) {
                // Children come in map order, unsorted.
                for (JsonObject c : conflicts.values()) if (childrenOf.equals(longOf(c, "parentId"))) found.add(c);
            } else {
                List<Long> results = req.ids("filters.conflictResultIds"), reasons = req.ids("filters.conflictReasonIds");
                for (JsonObject c : conflicts.values())
                    if ((results.isEmpty() || results.contains(longOf(c, "conflictResultId")))
                            && (reasons.isEmpty() || reasons.contains(longOf(c, "conflictReasonId")))
                            && overlaps(c, req.num("filters.dateFrom"), req.num("filters.dateTo")) && near(req, c))
                        found.add(c);
                sort(found, "dateFrom", true);
            }
            // The default of 1000 per page usually fits every conflict in one page. shown hides
            // userUid.
            page(req, found, MainApi::shown, 1000);
        } else if (s.length == 2 && m.equals("POST")) {
            JsonObject c = new JsonObject();
            c.addProperty("id", nextId++);
            // The start defaults to now; the body's dateFrom replaces it in setConflict.
            c.addProperty("dateFrom", now());
            c.addProperty("userUid", signedIn(req).get("uuid").getAsString());
            setConflict(c, req.json());
            conflicts.put(c.get("id").getAsLong(), c);
            one(req, 201, shown(c));
        } else {
            // Only /conflicts/{id} is handled here; a longer path gives 404.
            JsonObject c = s.length == 3 ? conflicts.get(number(s[2])) : null;
            if (c == null) throw new Req.Fail(404, "No such conflict");
            // Rights are checked before the method, so a caller without rights gets 403 even for
            // an unknown method.
            ownerOrAdmin(req, c);
            if (m.equals("PUT")) {
                setConflict(c, req.json());
                one(req, 200, shown(c));
            } else if (m.equals("DELETE")) {
                // Its events go with it; its children lose their parent.
                conflicts.remove(c.get("id").getAsLong());
                for (JsonObject other : conflicts.values()) if (c.get("id").equals(other.get("parentId"))) other.remove("parentId");
                // The loop runs over a copy because removePost removes entries from events.
                // removePost also takes the events' comments and favourites with them.
                for (JsonObject e : new ArrayList<>(events.values())) if (c.get("id").equals(e.get("conflictId"))) removePost(e, "event");
                ok(req);
            } else throw new Req.Fail(405, "Method not allowed");
        }
    }

    private void setConflict(JsonObject c, JsonObject body) {
        // Only the listed keys are taken; userUid and id cannot be changed through the body.
        for (String key : CONFLICT_KEYS) if (has(body, key)) c.add(key, body.get(key));
        if (has(body, "parentEventId")) {
            // The parent conflict is the conflict of the event this one branches from.
            JsonObject parentEvent = events.get(body.get("parentEventId").getAsLong());
            if (parentEvent == null) throw new Req.Fail(422, "No such parent event");
            // The id is set before setConflict on POST, so this check can compare against it. An
            // event of this same conflict never makes the conflict its own parent.
            if (!parentEvent.get("conflictId").equals(c.get("id"))) c.add("parentId", parentEvent.get("conflictId"));
        }
    }

    /** Whether a conflict runs at some time in [from, to]; one without an end runs on. */
    static boolean overlaps(JsonObject c, Long from, Long to) {
        long start = c.get("dateFrom").getAsLong();
        // A dateTo of 0 or less, or none at all, means open-ended. Start 100 and end 200 overlap
        // [150, 300], but not [250, 300], where 200 < 250.
        long end = c.has("dateTo") && c.get("dateTo").getAsLong() > 0 ? c.get("dateTo").getAsLong() : Long.MAX_VALUE;
        // A missing bound does not limit that side.
        return (to == null || start <= to) && (from == null || end >= from);
    }

    /** A stored post or conflict without the keys kept for the server only. */
    private static JsonObject shown(JsonObject c) {
        if (c == null) return null;
        JsonObject o = new JsonObject();
        // The values are the stored elements themselves, not copies, so changing a nested value of
        // the result changes the stored item.
        for (Map.Entry<String, JsonElement> e : c.entrySet()) if (!HIDDEN.contains(e.getKey())) o.add(e.getKey(), e.getValue());
        return o;
    }

    // ---- other lists

    /** The seed's client versions newer than currentVersion. */
    private void versions(Req req) throws IOException {
        String current = req.q("currentVersion");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement v : data.seed.getAsJsonArray("versions"))
            if (current == null || version(str(v.getAsJsonObject(), "version")) > version(current)) found.add(v.getAsJsonObject());
        page(req, found, v -> v, 15);
    }

    /** "3.2.6" as 3002006, so that versions of up to three parts compare as numbers. */
    private static long version(String v) {
        long n = 0;
        // "3.2.6" becomes "3.2.6.0.0". n goes 3, 3002, 3002006 and then stops at 1,000,000 or
        // more, so the padding parts are ignored. "3.2" gives 3002000 and "3" gives 3000000.
        for (String part : (v + ".0.0").split("\\.")) if (n < 1_000_000) n = n * 1000 + Integer.parseInt(part);
        return n;
    }

    /** Countries, regions or localities, searched by name in the asked language and by parent id. */
    private void places(Req req, Map<Long, JsonObject> map, String parentKey, String lang) throws IOException {
        // Substring match ignoring case; an empty or missing name matches everything.
        String name = req.q("name") == null ? "" : req.q("name").trim().toLowerCase();
        // Countries have no parent key. Regions filter by countryId and localities by regionId,
        // read from the query.
        Long parent = parentKey == null ? null : req.num(parentKey);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : map.values())
            if (Data.name(p.get("name"), lang).toLowerCase().contains(name) && (parent == null || parent.equals(longOf(p, parentKey))))
                found.add(p);
        // Up to 100 per page, each in the address shape with region and country names.
        page(req, found, p -> data.address(p, lang), 100);
    }

    // ---- replies and small helpers

    private void one(Req req, int code, JsonElement item) throws IOException {
        JsonObject o = new JsonObject();
        o.add("data", item);
        // Every single-item reply is {"data": item}.
        req.json(code, o);
    }

    private void ok(Req req) throws IOException {
        // Success without a body is an empty JSON object with 200.
        req.json(200, new JsonObject());
    }

    /** One page (perPage, or the default, and page from the query) of items in the given shape, with the meta the app reads. */
    private void page(Req req, List<JsonObject> items, Function<JsonObject, JsonObject> shape, int defaultPerPage) throws IOException {
        // The query may set perPage and page; they default to the given size and 1.
        int perPage = req.integer("perPage", defaultPerPage), page = req.integer("page", 1), total = items.size();
        // The long cast keeps a large page number from overflowing. With total 40 and perPage 15,
        // page 3 gives items 30 to 40, and page 5 gives min(40, 60) = 40, an empty list that still
        // reports currentPage 5.
        int from = (int) Math.min(total, (long) (page - 1) * perPage), to = Math.min(total, from + perPage);
        JsonArray list = new JsonArray();
        for (JsonObject e : items.subList(from, to)) list.add(shape.apply(e));
        JsonObject meta = new JsonObject();
        meta.addProperty("currentPage", page);
        // Rounds up: 40 items at 15 a page give 3. An empty list still reports lastPage 1.
        meta.addProperty("lastPage", Math.max(1, (total + perPage - 1) / perPage));
        meta.addProperty("perPage", perPage);
        meta.addProperty("total", total);
        JsonObject o = new JsonObject();
        o.add("data", list);
        o.add("meta", meta);
        req.json(200, o);
    }

    static long now() {
        // Seconds, the unit every stored date and date filter uses.
        return System.currentTimeMillis() / 1000;
    }

    private static boolean has(JsonObject o, String key) {
        // An absent key and a JSON null both count as missing.
        return o.has(key) && !o.get(key).isJsonNull();
    }

    private static String str(JsonObject o, String key) {
        return has(o, key) ? o.get(key).getAsString() : null;
    }

    static Long longOf(JsonObject o, String key) {
        // Gives null for a null object or a missing key. A map lookup, containsKey or contains
        // with that null then finds nothing, which the filters use as "no match".
        return o != null && has(o, key) ? o.get(key).getAsLong() : null;
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            // A non-numeric id in the path answers 404 rather than failing with a number format
            // error.
            throw new Req.Fail(404, "Not found: " + s);
        }
    }
}
