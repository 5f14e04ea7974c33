/*
 * Part of the stand-in for the app's backend (see ApiStandIn): the server's state, in memory,
 * seeded from seed.json (beside this file, copied to the class path by the build). Members, tokens,
 * verify codes, products and what each member owns or favours, credit orders, redeem codes,
 * credit history, friends, notifications; tables(name) holds what other areas add.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public final class State {
    // Error codes the server answers with; their messages are in the data file's "errorCodes",
    // which the app loads into its error table (ErrorUtils).
    public static final String E_NOT_REGISTERED = "20000006";
    public static final String E_ALREADY_REGISTERED = "20000014";
    public static final String E_WRONG_PASSWORD = "20000016";
    public static final String E_WRONG_VERIFY_CODE = "20000020";
    public static final String E_PARAMETER = "20000021";
    public static final String E_NO_SUCH_MEMBER = "20000022";
    public static final String E_NOT_ENOUGH_CREDITS = "20000030";
    public static final String E_NO_SUCH_PRODUCT = "20000031";
    public static final String E_ALREADY_OWNED = "20000032";
    public static final String E_WRONG_OLD_PASSWORD = "20000033";
    public static final String E_NO_SUCH_CODE = "20000040";
    public static final String E_CODE_USED = "20000041";
    public static final String E_NO_SUCH_ORDER = "20000050";
    public static final String E_NOT_FOUND = "20000060";
    public static final String E_NOT_ALLOWED = "20000061";
    public static final String E_NO_PERMISSION_MISSION = "20000087";
    public static final String E_NOT_FRIEND = "20000088";
    public static final String E_NO_PERMISSION_FRIEND = "20000089";
    public static final String E_NOT_FRIEND_FAVORITE = "20000090";
    public static final String E_NO_PERMISSION_FAVORITE = "20000091";
    public static final String E_ACCOUNT_GONE = "20000207";

    public static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

    final String base;
    /** The data file as read. */
    public final JsonObject seed;
    /** Members by MemberNo, in the fields of the app's GartetorUser; keys starting "_" are the server's own. */
    public final Map<String, JsonObject> members = new LinkedHashMap<>();
    /** AccessToken -> MemberNo. */
    public final Map<String, String> tokens = new HashMap<>();
    /** Phone number or email -> the last verify code issued. */
    public final Map<String, String> verifyCodes = new HashMap<>();
    /** Products by ProductID, in the fields of the app's ProductV3 (member-independent part). */
    public final Map<String, JsonObject> products = new LinkedHashMap<>();
    /** MemberNo -> ProductID -> date bought. */
    public final Map<String, Map<String, String>> owned = new HashMap<>();
    /** MemberNo -> ProductID -> date favoured. */
    public final Map<String, Map<String, String>> favorites = new HashMap<>();
    /** Credit orders by OrderNo: MemberNo, Kind, Credits, Price, Paid ("0"/"1"), Date, ... */
    public final Map<String, JsonObject> orders = new LinkedHashMap<>();
    /** Redeem codes and gift cards by code: Credits or ProductIDs, UsedBy. */
    public final Map<String, JsonObject> redeemCodes = new LinkedHashMap<>();
    /** MemberNo -> credit history entries (newest last). */
    public final Map<String, List<JsonObject>> history = new HashMap<>();
    /** MemberNo -> other MemberNo -> "1" friends, "2" invited by the first, "3" invited by the other. */
    public final Map<String, Map<String, String>> friends = new HashMap<>();
    /** MemberNo -> notifications (GartetorNotification fields plus Group and IsRead). */
    public final Map<String, List<JsonObject>> notifications = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> tables = new HashMap<>();
    private final Random random = new Random();
    private int serial = 1000;

    private State(String base, JsonObject seed) {
        this.base = base;
        this.seed = seed;
        for (JsonElement e : arr(seed, "members")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            members.put(str(m, "MemberNo"), m);
            for (JsonElement p : arr(m, "_owned")) owned(str(m, "MemberNo")).put(p.getAsString(), now());
            for (JsonElement p : arr(m, "_favorites")) favorites(str(m, "MemberNo")).put(p.getAsString(), now());
            m.remove("_owned");
            m.remove("_favorites");
        }
        for (JsonElement e : arr(seed, "friends")) {
            JsonArray pair = e.getAsJsonArray();
            setFriend(pair.get(0).getAsString(), pair.get(1).getAsString(), "1");
        }
        for (JsonElement e : arr(seed, "products")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            if (!p.has("Files") && seed.has("defaultFiles")) p.add("Files", seed.get("defaultFiles").deepCopy());
            products.put(str(p, "ProductID"), p);
        }
        for (JsonElement e : arr(seed, "redeemCodes")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            redeemCodes.put(str(c, "Code"), c);
        }
        for (JsonElement e : arr(seed, "gifts")) {
            JsonObject g = e.getAsJsonObject();
            gift(str(g, "From"), str(g, "To"), str(g, "RewardType"), str(g, "RewardValue"), str(g, "Title"));
        }
        for (JsonElement e : arr(seed, "notifications")) {
            JsonObject n = e.getAsJsonObject().deepCopy();
            String to = str(n, "_to");
            n.remove("_to");
            for (String no : to.isEmpty() ? members.keySet() : java.util.Collections.singleton(to)) {
                notifications.computeIfAbsent(no, k -> new ArrayList<>()).add(n.deepCopy());
            }
        }
    }

    static State load(String base) {
        try (InputStream in = State.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("server/seed.json is not on the class path");
            return new State(base, JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A table of the area files' own records (e.g. "playlists", "missions"), created on first use. */
    public Map<String, JsonObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    // ---- members ----

    public JsonObject memberByField(String field, String value) {
        if (value == null || value.isEmpty()) return null;
        for (JsonObject m : members.values()) {
            if (value.equalsIgnoreCase(str(m, field))) return m;
        }
        return null;
    }

    /** A new member with the seed's defaults for a new account. */
    public JsonObject newMember() {
        JsonObject m = seed.getAsJsonObject("newMember").deepCopy();
        String no = String.valueOf(100000 + members.size() + serial++);
        m.addProperty("MemberNo", no);
        m.addProperty("InviteCode", "INV" + no);
        m.addProperty("FirstTime", "1");
        members.put(no, m);
        return m;
    }

    /** Signs a member in: a new token, returned with the member's fields. */
    public JsonObject signIn(JsonObject m, String deviceId, String deviceName) {
        String token = "T" + Long.toHexString(random.nextLong()) + Long.toHexString(System.nanoTime());
        tokens.put(token, str(m, "MemberNo"));
        m.addProperty("TokenID", token);
        if (!deviceName.isEmpty()) {
            JsonArray devices = m.has("LoginDevice") ? m.getAsJsonArray("LoginDevice") : new JsonArray();
            JsonObject d = new JsonObject();
            d.addProperty("DeviceName", deviceName);
            d.addProperty("Date", now());
            d.addProperty("TokenID", token);
            devices.add(d);
            m.add("LoginDevice", devices);
        }
        JsonObject view = user(m);
        m.addProperty("FirstTime", "0");
        return view;
    }

    /** The member as the app's GartetorUser reads it (without the server's own "_" fields). */
    public JsonObject user(JsonObject m) {
        JsonObject u = new JsonObject();
        for (Map.Entry<String, JsonElement> e : m.entrySet()) {
            if (!e.getKey().startsWith("_")) u.add(e.getKey(), e.getValue().deepCopy());
        }
        String no = str(m, "MemberNo");
        u.addProperty("FriendCount", friendsOf(no, "1").size());
        u.addProperty("FavoriteCount", favorites(no).size());
        return u;
    }

    /** The member as another member sees it (no token, password or devices), with the friend status. */
    public JsonObject publicUser(JsonObject m, String viewerNo) {
        JsonObject u = user(m);
        u.remove("TokenID");
        u.remove("LoginDevice");
        u.remove("Password");
        u.remove("Credits");
        u.remove("Phone");
        u.remove("Email");
        u.remove("MemberBinding");
        String rel = viewerNo == null ? null : friends(viewerNo).get(str(m, "MemberNo"));
        // as the app's GartetorUser reads it: "" none, "0" the viewer invited, "1" invited the viewer, "2" friends
        String status = rel == null ? "" : "2".equals(rel) ? "0" : "3".equals(rel) ? "1" : "2";
        u.addProperty("FirendStatus", status);
        u.addProperty("Status", status);
        return u;
    }

    /**
     * Whether a password as the app sends it matches the member's. The app DES-encrypts passwords
     * (lib/utility/SecureUtils); the server decrypts them with that class when it is on the class
     * path, as the real backend shares the key.
     */
    public boolean passwordMatches(JsonObject m, String sent) {
        String stored = str(m, "_password");
        return !stored.isEmpty() && (stored.equals(sent) || stored.equals(plainPassword(sent)));
    }

    public static String plainPassword(String sent) {
        try {
            Class<?> c = Class.forName("com.milador.lib.utility.SecureUtils");
            Method key = c.getMethod("getDESKey", String.class, int.class);
            Method dec = c.getMethod("desDecrypt", String.class, String.class);
            return (String) dec.invoke(null, key.invoke(null, null, 0), sent);
        } catch (Throwable t) {
            return sent;
        }
    }

    /** A new verify code for a phone number or email (what the SMS or mail would carry). */
    public String issueVerifyCode(String account) {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        verifyCodes.put(account, code);
        System.out.println("api stand-in: verify code for " + account + ": " + code);
        return code;
    }

    /** Checks a verify code and uses it up. */
    public void checkVerifyCode(String account, String code) throws Call.Fail {
        String issued = verifyCodes.get(account);
        if (issued == null || !issued.equals(code)) throw new Call.Fail(E_WRONG_VERIFY_CODE);
        verifyCodes.remove(account);
    }

    // ---- credits ----

    public int credits(JsonObject m) {
        return m.has("Credits") ? m.get("Credits").getAsInt() : 0;
    }

    /** Adds (or with a negative amount spends) credits and writes the credit history; spending refuses when short. */
    public void addCredits(JsonObject m, int amount, String title, String subTitle) throws Call.Fail {
        int now = credits(m);
        if (now + amount < 0) throw new Call.Fail(E_NOT_ENOUGH_CREDITS).word(String.valueOf(now));
        m.addProperty("Credits", now + amount);
        JsonObject h = new JsonObject();
        h.addProperty("Title", title);
        h.addProperty("SubTitle", subTitle);
        h.addProperty("Credit", amount);
        h.addProperty("Balance", now + amount);
        h.addProperty("TransDate", now());
        history.computeIfAbsent(str(m, "MemberNo"), k -> new ArrayList<>()).add(h);
    }

    /** Marks a credit order paid (the test's own call; see ApiStandIn.markOrderPaid). */
    boolean payOrder(String orderNo) {
        JsonObject o = orders.get(orderNo);
        if (o == null || "1".equals(str(o, "Paid"))) return false;
        JsonObject m = members.get(str(o, "MemberNo"));
        if (m == null) return false;
        o.addProperty("Paid", "1");
        o.addProperty("PaidDate", now());
        try {
            JsonObject to = o.has("ToMemberNo") ? members.get(str(o, "ToMemberNo")) : m;
            if (to != m) {
                // bought for a friend: a gift the friend receives (SocialArea, api/Gift/Receive)
                String credits = o.has("Credits") ? o.get("Credits").getAsString() : "";
                String ids = String.join(",", strings(arr(o, "ProductIDs")));
                gift(str(m, "MemberNo"), str(to, "MemberNo"), credits.isEmpty() ? "2" : "1", credits.isEmpty() ? ids : credits, str(o, "Title"));
                return true;
            }
            if (o.has("Credits") && o.get("Credits").getAsInt() > 0) {
                addCredits(to, o.get("Credits").getAsInt(), str(o, "Title"), orderNo);
            }
            for (JsonElement p : arr(o, "ProductIDs")) own(str(to, "MemberNo"), p.getAsString());
            if (o.has("VipDays")) {
                to.addProperty("IsVIP", "1");
                to.addProperty("VIPExpireDate", date(System.currentTimeMillis() + o.get("VipDays").getAsLong() * 86400000L));
            }
        } catch (Call.Fail impossible) {
            return false;
        }
        return true;
    }

    /**
     * A gift from one member to another (Gift fields: ID, Title, SubTitle, Avatar, GiftDate,
     * RewardType "1" credits / "2" products, RewardValue = credits or "id,id", IsReceived).
     */
    public JsonObject gift(String fromNo, String toNo, String rewardType, String rewardValue, String title) {
        JsonObject from = members.get(fromNo);
        JsonObject g = new JsonObject();
        g.addProperty("ID", newId("G"));
        g.addProperty("Title", title);
        g.addProperty("SubTitle", "From " + str(from, "Name"));
        g.addProperty("Avatar", str(from, "HeadShot"));
        g.addProperty("GiftDate", now());
        g.addProperty("RewardType", rewardType);
        g.addProperty("RewardValue", rewardValue);
        g.addProperty("IsReceived", "0");
        g.addProperty("_from", fromNo);
        g.addProperty("_to", toNo);
        table("gifts").put(str(g, "ID"), g);
        notify(toNo, "Friend", str(from, "Name") + " sent you a gift", title, "gift", str(g, "ID"));
        return g;
    }

    // ---- products ----

    public Map<String, String> owned(String memberNo) {
        return owned.computeIfAbsent(memberNo, k -> new LinkedHashMap<>());
    }

    public Map<String, String> favorites(String memberNo) {
        return favorites.computeIfAbsent(memberNo, k -> new LinkedHashMap<>());
    }

    /** Gives a member a product, and for a package its songs too. */
    public void own(String memberNo, String productId) {
        owned(memberNo).putIfAbsent(productId, now());
        JsonObject p = products.get(productId);
        if (p != null) {
            for (String single : singles(p)) owned(memberNo).putIfAbsent(single, now());
        }
    }

    /**
     * Products waiting for a member to receive them (ProductID -> date): gifts of friends, paid
     * orders for a friend, product codes. The member owns them already; Store/RewardReceive
     * acknowledges them.
     */
    public JsonObject receiving(String memberNo) {
        return table("receiving").computeIfAbsent(memberNo, k -> new JsonObject());
    }

    /** Gives a member a product and puts it among the products waiting to be received. */
    public void give(String memberNo, String productId) {
        own(memberNo, productId);
        receiving(memberNo).addProperty(productId, now());
    }

    public List<String> singles(JsonObject p) {
        List<String> ids = new ArrayList<>();
        for (String s : str(p, "ProductIDs").split(",")) if (!s.trim().isEmpty()) ids.add(s.trim());
        return ids;
    }

    public JsonObject productOrFail(String id) throws Call.Fail {
        JsonObject p = products.get(id);
        if (p == null) throw new Call.Fail(E_NO_SUCH_PRODUCT).word(id);
        return p;
    }

    /**
     * A product as the app's ProductV3 reads it, with what concerns the member (IsOwn, BuyDate,
     * FavoriteDate, IsSubscribe), and for a package its songs (SingleInPackage).
     */
    public JsonObject product(JsonObject p, JsonObject member) {
        JsonObject v = p.deepCopy();
        v.remove("Files");
        String no = member == null ? null : str(member, "MemberNo");
        String bought = no == null ? null : owned(no).get(str(p, "ProductID"));
        String fav = no == null ? null : favorites(no).get(str(p, "ProductID"));
        boolean vip = member != null && "1".equals(str(member, "IsVIP")) && "1".equals(str(p, "IsInSubVIP"));
        v.addProperty("IsOwn", bought != null ? "1" : "0");
        v.addProperty("BuyDate", bought == null ? "" : bought);
        v.addProperty("FavoriteDate", fav == null ? "" : String.valueOf(seconds(fav)));
        v.addProperty("IsSubscribe", vip ? "1" : "0");
        v.addProperty("ExpireDate", vip ? str(member, "VIPExpireDate") : "");
        v.addProperty("ProductIDsNum", String.valueOf(singles(p).size()));
        if ("2".equals(str(p, "ProductType"))) {
            JsonArray songs = new JsonArray();
            for (String id : singles(p)) {
                JsonObject s = products.get(id);
                if (s != null) songs.add(product(s, member));
            }
            v.add("SingleInPackage", songs);
        }
        return v;
    }

    public JsonArray productList(Iterable<String> ids, JsonObject member) {
        JsonArray a = new JsonArray();
        for (String id : ids) {
            JsonObject p = products.get(id);
            if (p != null) a.add(product(p, member));
        }
        return a;
    }

    // ---- friends and notifications ----

    public Map<String, String> friends(String memberNo) {
        return friends.computeIfAbsent(memberNo, k -> new LinkedHashMap<>());
    }

    /** Sets a relation seen from a: "1" friends (both ways), "2" a invited b (b sees "3"), null removes. */
    public void setFriend(String a, String b, String relation) {
        if (relation == null) {
            friends(a).remove(b);
            friends(b).remove(a);
        } else {
            friends(a).put(b, relation);
            friends(b).put(a, "2".equals(relation) ? "3" : "3".equals(relation) ? "2" : relation);
        }
    }

    public List<String> friendsOf(String memberNo, String relation) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> e : friends(memberNo).entrySet()) {
            if (relation.equals(e.getValue())) out.add(e.getKey());
        }
        return out;
    }

    /** Sends a member a notification (group "Friend", "Mission" or "System"). */
    public void notify(String memberNo, String group, String title, String subTitle, String actionType, String actionValue) {
        JsonObject n = new JsonObject();
        n.addProperty("NotiID", newId("N"));
        n.addProperty("Group", group);
        n.addProperty("Title", title);
        n.addProperty("SubTitle", subTitle);
        n.addProperty("ActionType", actionType);
        n.addProperty("ActionKey", actionType);
        n.addProperty("ActionValue", actionValue);
        n.addProperty("NotiDate", now());
        n.addProperty("IsRead", "0");
        notifications.computeIfAbsent(memberNo, k -> new ArrayList<>()).add(n);
    }

    public List<JsonObject> notifications(String memberNo) {
        return notifications.computeIfAbsent(memberNo, k -> new ArrayList<>());
    }

    // ---- helpers ----

    public String newId(String prefix) {
        return prefix + (++serial);
    }

    public String now() {
        return date(System.currentTimeMillis());
    }

    public static String date(long millis) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.ROOT).format(new Date(millis));
    }

    /** A date of DATE_FORMAT as Unix seconds (0 when it doesn't parse). */
    public static long seconds(String date) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.ROOT).parse(date).getTime() / 1000L;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Turns every text "files/..." of a reply into a URL of this server. */
    JsonElement absolute(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) en.setValue(absolute(en.getValue()));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, absolute(a.get(i)));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith(Files.PREFIX)) {
            return new JsonPrimitive(base + e.getAsString());
        }
        return e;
    }

    public static String str(JsonObject o, String key) {
        if (o == null) return "";
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    public static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    public static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : a) out.add(e.getAsString());
        return out;
    }

    /** A copy of a list of the data file, or of any JSON array, as a JsonArray. */
    public JsonArray seedList(String key) {
        return arr(seed, key).deepCopy();
    }
}
