// Stand-in for the app's server: the endpoints and their in-memory state.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

class Api {
    static class Fail extends RuntimeException {
        final int code;
        final JsonObject body;

        Fail(int code, String message) {
            super(message);
            this.code = code;
            body = obj("error_message", message);
        }
    }

    private static final List<String> BY_DESTINATION = Arrays.asList("spots", "foods", "hotels", "hospitals", "shops", "events", "asks", "blogs");
    private static final List<String> VIEWABLE = Arrays.asList("spots", "foods", "hotels", "hospitals", "shops", "events", "asks", "blogs", "moments");
    private final ApiServer server;
    private final Map<String, Map<Integer, JsonObject>> db = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Set<String> likes = new LinkedHashSet<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    private int nextId = 1000;
    private Integer uid;

    Api(ApiServer server, JsonObject seed) {
        this.server = server;
        for (Map.Entry<String, JsonElement> e : seed.entrySet())
            for (JsonElement x : e.getValue().getAsJsonArray()) put(e.getKey(), urls(x.getAsJsonObject()));
    }

    synchronized JsonObject handle(String path, JsonObject p, byte[] file) {
        List<Integer> ids = new ArrayList<>();
        StringBuilder r = new StringBuilder();
        for (String seg : path.split("/")) {
            boolean isNum = seg.matches("\\d+");
            if (isNum) ids.add(Integer.valueOf(seg));
            r.append(r.length() == 0 ? "" : "/").append(isNum ? "#" : seg);
        }
        String route = r.toString(), head = route.split("/")[0];
        int id = ids.isEmpty() ? 0 : ids.get(0);
        uid = sessions.get(str(p, "session_key"));
        switch (route) {
            case "data/sync":
                return obj("banners", outs(list("banners", x -> true)), "newses", outs(list("newses", x -> true)),
                        "blogs", outs(list("blogs", x -> true)), "destinations", outs(list("destinations", x -> true)),
                        "asks", outs(list("asks", x -> true)), "tips", outs(list("tips", x -> true)));
            case "auth/login": {
                String name = req(p, "username"), mobile = name.startsWith("0") ? "+62" + name.substring(1) : name.startsWith("8") ? "+62" + name : name;
                JsonObject u = first("users", x -> name.equalsIgnoreCase(str(x, "email")) || name.equals(str(x, "username")) || mobile.equals(str(x, "mobileNumber")));
                if (u == null || !req(p, "password").equals(str(u, "_password"))) throw new Fail(400, "Email / nomor HP atau password salah");
                return bootstrap(u, p);
            }
            case "auth/validate-mobile-number": {
                String mobile = req(p, "mobile_number");
                if (!("phone:" + mobile).equals(str(p, "firebase_token"))) throw new Fail(400, "Verifikasi nomor ponsel gagal");
                JsonObject u = first("users", x -> mobile.equals(str(x, "mobileNumber")));
                if (u != null) return bootstrap(u, p);
                Fail f = new Fail(400, "Nomor ponsel belum terdaftar");
                f.body.addProperty("error_code", "registration_required");
                throw f;
            }
            case "auth/register": {
                String mobile = req(p, "mobile_number"), email = req(p, "email"), name = email.split("@")[0];
                if (first("users", x -> mobile.equals(str(x, "mobileNumber")) || email.equalsIgnoreCase(str(x, "email"))) != null)
                    throw new Fail(400, "Email atau nomor ponsel sudah terdaftar");
                int nid = nextId++;
                return bootstrap(put("users", obj("id", nid, "name", req(p, "name"), "email", email, "mobileNumber", mobile,
                        "username", first("users", x -> name.equals(str(x, "username"))) == null ? name : name + nid,
                        "gender", p.get("gender"), "birthday", p.get("birthday"), "photoURL", null)), p);
            }
            case "auth/notification-update":
                get("users", me()).addProperty("_push", req(p, "push_notification_key"));
                return new JsonObject();
            case "auth/change-password": {
                JsonObject u = get("users", me());
                if (!Objects.toString(str(u, "_password"), "").equals(str(p, "old_password"))) throw new Fail(400, "Password lama salah");
                if (!req(p, "new_password1").equals(str(p, "new_password2"))) throw new Fail(400, "Konfirmasi password baru tidak sama");
                u.addProperty("_password", str(p, "new_password1"));
                return new JsonObject();
            }
            case "auth/edit-profile": {
                JsonObject u = get("users", me());
                u.addProperty("name", req(p, "name"));
                for (String k : new String[]{"birthday", "gender"}) if (p.has(k)) u.add(k, p.get(k));
                return user(uid);
            }
            case "auth/edit-photo":
                get("users", me()).addProperty("photoURL", upload(file));
                return user(uid);
            case "users/#/details":
                return obj("user", user(id), "moments", outs(list("moments", x -> num(x, "_uid") == id)),
                        "asks", outs(list("asks", x -> num(x, "_uid") == id)), "blogs", outs(list("blogs", x -> num(x, "_uid") == id)));
            case "users/search": {
                String k = req(p, "username").toLowerCase();
                return obj("users", users(x -> (str(x, "username") + " " + str(x, "name")).toLowerCase().contains(k)));
            }
            case "followers/add": {
                int u = me(), to = num(p, "follower");
                get("users", to);
                if (to == u) throw new Fail(400, "Anda tidak dapat mengikuti diri sendiri");
                JsonObject f = follow(u, to);
                if (f == null) {
                    f = put("follows", obj("id", nextId++, "created", now(), "_from", u, "_to", to));
                    log(u, 1, to);
                    log(to, 2, u);
                    notify(to, 3, "Pengikut baru", "mulai mengikuti Anda", null, 0);
                }
                return obj("follower", outFollow(f), "totalFollowers", followers(to));
            }
            case "followers/remove": {
                int u = me(), to = num(p, "id");
                JsonObject f = follow(u, to);
                if (f != null) {
                    table("follows").remove(id(f));
                    log(u, 3, to);
                }
                return obj("followers", following(u), "totalFollowers", followers(to));
            }
            case "followers/logs": {
                int u = me();
                return obj("follower_logs", outs(list("logs", x -> num(x, "_owner") == u)));
            }
            case "destinations":
            case "newses":
            case "asks":
            case "blogs":
                return obj(head, outs(list(head, x -> true)));
            case "destinations/#": {
                JsonObject o = obj("destination", out(view("destinations", id)));
                for (String k : BY_DESTINATION) o.add(k, outs(list(k, x -> num(x, "destinationID") == id)));
                return o;
            }
            case "newses/#":
                return out(view("newses", id));
            case "asks/add": {
                int u = me(), d = num(p, "destination");
                return out(put("asks", obj("id", nextId++, "question", req(p, "question"), "destinationID", d == 0 ? null : d,
                        "destinationName", d == 0 ? "" : str(get("destinations", d), "name"), "totalViewers", 0, "totalComments", 0,
                        "totalLiked", 0, "isActive", true, "created", now(), "_uid", u, "reviews", new JsonArray())));
            }
            case "asks/#/remove":
            case "blogs/#/remove":
            case "moments/#/remove":
                own(head, id).addProperty("isActive", false);
                return new JsonObject();
            case "blogs/add":
                return out(put("blogs", editBlog(obj("id", nextId++, "totalViewers", 0, "totalReviews", 0, "isActive", true, "created", now(),
                        "originalCreated", null, "createdBy", null, "originalLink", null, "_uid", me(), "reviews", new JsonArray()), p, file)));
            case "blogs/#/edit":
                return out(editBlog(own("blogs", id), p, file));
            case "moments/latest": {
                Integer u = uid;
                return obj("moments", outs(list("moments", x -> true)), "users", users(x -> u == null || id(x) != u && follow(u, id(x)) == null));
            }
            case "moments/add": {
                int u = me();
                JsonArray photos = new JsonArray();
                if (file != null) photos.add(photo(upload(file)));
                return out(put("moments", obj("id", nextId++, "content", req(p, "content"), "destination", file != null ? "" : req(p, "destination"),
                        "departureTime", file != null ? null : req(p, "departure_time"), "totalLiked", 0, "totalViewers", 0, "totalComments", 0,
                        "created", now(), "isActive", true, "_uid", u, "photos", photos, "reviews", new JsonArray())));
            }
            case "likes/ask":
            case "likes/moment":
            case "likes/#/remove-ask":
            case "likes/#/remove-moment": {
                int u = me();
                String kind = route.endsWith("ask") ? "ask" : "moment";
                JsonObject x = get(kind + "s", ids.isEmpty() ? num(p, kind) : id);
                String key = kind + "/" + id(x) + "/";
                if (route.startsWith("likes/#")) likes.remove(key + u);
                else if (likes.add(key + u)) notify(num(x, "_uid"), 2, "Suka baru", "menyukai " + label(kind) + " Anda", kind, id(x));
                int total = (int) likes.stream().filter(l -> l.startsWith(key)).count();
                x.addProperty("totalLiked", total);
                return obj("totalLiked", total);
            }
            case "reviews/ask":
            case "reviews/blog":
            case "reviews/moment":
            case "reviews/spot":
            case "reviews/food":
            case "reviews/destination": {
                int u = me();
                String type = route.substring(8);
                JsonObject x = get(type + "s", num(p, type)), rv = obj("id", nextId++, "_uid", u, "review", req(p, "review"), "created", now());
                if (!x.has("reviews")) x.add("reviews", new JsonArray());
                JsonArray reviews = x.getAsJsonArray("reviews");
                reviews.add(rv);
                if (x.has("rating")) {
                    rv.addProperty("rating", num(p, "rating"));
                    int sum = 0;
                    for (JsonElement e : reviews) sum += num(e.getAsJsonObject(), "rating");
                    x.addProperty("rating", Math.round((float) sum / reviews.size()));
                } else {
                    x.addProperty(type.equals("blog") ? "totalReviews" : "totalComments", reviews.size());
                    notify(num(x, "_uid"), 1, "Komentar baru", "mengomentari " + label(type) + " Anda", type, id(x));
                }
                return out(x);
            }
            case "photos/destination":
            case "photos/event":
            case "photos/food":
            case "photos/hospital":
            case "photos/hotel":
            case "photos/shop":
            case "photos/spot": {
                me();
                String type = route.substring(7);
                JsonObject x = get(type + "s", num(p, type)), photo = photo(upload(file));
                if (!x.has("photos")) x.add("photos", new JsonArray());
                x.getAsJsonArray("photos").add(photo);
                return photo;
            }
            case "favorites/add-news": {
                int u = me(), n = num(p, "news");
                get("newses", n);
                JsonObject f = first("favorites", x -> num(x, "_owner") == u && num(x, "_news") == n);
                return outFavorite(f != null ? f : put("favorites", obj("id", nextId++, "created", now(), "_owner", u, "_news", n)));
            }
            case "favorites/remove-news": {
                int u = me();
                JsonObject f = table("favorites").get(num(p, "id"));
                if (f != null && num(f, "_owner") == u) table("favorites").remove(id(f));
                return new JsonObject();
            }
            case "discussions": {
                int u = me();
                return obj("discussions", map(list("discussions", x -> num(x, "_u1") == u || num(x, "_u2") == u), x -> outDiscussion(x, u)));
            }
            case "discussions/add": {
                int u = me(), other = num(p, "user2") == u ? num(p, "user1") : num(p, "user2");
                get("users", other);
                JsonObject d = first("discussions", x -> num(x, "_u1") == u && num(x, "_u2") == other || num(x, "_u1") == other && num(x, "_u2") == u);
                return chat(d != null ? d : put("discussions", obj("id", nextId++, "_u1", u, "_u2", other, "chats", new JsonArray())), req(p, "last_message"));
            }
            case "discussions/add/#":
                return chat(discussion(id), req(p, "value"));
            case "discussions/details/#":
                return outDiscussion(discussion(id), uid);
            case "notifications": {
                int u = me();
                return obj("notifications", map(list("notifications", x -> num(x, "_owner") == u), x -> {
                    JsonObject o = out(x), item = x.has("_kind") ? table(str(x, "_kind") + "s").get(num(x, "_ref")) : null;
                    if (item != null) o.add(str(x, "_kind"), out(item));
                    return o;
                }));
            }
            default:
                if (BY_DESTINATION.contains(head) && route.equals(head + "/#")) return obj(head, outs(list(head, x -> num(x, "destinationID") == id)));
                if (VIEWABLE.contains(head) && route.equals(head + "/#/details")) return out(view(head, id));
                throw new Fail(404, "Alamat tidak dikenal: " + path);
        }
    }

    private JsonObject bootstrap(JsonObject u, JsonObject p) {
        int id = id(u);
        if (str(p, "push_notification_key") != null) u.addProperty("_push", str(p, "push_notification_key"));
        String key = UUID.randomUUID().toString();
        sessions.put(key, id);
        return obj("session_key", key, "user", user(id), "followers", following(id),
                "news_favorites", map(list("favorites", x -> num(x, "_owner") == id), this::outFavorite),
                "likes", obj("asks", liked("ask", id), "moments", liked("moment", id), "blogs", liked("blog", id)));
    }

    private JsonArray liked(String kind, int u) {
        JsonArray a = new JsonArray();
        for (String l : likes) {
            String[] t = l.split("/");
            if (t[0].equals(kind) && t[2].equals(String.valueOf(u))) a.add(Integer.valueOf(t[1]));
        }
        return a;
    }

    private JsonObject editBlog(JsonObject b, JsonObject p, byte[] file) {
        int d = num(p, "destination");
        b.addProperty("title", req(p, "title"));
        b.addProperty("content", req(p, "content"));
        b.addProperty("destinationID", d);
        b.addProperty("destinationName", str(get("destinations", d), "name"));
        if (file != null || !b.has("photo")) {
            JsonObject photo = photo(upload(file));
            b.add("photo", photo.get("photoURL"));
            b.add("photos", arr(photo));
        }
        return b;
    }

    private JsonObject discussion(int id) {
        JsonObject d = get("discussions", id);
        if (num(d, "_u1") != me() && num(d, "_u2") != me()) throw new Fail(400, "Diskusi tidak ditemukan");
        return d;
    }

    private JsonObject chat(JsonObject d, String text) {
        d.getAsJsonArray("chats").add(obj("id", nextId++, "value", text, "userID", uid, "created", now()));
        d.addProperty("lastMessage", text);
        d.addProperty("lastUpdated", now());
        return outDiscussion(d, uid);
    }

    private JsonObject outDiscussion(JsonObject d, int u) {
        return obj("id", id(d), "user", user(num(d, "_u1") == u ? num(d, "_u2") : num(d, "_u1")), "lastMessage", d.get("lastMessage"),
                "lastUpdated", d.get("lastUpdated"), "chats", d.get("chats"));
    }

    private JsonArray following(int u) { return map(list("follows", x -> num(x, "_from") == u), this::outFollow); }

    private JsonObject follow(int from, int to) { return first("follows", x -> num(x, "_from") == from && num(x, "_to") == to); }

    private int followers(int u) { return list("follows", x -> num(x, "_to") == u).size(); }

    private JsonObject outFollow(JsonObject f) {
        return obj("id", id(f), "created", f.get("created"), "isFollback", follow(num(f, "_to"), num(f, "_from")) != null, "user", user(num(f, "_to")));
    }

    private JsonObject outFavorite(JsonObject f) {
        return obj("id", id(f), "news", out(get("newses", num(f, "_news"))), "created", f.get("created"));
    }

    private void log(int owner, int type, int other) {
        put("logs", obj("id", nextId++, "created", now(), "type", type, "_owner", owner, "_uid", other));
    }

    private void notify(int owner, int type, String title, String text, String kind, int ref) {
        if (owner == uid) return;
        JsonObject n = put("notifications", obj("id", nextId++, "type", type, "title", title, "created", now(), "_owner", owner,
                "body", str(get("users", uid), "name") + " " + text));
        if (kind != null) {
            n.addProperty("_kind", kind);
            n.addProperty("_ref", ref);
        }
    }

    private static String label(String kind) { return kind.equals("ask") ? "pertanyaan" : kind.equals("moment") ? "momen" : "blog"; }

    private int me() {
        if (uid == null) throw new Fail(403, "Sesi Anda telah habis, silahkan login ulang.");
        return uid;
    }

    private JsonObject user(int id) {
        JsonObject u = get("users", id), o = obj("totalFollowers", followers(id));
        for (String k : new String[]{"id", "name", "email", "username", "mobileNumber", "gender", "photoURL", "birthday"})
            o.add(k, u.has(k) ? u.get(k) : JsonNull.INSTANCE);
        return o;
    }

    private JsonArray users(Predicate<JsonObject> f) { return map(list("users", f), x -> user(id(x))); }

    private JsonObject out(JsonObject x) {
        JsonObject o = x.deepCopy();
        for (String k : x.keySet()) if (k.startsWith("_")) o.remove(k);
        if (x.has("_uid")) o.add("user", user(num(x, "_uid")));
        if (x.has("reviews")) o.add("reviews", map(x.getAsJsonArray("reviews"), e -> out(e.getAsJsonObject())));
        return o;
    }

    private JsonArray outs(List<JsonObject> xs) { return map(xs, this::out); }

    private static <T> JsonArray map(Iterable<T> xs, Function<T, JsonElement> f) {
        JsonArray a = new JsonArray();
        for (T x : xs) a.add(f.apply(x));
        return a;
    }

    private JsonObject view(String kind, int id) {
        JsonObject x = get(kind, id);
        x.addProperty("totalViewers", num(x, "totalViewers") + 1);
        return x;
    }

    private JsonObject own(String kind, int id) {
        JsonObject x = get(kind, id);
        if (num(x, "_uid") != me()) throw new Fail(400, "Anda hanya dapat mengubah milik Anda sendiri");
        return x;
    }

    private String upload(byte[] file) {
        if (file == null) throw new Fail(400, "Foto harus diisi");
        String name = "upload-" + nextId++ + ".jpg";
        uploads.put(name, file);
        return server.photoUrl(name);
    }

    private JsonObject photo(String url) { return obj("id", nextId++, "isActive", true, "photoURL", url); }

    private JsonObject urls(JsonObject x) {
        for (String k : new String[]{"photo", "photoURL", "iconURL"})
            if (str(x, k) != null && !str(x, k).startsWith("http")) x.addProperty(k, server.photoUrl(str(x, k)));
        if (x.has("photos")) x.add("photos", map(x.getAsJsonArray("photos"), f -> photo(server.photoUrl(f.getAsString()))));
        return x;
    }

    private List<JsonObject> list(String kind, Predicate<JsonObject> f) {
        return table(kind).values().stream().filter(x -> !x.has("isActive") || x.get("isActive").getAsBoolean()).filter(f).collect(Collectors.toList());
    }

    private JsonObject first(String kind, Predicate<JsonObject> f) {
        List<JsonObject> l = list(kind, f);
        return l.isEmpty() ? null : l.get(0);
    }

    private Map<Integer, JsonObject> table(String kind) { return db.computeIfAbsent(kind, k -> new LinkedHashMap<>()); }

    private JsonObject put(String kind, JsonObject x) {
        table(kind).put(id(x), x);
        return x;
    }

    private JsonObject get(String kind, int id) {
        JsonObject x = table(kind).get(id);
        if (x == null) throw new Fail(400, "Data tidak ditemukan");
        return x;
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static int id(JsonObject x) { return x.get("id").getAsInt(); }

    private static int num(JsonObject x, String k) {
        JsonElement e = x.get(k);
        return e == null || e.isJsonNull() || e.getAsString().isEmpty() ? 0 : e.getAsInt();
    }

    private static String str(JsonObject x, String k) {
        JsonElement e = x.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String req(JsonObject p, String k) {
        String s = str(p, k);
        if (s == null || s.trim().isEmpty()) throw new Fail(400, "Data " + k + " harus diisi");
        return s;
    }

    private static JsonArray arr(JsonElement... xs) {
        JsonArray a = new JsonArray();
        for (JsonElement x : xs) a.add(x);
        return a;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }
}
