/*
 * Part of the stand-in for the app's backend (see ApiStandIn): the member's library. Owned
 * products, favourites, playlists (kept as the JSON text the app uploads), sharing playlists
 * (links, to friends, received shares), products waiting to be received, and the download
 * endpoints, which hand out a zip URL (Files) only for a product the member may play.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class LibraryArea {
    private LibraryArea() {
    }

    static void register(ApiStandIn.Routes r) {
        // ---- owned products ----
        // List<ProductV3> of the member's products: all, those of ProductIDs, or bought after Date
        // (R.string.api_usr_get_my_products, api_user_purchased_product_list, api_user_products_for_playlist)
        r.post(c -> c.state().productList(ownedIds(c), c.member()), "api/My/Product", "api/My/OwnProduct", "api/Member/MyProductList");
        // PackedMyProductsInfo {PlayListJson, FavoriteProduct, OwnProduct}
        r.post("api/My/Home", c -> {
            String no = c.memberNo();
            JsonObject out = new JsonObject();
            out.addProperty("PlayListJson", playlistJson(c.state(), no));
            out.addProperty("FavoriteProduct", c.state().favorites(no).size());
            out.addProperty("OwnProduct", c.state().owned(no).size());
            return out;
        });

        // ---- favourites ----
        r.post("api/My/FavoriteProduct", c -> c.state().productList(c.state().favorites(c.memberNo()).keySet(), c.member()));
        // FavorResult {MusicScore: the favourites}: ProductID
        r.post("api/Favorite/Add", c -> {
            JsonObject p = c.state().productOrFail(c.need("ProductID"));
            c.state().favorites(c.memberNo()).putIfAbsent(State.str(p, "ProductID"), c.state().now());
            p.addProperty("Favorites", p.has("Favorites") ? p.get("Favorites").getAsInt() + 1 : 1);
            return favorResult(c);
        });
        r.post("api/Favorite/Cancel", c -> {
            String id = c.need("ProductID");
            if (c.state().favorites(c.memberNo()).remove(id) != null) {
                JsonObject p = c.state().products.get(id);
                if (p != null && p.has("Favorites")) p.addProperty("Favorites", Math.max(0, p.get("Favorites").getAsInt() - 1));
            }
            return favorResult(c);
        });

        // ---- playlists: the JSON text {playlist: [...], modify_datetime} ----
        // PlaylistJson {Json} (R.string.api_usr_get_recent_playlist)
        r.post("api/PlayList/Query", c -> {
            JsonObject out = new JsonObject();
            out.addProperty("Json", playlistJson(c.state(), c.memberNo()));
            return out;
        });
        // JosnList (sic): the member's playlists replace the stored ones; data = their modify_datetime
        // (R.string.api_usr_upload_playlist)
        r.post("api/PlayList/Upload", c -> {
            String no = c.memberNo();
            JsonObject lists = JsonParser.parseString(c.need("JosnList")).getAsJsonObject();
            JsonObject rec = new JsonObject();
            rec.addProperty("Json", lists.toString());
            c.state().table("playlists").put(no, rec);
            return State.str(lists, "modify_datetime");
        });
        // SharedPlaylistLink {ID, Title, Link}: JsonContent (the playlist), Title
        r.post("api/PlayList/GetShareLink", c -> {
            JsonObject share = newShare(c, c.need("JsonContent"), c.str("Title"));
            JsonObject out = new JsonObject();
            out.addProperty("ID", State.str(share, "ID"));
            out.addProperty("Title", State.str(share, "Title"));
            out.addProperty("Link", Files.PREFIX + "share/playlist/" + State.str(share, "ID"));
            return out;
        });
        // String: a playlist (JosnContent) shared with members (MemberList "1,2"), who find it in Recommend/Query
        r.post("api/PlayList/Share", c -> {
            JsonObject share = newShare(c, c.need("JosnContent"), c.str("Title"));
            return String.valueOf(shareTo(c, share, CatalogArea.ids(c, "MemberList")));
        });
        // List<PackedSharePlaylist> shared with the member
        r.post("api/Recommend/Query", c -> sharesOf(c.state(), c.memberNo()));
        // SharedPlaylist {modify_datetime, playlist} of a share: ID
        r.post("api/Recommend/GetShareContent", c -> {
            JsonObject share = c.state().table("shares").get(c.need("ID"));
            if (share == null) throw new Call.Fail(State.E_NOT_FOUND);
            return JsonParser.parseString(State.str(share, "Content"));
        });
        // String: a received share passed on to members: ID, MemberList
        r.post("api/Recommend/Share", c -> {
            JsonObject share = c.state().table("shares").get(c.need("ID"));
            if (share == null) throw new Call.Fail(State.E_NOT_FOUND);
            JsonObject copy = newShare(c, State.str(share, "Content"), State.str(share, "Title"));
            return String.valueOf(shareTo(c, copy, CatalogArea.ids(c, "MemberList")));
        });
        // List<PackedSharePlaylist> left after removing one: ID
        r.post("api/Recommend/Remove", c -> {
            String no = c.memberNo();
            JsonObject share = c.state().table("shares").get(c.need("ID"));
            if (share != null) {
                JsonArray kept = new JsonArray();
                for (JsonElement e : State.arr(share, "_to")) if (!no.equals(e.getAsString())) kept.add(e);
                share.add("_to", kept);
            }
            return sharesOf(c.state(), no);
        });

        // ---- products waiting for the member (gifts, paid orders of friends, codes) ----
        // List<ProductV3> (R.string.api_usr_get_receiving_products)
        r.post("api/Store/RewardList", c -> c.state().productList(c.state().receiving(c.memberNo()).keySet(), c.member()));
        // List<ProductV3> received: ProductIDs. Only waiting, free (Credit 0) or, for a VIP, VIP products.
        r.post("api/Store/RewardReceive", c -> {
            JsonObject m = c.member();
            String no = State.str(m, "MemberNo");
            List<String> ids = CatalogArea.ids(c, "ProductIDs");
            if (ids.isEmpty()) ids = CatalogArea.ids(c, "ProductID");
            if (ids.isEmpty()) throw new Call.Fail(State.E_PARAMETER).word("ProductIDs");
            for (String id : ids) {
                JsonObject p = c.state().productOrFail(id);
                boolean waiting = c.state().receiving(no).has(id);
                if (!waiting && !free(p) && !vipFor(m, p) && !c.state().owned(no).containsKey(id)) {
                    throw new Call.Fail(State.E_NOT_ENOUGH_CREDITS).word(String.valueOf(c.state().credits(m)));
                }
            }
            for (String id : ids) {
                c.state().receiving(no).remove(id);
                c.state().own(no, id);
            }
            return c.state().productList(ids, m);
        });

        // ---- downloads ----
        // MusicFiles of ProductID (R.string.api_download_product)
        r.post("api/Store/ItemDownload", c -> musicFiles(c, c.state().productOrFail(c.need("ProductID"))));
        // ProductV3 with MusicFiles: ProductID, or ProductIDs [one] (R.string.api_download_product2)
        r.post("api/v3_5/Store/ItemDownload", c -> {
            List<String> ids = CatalogArea.ids(c, "ProductIDs");
            String id = !c.str("ProductID").isEmpty() ? c.str("ProductID") : ids.isEmpty() ? c.need("ProductID") : ids.get(0);
            return withFiles(c, c.state().productOrFail(id));
        });
        // List<ProductV3> with MusicFiles: ProductIDs; a single ProductID gets that ProductV3
        r.post("api/v3_8/Store/ItemDownload", c -> {
            if (!c.str("ProductID").isEmpty()) return withFiles(c, c.state().productOrFail(c.str("ProductID")));
            JsonArray out = new JsonArray();
            for (String id : CatalogArea.ids(c, "ProductIDs")) out.add(withFiles(c, c.state().productOrFail(id)));
            return out;
        });
    }

    // ---- helpers ----

    /** The member's product ids: those of ProductIDs if sent, else all; bought after Date if sent. */
    static List<String> ownedIds(Call c) throws Call.Fail {
        Map<String, String> owned = c.state().owned(c.memberNo());
        List<String> asked = CatalogArea.ids(c, "ProductIDs");
        long after = State.seconds(c.str("Date"));
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> e : owned.entrySet()) {
            if (!asked.isEmpty() && !asked.contains(e.getKey())) continue;
            if (after > 0 && State.seconds(e.getValue()) <= after) continue;
            out.add(e.getKey());
        }
        return out;
    }

    static JsonObject favorResult(Call c) throws Call.Fail {
        JsonObject out = new JsonObject();
        out.add("MusicScore", c.state().productList(c.state().favorites(c.memberNo()).keySet(), c.member()));
        return out;
    }

    /** The member's playlists as the app uploaded them; a member who never did has none. */
    static String playlistJson(State s, String memberNo) {
        JsonObject rec = s.table("playlists").get(memberNo);
        if (rec != null) return State.str(rec, "Json");
        JsonObject none = new JsonObject();
        none.addProperty("modify_datetime", 0);
        none.add("playlist", new JsonArray());
        return none.toString();
    }

    static JsonObject newShare(Call c, String content, String title) throws Call.Fail {
        JsonObject m = c.member();
        JsonParser.parseString(content); // a share must be JSON
        JsonObject share = new JsonObject();
        share.addProperty("ID", c.state().newId("SH"));
        share.addProperty("Title", title);
        share.addProperty("Content", content);
        share.addProperty("ShareDate", c.state().now());
        share.addProperty("MemberID", State.str(m, "MemberNo"));
        share.addProperty("NickName", State.str(m, "Name"));
        share.addProperty("Avatar", State.str(m, "HeadShot"));
        share.add("_to", new JsonArray());
        c.state().table("shares").put(State.str(share, "ID"), share);
        return share;
    }

    static int shareTo(Call c, JsonObject share, List<String> members) throws Call.Fail {
        String from = c.memberNo();
        for (String no : members) {
            if (!c.state().members.containsKey(no)) throw new Call.Fail(State.E_NO_SUCH_MEMBER);
        }
        for (String no : members) {
            share.getAsJsonArray("_to").add(no);
            c.state().notify(no, "Friend", State.str(c.state().members.get(from), "Name") + " shared a playlist",
                    State.str(share, "Title"), "playlist", State.str(share, "ID"));
        }
        return members.size();
    }

    static JsonArray sharesOf(State s, String memberNo) {
        JsonArray out = new JsonArray();
        for (JsonObject share : s.table("shares").values()) {
            for (JsonElement e : State.arr(share, "_to")) {
                if (memberNo.equals(e.getAsString())) {
                    JsonObject v = share.deepCopy();
                    v.remove("_to");
                    out.add(v);
                    break;
                }
            }
        }
        return out;
    }

    static boolean free(JsonObject p) {
        return p.has("Credit") && p.get("Credit").getAsInt() == 0;
    }

    static boolean vipFor(JsonObject m, JsonObject p) {
        return m != null && "1".equals(State.str(m, "IsVIP")) && "1".equals(State.str(p, "IsInSubVIP"));
    }

    /** Whether the member may have the product's files: owns it, it is free, or VIP for a VIP. */
    static boolean mayPlay(State s, JsonObject m, JsonObject p) {
        if (free(p)) return true;
        if (m == null) return false;
        return s.owned(State.str(m, "MemberNo")).containsKey(State.str(p, "ProductID")) || vipFor(m, p);
    }

    /**
     * MusicFiles of a product. The zip URL carries a key that only this call issues, and only
     * when the member may play the product; otherwise Zip is empty and CanDownloadMusic 0.
     */
    static JsonObject musicFiles(Call c, JsonObject p) {
        JsonObject files = p.has("Files") ? p.getAsJsonObject("Files").deepCopy() : new JsonObject();
        files.remove("Seconds");
        files.remove("Extra");
        String id = State.str(p, "ProductID");
        files.addProperty("TransPID", id);
        boolean may = mayPlay(c.state(), c.memberOrNull(), p);
        files.addProperty("CanDownloadMusic", may ? 1 : 0);
        String zip = "";
        if (may) {
            String key = Long.toHexString(Double.doubleToLongBits(Math.random()));
            JsonObject grant = new JsonObject();
            grant.addProperty("ProductID", id);
            c.state().table("zipKeys").put(key, grant);
            zip = Files.zipPath(id) + "?k=" + key;
        }
        files.addProperty("Zip", zip);
        return files;
    }

    static JsonObject withFiles(Call c, JsonObject p) {
        JsonObject v = c.state().product(p, c.memberOrNull());
        v.add("MusicFiles", musicFiles(c, p));
        return v;
    }
}
