/*
 * Part of the stand-in for the app's backend (see ApiStandIn): system endpoints. Code lists
 * (api/SysList/*), the list update times, app init data, app version control, country by IP,
 * trace upload, contact support, push token registration. The lists come from seed.json.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Registers POST handlers on the given routes that answer from the seed data held in State and
 * write incoming traces, support requests and push tokens into State's named tables. Every list
 * reports the same seed updateTime. The country is always the seed's countryName. The upgrade
 * flags come from comparing the AppVersion header with the seed's LatestVersion and MinVersion,
 * one dot- or dash-separated number at a time.
 */
final class SystemArea {
    /** SystemSet key -> the data file's list. */
    static final String[][] LISTS = {
            {"TencentCountryCode", "countryCodes"},
            {"ContactUsCategory", "contactTypes"},
            {"AppErrCode", "errorCodes"},
            {"MusicStore", "musicStores"},
            {"PlayerIns", "playerInstruments"},
            {"MemberIns", "memberInstruments"},
            {"MemberCategory", "interests"},
            {"PopularKeywords", "popularKeywords"},
            {"AutoComplete", "autoComplete"},
            {"Exam", "exams"},
            {"ExamLevel", "examLevels"},
    };

    private SystemArea() {
    }

    static void register(ApiStandIn.Routes r) {
        // SystemSet: every code list at once (R.string.api_sys_all_lists)
        r.post("api/SysList/All", c -> {
            JsonObject set = new JsonObject();
            for (String[] l : LISTS) set.add(l[0], packed(c.state(), l[1]));
            return set;
        });
        // one list each: {List, UpdateTime} (R.string.api_sys_error_codes, _music_stores,
        // _player_instruments, _user_instruments, _user_interests, _popular_keywords,
        // _auto_complete_data, _test_categories, _test_lvs)
        for (String[] l : LISTS) {
            String key = l[1];
            r.post("api/SysList/" + l[0], c -> packed(c.state(), key));
        }
        // List<ApiUpdateTime>: when each list last changed (R.string.api_sys_api_update_time)
        r.post("api/SysList/CheckDataLastUpdate", c -> updateTimes(c.state()));
        // AppInitData (R.string.api_sys_app_init_data); body AppStoreID
        r.post("api/System/AppInit", c -> {
            State s = c.state();
            JsonObject init = new JsonObject();
            init.add("CheckDataLastUpdate", updateTimes(s));
            JsonObject store = new JsonObject();
            JsonObject version = s.seed.getAsJsonObject("appVersion");
            store.addProperty("AppVersion", State.str(version, "LatestVersion"));
            String storeId = c.str("AppStoreID");
            String url = State.str(version, "StoreUrl");
            store.addProperty("StoreUrl", storeId.isEmpty() ? url : url + "?store=" + storeId);
            init.add("AppVersion", store);
            init.addProperty("GetCountryNameByIP", State.str(s.seed, "countryName"));
            JsonObject ring = new JsonObject();
            JsonObject m = c.memberOrNull();
            ring.addProperty("UnreadCount", m == null ? 0 : unread(s, State.str(m, "MemberNo")));
            init.add("Ring", ring);
            return init;
        });
        // AppVersion: whether the version in the AppVersion header must or should be upgraded
        r.post("api/System/AppVersionControl", c -> {
            JsonObject version = c.state().seed.getAsJsonObject("appVersion");
            String mine = c.header("AppVersion");
            JsonObject v = new JsonObject();
            v.addProperty("LatestVersion", State.str(version, "LatestVersion"));
            v.addProperty("NeedUpgrade", older(mine, State.str(version, "LatestVersion")) ? "1" : "0");
            v.addProperty("ForceUpgrade", older(mine, State.str(version, "MinVersion")) ? "1" : "0");
            v.addProperty("Message", State.str(version, "Message"));
            v.addProperty("StoreUrl", State.str(version, "StoreUrl"));
            return v;
        });
        // String: the country of the caller (R.string.api_sys_country_by_ip)
        r.post("api/System/GetCountryNameByIP", c -> State.str(c.state().seed, "countryName"));
        // Boolean: trace records (RecordList) stored (R.string.api_sys_gartetor_trace)
        r.post("api/System/Trace", c -> {
            JsonArray list = State.arr(c.body(), "RecordList");
            for (JsonElement e : list) c.state().table("traces").put(c.state().newId("TR"), e.getAsJsonObject());
            return true;
        });
        // String: a support request stored as sent
        r.post("api/V3_5_System/Contact", c -> {
            JsonObject m = c.memberOrNull();
            JsonObject issue = c.body().deepCopy();
            if (m != null) issue.addProperty("MemberNo", State.str(m, "MemberNo"));
            issue.addProperty("Date", c.state().now());
            String id = c.state().newId("C");
            c.state().table("contacts").put(id, issue);
            return id;
        });
        // String: the push token of a member (or device) stored
        r.post("api/XingeApp/RegisterPush", c -> {
            JsonObject m = c.memberOrNull();
            JsonObject reg = c.body().deepCopy();
            String key = m != null ? State.str(m, "MemberNo") : c.str("DeviceID");
            c.state().table("pushTokens").put(key, reg);
            return "1";
        });
    }

    /** {List, UpdateTime} of a list of the data file. */
    static JsonObject packed(State s, String key) {
        JsonObject p = new JsonObject();
        p.add("List", s.seedList(key));
        p.addProperty("UpdateTime", State.str(s.seed, "updateTime"));
        return p;
    }

    static JsonArray updateTimes(State s) {
        JsonArray a = new JsonArray();
        for (String[] l : LISTS) {
            JsonObject t = new JsonObject();
            t.addProperty("ID", l[0]);
            t.addProperty("UpdateTime", State.str(s.seed, "updateTime"));
            a.add(t);
        }
        return a;
    }

    static int unread(State s, String memberNo) {
        int n = 0;
        for (JsonObject o : s.notifications(memberNo)) if (!"1".equals(State.str(o, "IsRead"))) n++;
        return n;
    }

    /** Whether version a is older than b ("1.2.3" or plain numbers; an empty one is never older). */
    static boolean older(String a, String b) {
        if (a.isEmpty() || b.isEmpty()) return false;
        String[] x = a.split("[.-]");
        String[] y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0;
            int q = i < y.length ? num(y[i]) : 0;
            if (p != q) return p < q;
        }
        return false;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
