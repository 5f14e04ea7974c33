/*
 * Part of the stand-in for the app's backend (see ApiStandIn): catalog endpoints. Feature page
 * (banners, sections, song lists, new singles and packages), section and song-list pages, product
 * details and recommendations, search, sharing a product with friends, dealers. Products come from
 * seed.json and are shown with what concerns the signed-in member (State.product).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class CatalogArea {
    static final int PAGE_SIZE = 20;
    /** Products a section shows on the feature page; "more" opens the rest. */
    static final int FEATURE_ROWS = 4;
    static final int DEALER_PAGE_SIZE = 3;

    private CatalogArea() {
    }

    static void register(ApiStandIn.Routes r) {
        // PackedSpecial: Banner, Operate (sections), NewTrial, Package, Product (R.string.api_special_all_v3)
        r.post("api/v3_5/Feature/All", c -> {
            State s = c.state();
            JsonObject m = c.memberOrNull();
            JsonObject out = new JsonObject();
            out.add("Banner", s.seedList("banners"));
            JsonArray sections = new JsonArray();
            for (JsonElement e : s.seedList("sections")) sections.add(featureSection(c, e.getAsJsonObject()));
            out.add("Operate", sections);
            JsonObject trial = new JsonObject();
            boolean vip = m != null && "1".equals(State.str(m, "IsVIP"));
            trial.addProperty("IsSubscribe", vip ? "1" : "0");
            trial.addProperty("ExpireDate", vip ? State.str(m, "VIPExpireDate") : "");
            out.add("NewTrial", trial);
            List<String> singles = new ArrayList<>();
            List<String> packages = new ArrayList<>();
            for (JsonObject p : s.products.values()) {
                if (!"1".equals(State.str(p, "SellStatus"))) continue;
                ("2".equals(State.str(p, "ProductType")) ? packages : singles).add(State.str(p, "ProductID"));
            }
            out.add("Product", s.productList(singles, m));
            out.add("Package", s.productList(packages, m));
            return out;
        });
        // SpecialSection of one section, a page of its products: OperateNo, PageNum, PageSize
        r.post("api/v3_4/Feature/Operate", c -> {
            String no = c.need("OperateNo");
            for (JsonElement e : c.state().seedList("sections")) {
                if (no.equals(State.str(e.getAsJsonObject(), "OperateNo"))) {
                    return section(c, e.getAsJsonObject(), c.integer("PageNum", 1), c.integer("PageSize", PAGE_SIZE));
                }
            }
            throw new Call.Fail(State.E_NOT_FOUND).word(no);
        });
        // GartetorSongList {Title, Count, Products}: SongListNo, PageNum, PageSize
        r.post("api/v3_4/Feature/SongDetails", c -> {
            String no = c.need("SongListNo");
            for (JsonElement e : c.state().seedList("songLists")) {
                JsonObject l = e.getAsJsonObject();
                if (no.equals(State.str(l, "SongListNo"))) {
                    List<String> ids = strings(State.arr(l, "ProductIDs"));
                    JsonObject out = new JsonObject();
                    out.addProperty("Title", State.str(l, "Title"));
                    out.addProperty("Count", ids.size());
                    out.add("Products", c.state().productList(page(ids, c.integer("PageNum", 1), c.integer("PageSize", PAGE_SIZE)), c.memberOrNull()));
                    return out;
                }
            }
            throw new Call.Fail(State.E_NOT_FOUND).word(no);
        });
        // List<ProductV3> of ProductIDs ("1,2" or a list) (R.string.api_product_detail)
        r.post("api/Store/ItemDetail", c -> c.state().productList(ids(c, "ProductIDs"), c.memberOrNull()));
        // ProductV3 of ProductID, with RecommendList, TagList and Item_BPM (R.string.api_product_detail2)
        r.post("api/v3_5/Store/ItemDetail", c -> {
            JsonObject p = c.state().productOrFail(c.need("ProductID"));
            JsonObject v = c.state().product(p, c.memberOrNull());
            JsonArray rec = new JsonArray();
            for (JsonObject o : related(c.state(), p)) {
                JsonObject x = new JsonObject();
                x.addProperty("ProductID", State.str(o, "ProductID"));
                x.addProperty("Title", State.str(o, "Title"));
                x.addProperty("Cover", State.str(o, "Cover"));
                rec.add(x);
            }
            v.add("RecommendList", rec);
            v.add("TagList", tags(c.state(), p));
            // the detail shows a song's speed from Item_BPM
            if (p.has("BPM")) v.addProperty("Item_BPM", State.str(p, "BPM"));
            return v;
        });
        // ProductRecommend {Product}: products like ProductID
        r.post("api/Store/ItemRecommand", c -> {
            JsonObject p = c.state().productOrFail(c.need("ProductID"));
            List<String> ids = new ArrayList<>();
            for (JsonObject o : related(c.state(), p)) ids.add(State.str(o, "ProductID"));
            JsonObject out = new JsonObject();
            out.add("Product", c.state().productList(ids, c.memberOrNull()));
            return out;
        });
        // SearchResultV3 {Product, Package, Channel}: Keyword in title, subtitle, composer or genre (R.string.api_sys_search_v3)
        r.post("api/v3_5/Search/All", c -> {
            String k = c.str("Keyword").trim().toLowerCase(Locale.ROOT);
            List<String> singles = new ArrayList<>();
            List<String> packages = new ArrayList<>();
            if (!k.isEmpty()) {
                for (JsonObject p : c.state().products.values()) {
                    String text = (State.str(p, "Title") + " " + State.str(p, "SubTitle") + " " + State.str(p, "ComposerName")
                            + " " + State.str(p, "Genre")).toLowerCase(Locale.ROOT);
                    if (text.contains(k)) ("2".equals(State.str(p, "ProductType")) ? packages : singles).add(State.str(p, "ProductID"));
                }
                c.state().table("searches").put(c.state().newId("Q"), c.body().deepCopy());
            }
            JsonObject out = new JsonObject();
            out.add("Product", c.state().productList(singles, c.memberOrNull()));
            out.add("Package", c.state().productList(packages, c.memberOrNull()));
            out.add("Channel", new JsonArray());
            return out;
        });
        // String: a product recommended to friends (ProductID, FriendList): each gets a notification
        r.post("api/Store/ItemShare", c -> {
            JsonObject m = c.member();
            JsonObject p = c.state().productOrFail(c.need("ProductID"));
            List<String> to = ids(c, "FriendList");
            for (String no : to) {
                if (!"1".equals(c.state().friends(State.str(m, "MemberNo")).get(no))) throw new Call.Fail(State.E_NOT_FRIEND);
            }
            for (String no : to) {
                c.state().notify(no, "Friend", State.str(m, "Name") + " recommends " + State.str(p, "Title"),
                        State.str(p, "SubTitle"), "product", State.str(p, "ProductID"));
            }
            return String.valueOf(to.size());
        });
        // DealerInfo {Head, CityCodeList, DealerList, FooterText, FooterTel}: LatLng
        r.post("api/Dealer/All", c -> {
            JsonObject d = c.state().seed.has("dealers") ? c.state().seed.getAsJsonObject("dealers") : new JsonObject();
            JsonObject out = new JsonObject();
            out.addProperty("Head", State.str(d, "Head"));
            // The city of the nearest dealer comes selected (the first city when the caller's place is unknown).
            List<JsonObject> all = byDistance(c, d, "");
            String city = all.isEmpty() || !c.str("LatLng").contains(",") ? "" : State.str(all.get(0), "CityCode");
            JsonArray cities = State.arr(d, "Cities").deepCopy();
            if (city.isEmpty() && cities.size() > 0) city = State.str(cities.get(0).getAsJsonObject(), "CityCode");
            for (JsonElement e : cities) e.getAsJsonObject().addProperty("Selected", city.equals(State.str(e.getAsJsonObject(), "CityCode")));
            out.add("CityCodeList", cities);
            out.add("DealerList", dealers(c, d, city, 1));
            out.addProperty("FooterText", State.str(d, "FooterText"));
            out.addProperty("FooterTel", State.str(d, "FooterTel"));
            return out;
        });
        // DealerDataSet {Count, List}: CityID (a CityCode), PageNum, LatLng
        r.post("api/Dealer/List", c -> {
            JsonObject d = c.state().seed.has("dealers") ? c.state().seed.getAsJsonObject("dealers") : new JsonObject();
            return dealers(c, d, c.str("CityID"), c.integer("PageNum", 1));
        });
    }

    /** SpecialSection: OperateNo, Name, Cover, Products (a page), IsMore, Count. */
    static JsonObject section(Call c, JsonObject sec, int page, int size) {
        List<String> ids = strings(State.arr(sec, "ProductIDs"));
        List<String> shown = page(ids, page, size);
        JsonObject out = new JsonObject();
        out.addProperty("OperateNo", State.str(sec, "OperateNo"));
        out.addProperty("Name", State.str(sec, "Name"));
        if (sec.has("Cover")) out.add("Cover", sec.get("Cover").deepCopy());
        out.add("Products", c.state().productList(shown, c.memberOrNull()));
        out.addProperty("IsMore", Math.max(1, page) * size < ids.size() ? "1" : "0");
        out.addProperty("Count", ids.size());
        return out;
    }

    /**
     * A section as the feature page shows it, by its Style: "products" (a grid: Products), "text"
     * (a song list: Products_Text) or "banner" (only its Cover image, a link).
     */
    static JsonObject featureSection(Call c, JsonObject sec) {
        JsonObject out = section(c, sec, 1, FEATURE_ROWS);
        String style = State.str(sec, "Style");
        if ("text".equals(style)) {
            out.add("Products_Text", out.remove("Products"));
        } else if ("banner".equals(style)) {
            out.remove("Products");
        } else {
            out.remove("Cover");
        }
        return out;
    }

    /** TagList of a product: its genre, in the colours the data file gives that genre. */
    static JsonArray tags(State s, JsonObject p) {
        JsonArray tags = new JsonArray();
        String genre = State.str(p, "Genre");
        JsonObject colours = s.seed.has("genreTags") ? s.seed.getAsJsonObject("genreTags") : new JsonObject();
        if (!genre.isEmpty() && colours.has(genre)) {
            JsonObject t = colours.getAsJsonObject(genre).deepCopy();
            t.addProperty("Name", genre);
            tags.add(t);
        }
        return tags;
    }

    /** DealerDataSet: a page of a city's dealers, nearest first, each with its Distance from LatLng (km). */
    static JsonObject dealers(Call c, JsonObject d, String city, int page) {
        List<JsonObject> list = byDistance(c, d, city);
        JsonArray shown = new JsonArray();
        int from = (Math.max(1, page) - 1) * DEALER_PAGE_SIZE;
        for (int i = from; i < Math.min(list.size(), from + DEALER_PAGE_SIZE); i++) shown.add(list.get(i));
        JsonObject out = new JsonObject();
        out.addProperty("Count", list.size());
        out.add("List", shown);
        return out;
    }

    /** The dealers of a city (all cities for ""), copies with Distance set, nearest to LatLng first. */
    static List<JsonObject> byDistance(Call c, JsonObject d, String city) {
        String[] at = c.str("LatLng").split(",");
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : State.arr(d, "Dealers")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            if (!city.isEmpty() && !city.equals(State.str(o, "CityCode"))) continue;
            double km = -1;
            if (at.length == 2 && o.has("Lat") && o.has("Lng")) {
                try {
                    km = distanceKm(Double.parseDouble(at[0].trim()), Double.parseDouble(at[1].trim()),
                            o.get("Lat").getAsDouble(), o.get("Lng").getAsDouble());
                } catch (NumberFormatException ignored) {
                    km = -1;
                }
            }
            o.addProperty("Distance", km < 0 ? "" : String.format(Locale.ROOT, "%.1f km", km));
            o.addProperty("_km", km < 0 ? Double.MAX_VALUE : km);
            list.add(o);
        }
        list.sort((a, b) -> Double.compare(a.get("_km").getAsDouble(), b.get("_km").getAsDouble()));
        for (JsonObject o : list) o.remove("_km");
        return list;
    }

    /** Great-circle distance in km. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** Other products of the same genre. */
    static List<JsonObject> related(State s, JsonObject p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : s.products.values()) {
            if (o != p && State.str(o, "Genre").equals(State.str(p, "Genre"))) out.add(o);
        }
        return out;
    }

    /** A list field given as "a,b" or as a JSON list. */
    static List<String> ids(Call c, String field) {
        JsonElement e = c.field(field);
        if (e != null && e.isJsonArray()) return strings(e.getAsJsonArray());
        List<String> out = new ArrayList<>();
        for (String s : c.str(field).replaceAll("[\\[\\]\"]", "").split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    static List<String> strings(JsonArray a) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : a) out.add(e.getAsString());
        return out;
    }

    static <T> List<T> page(List<T> all, int page, int size) {
        int from = (Math.max(1, page) - 1) * Math.max(1, size);
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + Math.max(1, size))));
    }
}
