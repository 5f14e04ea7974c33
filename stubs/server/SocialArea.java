/*
 * Part of the stand-in for the app's backend (see ApiStandIn): friends (search, invite, accept,
 * cancel), other members' pages (friends, favourites, missions, as their privacy allows), gifts,
 * missions (accept, progress from the player's logs, rewards), courses and teachers,
 * notifications and their counts.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * register puts every route on the given Routes. Each handler reads its arguments through the
 * Call, changes the shared State in place and returns JSON. Friend codes are seen from one
 * member's side: "1" means friends, "2" means that member sent an invitation, and "3" means an
 * invitation was sent to them. Mission progress is created on first read under memberNo/ID with
 * status 1. Action moves it to 2, Report moves it to 3 once CurrentRate reaches TotalRate, and
 * Receive or ReceiveAll move it to 4 and pay RewardCredits. notifications lists a member's notices
 * in reverse of their stored order, recoded by appCodes.
 */
final class SocialArea {
    // mission status, as the app's Mission reads it
    static final String NOT_ACCEPTED = "1";
    static final String RUNNING = "2";
    static final String COMPLETED = "3";
    static final String RECEIVED = "4";

    private SocialArea() {
    }

    static void register(ApiStandIn.Routes r) {
        // ---- friends ----
        // String: invite MemberNo (a member with PrivacyFriendCheck "1" agrees at once; a mutual invite makes friends)
        r.post("api/Friend/Send", c -> {
            String me = c.memberNo();
            JsonObject other = other(c);
            String no = State.str(other, "MemberNo");
            String rel = c.state().friends(me).get(no);
            if ("1".equals(rel) || "2".equals(rel)) throw new Call.Fail(State.E_NOT_ALLOWED);
            boolean agree = "3".equals(rel) || "1".equals(State.str(other, "PrivacyFriendCheck"));
            c.state().setFriend(me, no, agree ? "1" : "2");
            c.state().notify(no, "Friend", State.str(c.member(), "Name") + (agree ? " is now your friend" : " wants to be your friend"),
                    "", "friend", me);
            return agree ? "1" : "2";
        });
        // String: accept MemberNo's invitation
        r.post("api/Friend/OK", c -> {
            String me = c.memberNo();
            String no = State.str(other(c), "MemberNo");
            if (!"3".equals(c.state().friends(me).get(no))) throw new Call.Fail(State.E_NOT_FOUND);
            c.state().setFriend(me, no, "1");
            c.state().notify(no, "Friend", State.str(c.member(), "Name") + " is now your friend", "", "friend", me);
            return "1";
        });
        // String: an invitation (either way) or a friendship with MemberNo ended
        r.post("api/Friend/Cancel", c -> {
            String me = c.memberNo();
            String no = State.str(other(c), "MemberNo");
            if (c.state().friends(me).get(no) == null) throw new Call.Fail(State.E_NOT_FOUND);
            c.state().setFriend(me, no, null);
            return "0";
        });
        // List<GartetorUser>: members whose name, phone, email, number or invite code contain Keyword
        r.post("api/Friend/Query", c -> {
            String me = c.memberNo();
            String k = c.need("Keyword").toLowerCase(Locale.ROOT);
            JsonArray out = new JsonArray();
            for (JsonObject m : c.state().members.values()) {
                String no = State.str(m, "MemberNo");
                if (no.equals(me)) continue;
                for (String f : new String[]{"Name", "Phone", "Email", "MemberNo", "InviteCode"}) {
                    if (State.str(m, f).toLowerCase(Locale.ROOT).contains(k)) {
                        out.add(c.state().publicUser(m, me));
                        break;
                    }
                }
            }
            return out;
        });
        // PackedBanzdoUserRelations {Friend, Pending (invitations to the member), Recommand (others)}
        r.post("api/Friend/All", c -> {
            String me = c.memberNo();
            JsonObject out = new JsonObject();
            out.add("Friend", users(c, c.state().friendsOf(me, "1")));
            out.add("Pending", users(c, c.state().friendsOf(me, "3")));
            List<String> others = new ArrayList<>();
            for (String no : c.state().members.keySet()) {
                if (!no.equals(me) && !c.state().friends(me).containsKey(no)) others.add(no);
            }
            out.add("Recommand", users(c, others));
            return out;
        });
        r.post("api/Friend/MyFriends", c -> users(c, c.state().friendsOf(c.memberNo(), "1")));
        // friends to give ProductID to: those who don't own it
        r.post("api/Friend/MyFriendsByGift", c -> {
            String id = c.str("ProductID");
            List<String> can = new ArrayList<>();
            for (String no : c.state().friendsOf(c.memberNo(), "1")) {
                if (id.isEmpty() || !c.state().owned(no).containsKey(id)) can.add(no);
            }
            return users(c, can);
        });
        // another member's friends, favourites, missions (MemberNo), if their privacy ("1" = friends only) allows
        r.post("api/Activitie/Friends", c -> {
            JsonObject other = visible(c, "PrivacyFriend", State.E_NOT_FRIEND);
            return users(c, c.state().friendsOf(State.str(other, "MemberNo"), "1"));
        });
        r.post("api/Activitie/Favorites", c -> {
            JsonObject other = visible(c, "PrivacyFavorite", State.E_NOT_FRIEND_FAVORITE);
            JsonObject out = new JsonObject();
            out.add("MusicScore", c.state().productList(c.state().favorites(State.str(other, "MemberNo")).keySet(), c.memberOrNull()));
            out.add("Channel", new JsonArray());
            return out;
        });
        r.post("api/Activitie/Mission", c -> packedMissions(c.state(), State.str(visible(c, "PrivacyMission", State.E_NO_PERMISSION_MISSION), "MemberNo")));

        // ---- gifts: UserGifts {Received, Sent} ----
        r.post("api/Gift/All", c -> userGifts(c.state(), c.memberNo()));
        // receive GiftID: its credits or products go to the member
        r.post("api/Gift/Receive", c -> {
            JsonObject m = c.member();
            String no = State.str(m, "MemberNo");
            JsonObject g = c.state().table("gifts").get(c.need("GiftID"));
            if (g == null || !no.equals(State.str(g, "_to"))) throw new Call.Fail(State.E_NOT_FOUND);
            if ("1".equals(State.str(g, "IsReceived"))) throw new Call.Fail(State.E_CODE_USED).word(State.str(g, "Title"));
            if ("1".equals(State.str(g, "RewardType"))) {
                c.state().addCredits(m, Integer.parseInt(State.str(g, "RewardValue")), State.str(g, "Title"), State.str(g, "SubTitle"));
            } else {
                for (String id : State.str(g, "RewardValue").split(",")) if (!id.isEmpty()) c.state().own(no, id);
            }
            g.addProperty("IsReceived", "1");
            return userGifts(c.state(), no);
        });

        // ---- missions: PackedMissions {Finish, UnRecive, Undo, Action} ----
        r.post("api/Mission/All", c -> packedMissions(c.state(), c.memberNo()));
        // accept MissionMIDs
        r.post("api/Mission/Action", c -> {
            String no = c.memberNo();
            for (String id : CatalogArea.ids(c, "MissionMIDs")) {
                JsonObject st = progress(c.state(), no, mission(c.state(), id));
                if (NOT_ACCEPTED.equals(State.str(st, "Status"))) st.addProperty("Status", RUNNING);
            }
            return packedMissions(c.state(), no);
        });
        // the player's logs (a list of {ID = product, Type 3 = one play / 4 = playing time, StartTime, EndTime})
        // advance the running missions of that kind (R.string.api_usr_report_mission_progress)
        r.post("api/Mission/Report", c -> {
            String no = c.memberNo();
            JsonArray logs = c.raw().isJsonArray() ? c.raw().getAsJsonArray() : State.arr(c.body(), "List");
            for (JsonElement e : logs) {
                JsonObject log = e.getAsJsonObject();
                String type = State.str(log, "Type");
                long secs = State.seconds(State.str(log, "EndTime")) - State.seconds(State.str(log, "StartTime"));
                for (JsonElement me : c.state().seedList("missions")) {
                    JsonObject mission = me.getAsJsonObject();
                    if (!type.equals(State.str(mission, "LogType"))) continue;
                    String product = State.str(mission, "ProductID");
                    if (!product.isEmpty() && !product.equals(State.str(log, "ID"))) continue;
                    JsonObject st = progress(c.state(), no, mission);
                    if (!RUNNING.equals(State.str(st, "Status"))) continue;
                    int add = "4".equals(type) ? (int) Math.max(0, secs / 60) : 1;
                    int now = Math.min(mission.get("TotalRate").getAsInt(), st.get("CurrentRate").getAsInt() + add);
                    st.addProperty("CurrentRate", now);
                    if (now >= mission.get("TotalRate").getAsInt()) {
                        st.addProperty("Status", COMPLETED);
                        st.addProperty("CompletedDate", c.state().now());
                        c.state().notify(no, "Mission", "Mission completed", State.str(mission, "Title"), "mission", State.str(mission, "ID"));
                    }
                }
            }
            return packedMissions(c.state(), no);
        });
        // the reward of a completed mission (MissionMID), or of all
        r.post("api/Mission/Receive", c -> {
            JsonObject m = c.member();
            JsonObject mission = mission(c.state(), c.need("MissionMID"));
            JsonObject st = progress(c.state(), State.str(m, "MemberNo"), mission);
            if (!COMPLETED.equals(State.str(st, "Status"))) throw new Call.Fail(State.E_NOT_ALLOWED);
            reward(c.state(), m, mission, st);
            return packedMissions(c.state(), State.str(m, "MemberNo"));
        });
        r.post("api/Mission/ReceiveAll", c -> {
            JsonObject m = c.member();
            for (JsonElement e : c.state().seedList("missions")) {
                JsonObject st = progress(c.state(), State.str(m, "MemberNo"), e.getAsJsonObject());
                if (COMPLETED.equals(State.str(st, "Status"))) reward(c.state(), m, e.getAsJsonObject(), st);
            }
            return packedMissions(c.state(), State.str(m, "MemberNo"));
        });

        // ---- courses ----
        // List<Course> {SeriesID, SeriesName, Grades: [{GradeName, Author, Books: [{ProductID, LessonName, Cover, SongList}]}]}
        r.post("api/Textbook/RecieveTextbookList", c -> {
            String no = c.memberNo();
            JsonArray out = new JsonArray();
            for (JsonElement e : c.state().seedList("courses")) {
                JsonObject course = e.getAsJsonObject();
                List<String> who = State.strings(State.arr(course, "_members"));
                if (!who.isEmpty() && !who.contains(no)) continue;
                course.remove("_members");
                out.add(course);
            }
            return out;
        });
        // BindTeacherResult {Result "1", TeacherName}: TeacherId of the data file's teachers
        r.post("api/Textbook/Bindstudenttoteacher", c -> {
            JsonObject m = c.member();
            String id = c.need("TeacherId");
            JsonObject teacher = PaymentArea.find(c.state().seedList("teachers"), "TeacherId", id.replaceAll("\\.0$", ""));
            JsonObject role = m.has("RoleInfo") ? m.getAsJsonObject("RoleInfo") : new JsonObject();
            role.addProperty("MyTeacherId", teacher.get("TeacherId").getAsInt());
            role.addProperty("MyTeacherName", State.str(teacher, "Name"));
            m.add("RoleInfo", role);
            JsonObject out = new JsonObject();
            out.addProperty("Result", "1");
            out.addProperty("TeacherName", State.str(teacher, "Name"));
            return out;
        });

        // ---- notifications ----
        // PackedNotifications {Friend, Mission, System}
        r.post("api/Notification/All", c -> notifications(c.state(), c.memberNo()));
        // marks NotiID (of Group) read
        r.post("api/Notification/Update", c -> {
            String no = c.memberNo();
            String id = c.need("NotiID");
            for (JsonObject n : c.state().notifications(no)) if (id.equals(State.str(n, "NotiID"))) n.addProperty("IsRead", "1");
            return notifications(c.state(), no);
        });
        // GartetorNotification {UnreadCount} (R.string.api_noti_message_count)
        r.post("api/Notification/Count", c -> {
            JsonObject out = new JsonObject();
            out.addProperty("UnreadCount", SystemArea.unread(c.state(), c.memberNo()));
            return out;
        });
    }

    // ---- helpers ----

    static JsonObject other(Call c) throws Call.Fail {
        JsonObject other = c.state().members.get(c.need("MemberNo"));
        if (other == null || other == c.member()) throw new Call.Fail(State.E_NO_SUCH_MEMBER);
        return other;
    }

    /** The member of MemberNo when the caller may see what the privacy field guards, else the given code. */
    static JsonObject visible(Call c, String privacyField, String refusal) throws Call.Fail {
        JsonObject other = c.state().members.get(c.need("MemberNo"));
        if (other == null) throw new Call.Fail(State.E_NO_SUCH_MEMBER);
        JsonObject me = c.memberOrNull();
        String meNo = me == null ? "" : State.str(me, "MemberNo");
        String no = State.str(other, "MemberNo");
        if ("1".equals(State.str(other, privacyField)) && !meNo.equals(no) && !"1".equals(c.state().friends(no).get(meNo))) {
            throw new Call.Fail(refusal);
        }
        return other;
    }

    static JsonArray users(Call c, List<String> memberNos) {
        JsonObject me = c.memberOrNull();
        JsonArray out = new JsonArray();
        for (String no : memberNos) {
            JsonObject m = c.state().members.get(no);
            if (m != null) out.add(c.state().publicUser(m, me == null ? null : State.str(me, "MemberNo")));
        }
        return out;
    }

    static JsonObject userGifts(State s, String no) {
        JsonArray received = new JsonArray();
        JsonArray sent = new JsonArray();
        for (JsonObject g : s.table("gifts").values()) {
            JsonObject v = g.deepCopy();
            v.remove("_from");
            v.remove("_to");
            if (no.equals(State.str(g, "_to"))) received.add(v);
            if (no.equals(State.str(g, "_from"))) sent.add(v);
        }
        JsonObject out = new JsonObject();
        out.add("Received", received);
        out.add("Sent", sent);
        return out;
    }

    static JsonObject mission(State s, String id) throws Call.Fail {
        return PaymentArea.find(s.seedList("missions"), "ID", id);
    }

    /** A member's progress in a mission: Status, CurrentRate, CompletedDate, ReceivedDate. */
    static JsonObject progress(State s, String memberNo, JsonObject mission) {
        return s.table("missionProgress").computeIfAbsent(memberNo + "/" + State.str(mission, "ID"), k -> {
            JsonObject p = new JsonObject();
            p.addProperty("Status", NOT_ACCEPTED);
            p.addProperty("CurrentRate", 0);
            p.addProperty("CompletedDate", "");
            p.addProperty("ReceivedDate", "");
            return p;
        });
    }

    static void reward(State s, JsonObject m, JsonObject mission, JsonObject st) throws Call.Fail {
        st.addProperty("Status", RECEIVED);
        st.addProperty("ReceivedDate", s.now());
        int credits = mission.has("RewardCredits") ? mission.get("RewardCredits").getAsInt() : 0;
        if (credits > 0) s.addCredits(m, credits, "Mission reward", State.str(mission, "Title"));
    }

    static JsonObject packedMissions(State s, String memberNo) {
        JsonObject out = new JsonObject();
        String[][] groups = {{"Finish", RECEIVED}, {"UnRecive", COMPLETED}, {"Undo", NOT_ACCEPTED}, {"Action", RUNNING}};
        for (String[] g : groups) out.add(g[0], new JsonArray());
        for (JsonElement e : s.seedList("missions")) {
            JsonObject mission = e.getAsJsonObject();
            JsonObject st = progress(s, memberNo, mission);
            JsonObject v = new JsonObject();
            for (String f : new String[]{"ID", "Title", "SubTitle", "TotalRate", "EndDate"}) if (mission.has(f)) v.add(f, mission.get(f));
            for (String f : new String[]{"Status", "CurrentRate", "CompletedDate", "ReceivedDate"}) v.add(f, st.get(f));
            for (String[] g : groups) if (g[1].equals(State.str(st, "Status"))) out.getAsJsonArray(g[0]).add(v);
        }
        return out;
    }

    static JsonObject notifications(State s, String memberNo) {
        JsonObject out = new JsonObject();
        for (String g : new String[]{"Friend", "Mission", "System"}) out.add(g, new JsonArray());
        List<JsonObject> all = s.notifications(memberNo);
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject n = all.get(i);
            JsonArray group = out.getAsJsonArray(State.str(n, "Group"));
            if (group != null) group.add(appCodes(n));
        }
        return out;
    }

    /**
     * A notification as the app reads it: Group as its code (0 mission, 1 friend, 2 system) and the
     * action as the ActionType/ActionKey codes of AllGartetorNotificationsWork (1 user home,
     * 2 gifts, 3 missions, 4/1 product, 4/2 shared playlists).
     */
    static JsonObject appCodes(JsonObject n) {
        JsonObject copy = n.deepCopy();
        String group = State.str(n, "Group");
        copy.addProperty("Group", "Mission".equals(group) ? "0" : "Friend".equals(group) ? "1" : "2");
        String[] action;
        switch (State.str(n, "ActionType")) {
            case "friend": action = new String[]{"1", "1"}; break;
            case "gift": action = new String[]{"2", "2"}; break;
            case "mission": action = new String[]{"3", "3"}; break;
            case "product": action = new String[]{"4", "1"}; break;
            case "playlist": action = new String[]{"4", "2"}; break;
            default: action = null;
        }
        if (action != null) {
            copy.addProperty("ActionType", action[0]);
            copy.addProperty("ActionKey", action[1]);
        }
        return copy;
    }
}
