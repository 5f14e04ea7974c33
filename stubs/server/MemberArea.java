/*
 * Part of the stand-in for the app's backend (see ApiStandIn): member endpoints. Verify codes
 * (issued by the send call, checked and used up by the next), sign-up, sign-in by phone and verify
 * code, by phone or email and password, by social account or WeChat code, forgotten password,
 * user info and profile edit, password change, account binding, avatars (upload, list, main,
 * delete), delete account. Passwords are compared as the app sends them (State.passwordMatches).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class MemberArea {
    static final String PHONE = "0";
    static final String EMAIL = "1";
    static final String WECHAT = "5";

    private MemberArea() {
    }

    static void register(ApiStandIn.Routes r) {
        // ---- verify codes: data = the time sent ----
        r.post("api/v3_6/Member/SetSendVertifyCodeBySignUp", c -> sendCode(c, c.need("Phone")));
        r.post("api/Member_v2/SendVertifyCodeByBinding", c -> sendCode(c, c.need("BindAccount")));
        r.post(c -> {
            String account = c.need("Account");
            if (c.state().memberByField("Phone", account) == null && c.state().memberByField("Email", account) == null) {
                throw new Call.Fail(State.E_NOT_REGISTERED).pair("Account", account);
            }
            return sendCode(c, account);
        }, "api/Member_v2/SendVertifyCodeByForgotPwd", "api/ForgotPwd/SendVertifyCode");

        // ---- sign-up by phone and verify code: GartetorUser, signed in ----
        r.post("api/v3_6/Member/SignUp", c -> {
            String phone = c.need("Phone");
            c.state().checkVerifyCode(phone, c.need("VerifyCode"));
            if (c.state().memberByField("Phone", phone) != null) {
                throw new Call.Fail(State.E_ALREADY_REGISTERED).pair("Phone", phone).word(phone);
            }
            JsonObject m = c.state().newMember();
            m.addProperty("Phone", phone);
            m.addProperty("LoginType", PHONE);
            m.addProperty("_countryCode", c.str("CountryCode"));
            return c.state().signIn(m, c.str("DeviceID"), c.str("DeviceName"));
        });
        // checks a code sent to a phone or email; signs the account in (made if new)
        r.post("api/Member_v2/CheckVertifyCode", c -> {
            String account = c.need("Account");
            c.state().checkVerifyCode(account, c.need("VerifyCode"));
            boolean email = account.contains("@");
            JsonObject m = c.state().memberByField(email ? "Email" : "Phone", account);
            if (m == null) {
                m = c.state().newMember();
                m.addProperty(email ? "Email" : "Phone", account);
                m.addProperty("LoginType", email ? EMAIL : PHONE);
            }
            return c.state().signIn(m, c.str("DeviceID"), c.str("DeviceName"));
        });

        // ---- sign-in (SignInReqEntity): LoginType 0 phone (password or verify code), 1 email
        // and password, 2-5 social account ----
        r.post("api/v3_9/Member/SignIn", c -> {
            String type = c.str("LoginType");
            State s = c.state();
            JsonObject m;
            if (PHONE.equals(type)) {
                String phone = c.need("Phone.Phone");
                m = s.memberByField("Phone", phone);
                if (!c.str("Phone.VerifyCode").isEmpty()) {
                    s.checkVerifyCode(phone, c.str("Phone.VerifyCode"));
                    if (m == null) {
                        m = s.newMember();
                        m.addProperty("Phone", phone);
                        m.addProperty("LoginType", PHONE);
                        m.addProperty("_countryCode", c.str("Phone.CountryCode"));
                    }
                } else {
                    checkPassword(m, phone, c.str("Phone.Password"));
                }
            } else if (EMAIL.equals(type)) {
                String email = c.need("Email.Email");
                m = s.memberByField("Email", email);
                checkPassword(m, email, c.str("Email.Password"));
            } else {
                // a new social account may come with a phone and its verify code (BindAcountActivityV2):
                // bound to the member of that phone, or to a new member with it
                String socialId = c.need("SocialMedia.SocialID");
                String phone = c.str("SocialMedia.Phone.Phone");
                m = bound(s, type, socialId);
                if (m == null && !phone.isEmpty()) {
                    s.checkVerifyCode(phone, c.str("SocialMedia.Phone.VerifyCode"));
                    m = s.memberByField("Phone", phone);
                    if (m != null) bind(s, m, type, socialId);
                }
                if (m == null) {
                    m = socialMember(c, type, socialId, c.body().getAsJsonObject("SocialMedia"));
                    if (!phone.isEmpty()) m.addProperty("Phone", phone);
                }
            }
            return s.signIn(m, c.str("DeviceID"), c.str("DeviceName"));
        });
        // older sign-in: Account (or Phone/Email), LoginType, Password
        r.post("api/Member_v2/SignIn", c -> {
            String account = !c.str("Account").isEmpty() ? c.str("Account") : !c.str("Phone").isEmpty() ? c.str("Phone") : c.need("Email");
            JsonObject m = c.state().memberByField(account.contains("@") ? "Email" : "Phone", account);
            checkPassword(m, account, c.str("Password"));
            return c.state().signIn(m, c.str("DeviceID"), c.str("DeviceName"));
        });
        // social sign-in with a social id (new ones are made): GartetorUser
        r.post("api/Member_v2/SignInBySocialMedia", c -> {
            JsonObject m = socialMember(c, c.need("LoginType"), c.need("SocialID"), c.body());
            return c.state().signIn(m, c.str("DeviceID"), c.str("DeviceName"));
        });
        // WeChat: the code stands for the WeChat user (union id "wxu_" + code, open id "wxo_" + code)
        r.post("api/Member_v2/WechatSignIn", c -> {
            String code = c.need("Code");
            JsonObject info = wechatInfo(code);
            JsonObject m = socialMember(c, WECHAT, State.str(info, "SocialID"), info);
            return c.state().signIn(m, c.str("DeviceID"), c.str("DeviceName"));
        });
        r.post("api/Member_v2/GetWechatInfo", c -> {
            JsonObject info = wechatInfo(c.need("Code"));
            JsonObject w = new JsonObject();
            w.addProperty("SocialID", State.str(info, "SocialID"));
            w.addProperty("Wechat_OpenID", State.str(info, "Wechat_OpenID"));
            return w;
        });
        // WechatSignInEntity: IsExists + MemberInfo (signed in) or WechatInfo to bind
        r.post("api/v3_9/Member/SignInByWechatCode", c -> {
            JsonObject info = wechatInfo(c.need("Code"));
            JsonObject m = bound(c.state(), WECHAT, State.str(info, "SocialID"));
            JsonObject out = new JsonObject();
            out.addProperty("IsExists", m != null);
            if (m != null) out.add("MemberInfo", c.state().signIn(m, c.str("DeviceID"), c.str("DeviceName")));
            out.add("WechatInfo", info);
            return out;
        });
        // CheckSocialMediaEntity: IsExists + MemberInfo (signed in)
        r.post("api/v3_9/Member/CheckSocialMedia", c -> {
            JsonObject m = bound(c.state(), c.str("LoginType"), c.need("SocialMedia.SocialID"));
            JsonObject out = new JsonObject();
            out.addProperty("IsExists", m != null);
            if (m != null) out.add("MemberInfo", c.state().signIn(m, c.str("DeviceID"), c.str("DeviceName")));
            return out;
        });

        // ---- forgotten password ----
        // AuthCodeEntity {Code}: a one-time code that lets ResetPwd set a new password
        r.post("api/ForgotPwd/CheckVertifyCode", c -> {
            String account = c.need("Account");
            c.state().checkVerifyCode(account, c.need("VerifyCode"));
            String code = c.state().newId("AUTH");
            JsonObject grant = new JsonObject();
            grant.addProperty("Account", account);
            c.state().table("resetGrants").put(code, grant);
            JsonObject out = new JsonObject();
            out.addProperty("Code", code);
            return out;
        });
        r.post("api/ForgotPwd/ResetPwd", c -> {
            JsonObject grant = c.state().table("resetGrants").remove(c.need("Code"));
            if (grant == null) throw new Call.Fail(State.E_WRONG_VERIFY_CODE);
            JsonObject m = accountMember(c.state(), State.str(grant, "Account"));
            m.addProperty("_password", State.plainPassword(c.need("NewPassword")));
            return c.state().signIn(m, c.str("DeviceID"), c.str("DeviceName"));
        });
        // Account, LoginType, VerifyCode, NewPassword: sets the password and signs in
        r.post("api/Member_v2/CheckVertifyCodeByForgotPwd", c -> {
            String account = c.need("Account");
            c.state().checkVerifyCode(account, c.need("VerifyCode"));
            JsonObject m = accountMember(c.state(), account);
            m.addProperty("_password", State.plainPassword(c.need("NewPassword")));
            return c.state().signIn(m, c.str("DeviceID"), c.str("DeviceName"));
        });
        r.post("api/Member_v2/EditPwd", c -> {
            JsonObject m = c.member();
            if (!State.str(m, "_password").isEmpty() && !c.state().passwordMatches(m, c.str("OldPassword"))) {
                throw new Call.Fail(State.E_WRONG_OLD_PASSWORD);
            }
            m.addProperty("_password", State.plainPassword(c.need("NewPassword")));
            return "1";
        });

        // ---- the member ----
        // GartetorUser of the signed-in member, or of MemberNo as others see it (R.string.api_usr_get_info)
        r.post("api/Member_v2/Info", c -> {
            JsonObject me = c.member();
            JsonObject other = c.state().members.get(c.str("MemberNo"));
            return other == null || other == me ? c.state().user(me) : c.state().publicUser(other, State.str(me, "MemberNo"));
        });
        // another member's page (MemberNo), or one's own
        r.post("api/Activitie/Info", c -> {
            JsonObject me = c.memberOrNull();
            String no = c.str("MemberNo");
            if (no.isEmpty() && me != null) return c.state().user(me);
            JsonObject m = c.state().members.get(no);
            if (m == null) throw new Call.Fail(State.E_NO_SUCH_MEMBER);
            return c.state().publicUser(m, me == null ? null : State.str(me, "MemberNo"));
        });
        // profile edit: the fields sent replace the member's
        r.post("api/Member_v2/Edit", c -> {
            JsonObject m = c.member();
            for (String f : new String[]{"Name", "Gender", "BirthDay", "InsForMember", "Motto", "ReceiveNewsletter",
                    "NewsletterEmail", "PrivacyFriend", "PrivacyFavorite", "PrivacyMission", "PrivacyFriendCheck", "Category", "Instrument"}) {
                if (c.body().has(f) && !c.body().get(f).isJsonNull()) m.addProperty(f, c.str(f));
            }
            if (c.body().has("InsForMember")) {
                for (com.google.gson.JsonElement i : c.state().seedList("memberInstruments")) {
                    if (c.str("InsForMember").equals(State.str(i.getAsJsonObject(), "ID"))) {
                        m.addProperty("InsForMemberName", State.str(i.getAsJsonObject(), "Name"));
                    }
                }
            }
            return c.state().user(m);
        });
        r.post("api/v3_9/Member/DeleteAccount", c -> {
            JsonObject m = c.member();
            String no = c.str("MemberNo").isEmpty() ? State.str(m, "MemberNo") : c.str("MemberNo");
            if (!no.equals(State.str(m, "MemberNo")) || !c.state().members.containsKey(no)) {
                throw new Call.Fail(State.E_ACCOUNT_GONE);
            }
            c.state().members.remove(no);
            c.state().tokens.values().removeIf(no::equals);
            return null;
        });

        // ---- account binding ----
        r.post("api/MemberBinding/GetAll", c -> bindList(c.member()));
        // BindAcountReqEntity: BindType + Phone {CountryCode, Phone, VerifyCode} or SocialMedia {SocialID, Wechat_OpenID}
        r.post("api/MemberBinding/BindingAccount", c -> {
            JsonObject m = c.member();
            String type = c.need("BindType");
            String account;
            if (PHONE.equals(type)) {
                account = c.need("Phone.Phone");
                c.state().checkVerifyCode(account, c.need("Phone.VerifyCode"));
                m.addProperty("Phone", account);
            } else {
                account = c.need("SocialMedia.SocialID");
            }
            bind(c.state(), m, type, account);
            return bindList(m);
        });
        r.post("api/MemberBinding/UnBindingAccount", c -> {
            JsonObject m = c.member();
            unbind(m, c.need("BindType"));
            return bindList(m);
        });
        // older binding: BindType, BindAccount (+ VerifyCode and Password for phone and email)
        r.post("api/Member_v2/BindingAccount", c -> {
            JsonObject m = c.member();
            String type = c.need("BindType");
            String account = c.need("BindAccount");
            if (PHONE.equals(type) || EMAIL.equals(type)) {
                c.state().checkVerifyCode(account, c.need("VerifyCode"));
                m.addProperty(PHONE.equals(type) ? "Phone" : "Email", account);
                if (!c.str("Password").isEmpty() && !State.plainPassword(c.str("Password")).isEmpty()) {
                    m.addProperty("_password", State.plainPassword(c.str("Password")));
                }
            }
            bind(c.state(), m, type, account);
            return c.state().user(m);
        });
        r.post("api/Member_v2/UnBindingAccount", c -> {
            JsonObject m = c.member();
            unbind(m, c.need("BindType"));
            return c.state().user(m);
        });
        // String: whether the account is free to bind ("0") or already bound to a member ("1")
        r.post("api/Member_v2/CheckBinding", c -> {
            String type = c.need("BindType");
            String account = c.need("BindAccount");
            if (!c.str("VerifyCode").isEmpty() && (PHONE.equals(type) || EMAIL.equals(type))) {
                String issued = c.state().verifyCodes.get(account);
                if (issued == null || !issued.equals(c.str("VerifyCode"))) throw new Call.Fail(State.E_WRONG_VERIFY_CODE);
            }
            return bound(c.state(), type, account) == null ? "0" : "1";
        });

        // ---- avatars: List<GartetorImage> {ID, Url, IsMain}; requests name one by ImgID (its ID or Url) ----
        r.post("api/Member/HeadShotList", c -> avatars(c.state(), c.member()));
        r.post("api/Activitie/HeadShotList", c -> {
            JsonObject m = c.state().members.get(c.need("MemberNo"));
            if (m == null) throw new Call.Fail(State.E_NO_SUCH_MEMBER);
            return avatars(c.state(), m);
        });
        r.post("api/Member/HeadShotMain", c -> {
            JsonObject m = c.member();
            JsonObject img = avatar(c.state(), m, c.need("ImgID"));
            m.addProperty("HeadShot", State.str(img, "Url"));
            return avatars(c.state(), m);
        });
        r.post("api/Member/HeadShotDelete", c -> {
            JsonObject m = c.member();
            JsonObject img = avatar(c.state(), m, c.need("ImgID"));
            c.state().table("avatars").remove(State.str(img, "ID"));
            if (State.str(img, "Url").equals(State.str(m, "HeadShot"))) m.addProperty("HeadShot", "");
            return avatars(c.state(), m);
        });
        // multipart upload "UploadedImage": GartetorImage, which becomes the avatar (or the cover)
        r.post(c -> upload(c, "HeadShot"), "api/Member/UploadHeadShot");
        r.post(c -> upload(c, "Cover"), "api/Member/UploadCover");
    }

    // ---- helpers ----

    static String sendCode(Call c, String account) {
        c.state().issueVerifyCode(account);
        return c.state().now();
    }

    static void checkPassword(JsonObject m, String account, String sent) throws Call.Fail {
        if (m == null) throw new Call.Fail(State.E_NOT_REGISTERED).pair("MemberNo", "").pair("Account", account);
        String stored = State.str(m, "_password");
        if (stored.isEmpty() || !(stored.equals(sent) || stored.equals(State.plainPassword(sent)))) {
            throw new Call.Fail(State.E_WRONG_PASSWORD);
        }
    }

    static JsonObject accountMember(State s, String account) throws Call.Fail {
        JsonObject m = s.memberByField(account.contains("@") ? "Email" : "Phone", account);
        if (m == null) throw new Call.Fail(State.E_NOT_REGISTERED).pair("Account", account);
        return m;
    }

    /**
     * WeChat's sign-in code is, in WeChat's OAuth flow, sent by the backend to WeChat's servers
     * and exchanged once, within minutes, for the user's ids and profile. This stub calls nothing.
     * It builds the union id, open id, name and avatar from the code text, so sending the same
     * code again always gives the same WeChat user.
     */
    static JsonObject wechatInfo(String code) {
        JsonObject info = new JsonObject();
        info.addProperty("Name", "WeChat " + code);
        info.addProperty("Email", "");
        info.addProperty("SocialID", "wxu_" + code);
        info.addProperty("Wechat_OpenID", "wxo_" + code);
        info.addProperty("HeadShot", Files.PREFIX + "img/wechat-" + code + ".png");
        return info;
    }

    /** The member bound to a social account, made (and bound) when new. */
    static JsonObject socialMember(Call c, String type, String socialId, JsonObject media) throws Call.Fail {
        State s = c.state();
        JsonObject m = bound(s, type, socialId);
        if (m == null) {
            m = s.newMember();
            m.addProperty("LoginType", type);
            m.addProperty("SoacilID", socialId);
            String name = State.str(media, "Name");
            if (!name.isEmpty()) m.addProperty("Name", name);
            if (!State.str(media, "Email").isEmpty()) m.addProperty("Email", State.str(media, "Email"));
            if (!State.str(media, "HeadShot").isEmpty()) m.addProperty("HeadShot", State.str(media, "HeadShot"));
            bind(s, m, type, socialId);
        }
        return m;
    }

    /** The member that has an account of a login type bound (phone and email: its own field). */
    static JsonObject bound(State s, String type, String account) {
        if (PHONE.equals(type)) return s.memberByField("Phone", account);
        if (EMAIL.equals(type)) return s.memberByField("Email", account);
        for (JsonObject m : s.members.values()) {
            for (com.google.gson.JsonElement b : State.arr(m, "MemberBinding")) {
                JsonObject o = b.getAsJsonObject();
                if (type.equals(State.str(o, "LoginType")) && account.equals(State.str(o, "Account"))) return m;
            }
        }
        return null;
    }

    static void bind(State s, JsonObject m, String type, String account) throws Call.Fail {
        JsonObject other = bound(s, type, account);
        if (other != null && other != m) throw new Call.Fail(State.E_ALREADY_REGISTERED).pair("Account", account);
        removeBinding(m, type);
        JsonArray list = m.has("MemberBinding") ? m.getAsJsonArray("MemberBinding") : new JsonArray();
        JsonObject b = new JsonObject();
        b.addProperty("LoginType", type);
        b.addProperty("Account", account);
        b.addProperty("Binding", "1");
        b.addProperty("Using", type.equals(State.str(m, "LoginType")) ? "1" : "0");
        list.add(b);
        m.add("MemberBinding", list);
    }

    /** Unbinds an account; the one the member signs up with can't be unbound. */
    static void unbind(JsonObject m, String type) throws Call.Fail {
        if (type.equals(State.str(m, "LoginType"))) throw new Call.Fail(State.E_NOT_ALLOWED);
        removeBinding(m, type);
        if (PHONE.equals(type)) m.addProperty("Phone", "");
    }

    static void removeBinding(JsonObject m, String type) {
        JsonArray list = State.arr(m, "MemberBinding");
        JsonArray kept = new JsonArray();
        for (com.google.gson.JsonElement b : list) {
            if (!type.equals(State.str(b.getAsJsonObject(), "LoginType"))) kept.add(b);
        }
        m.add("MemberBinding", kept);
    }

    /** BindListEntity {BindList: [{BindType, BindAccount, IsBinding}]} for every login type. */
    static JsonObject bindList(JsonObject m) {
        JsonArray list = new JsonArray();
        for (String type : new String[]{"0", "1", "2", "3", "4", "5"}) {
            String account = "";
            if (PHONE.equals(type)) account = State.str(m, "Phone");
            else if (EMAIL.equals(type)) account = State.str(m, "Email");
            for (com.google.gson.JsonElement b : State.arr(m, "MemberBinding")) {
                if (type.equals(State.str(b.getAsJsonObject(), "LoginType"))) account = State.str(b.getAsJsonObject(), "Account");
            }
            JsonObject o = new JsonObject();
            o.addProperty("BindType", type);
            o.addProperty("BindAccount", account);
            o.addProperty("IsBinding", account.isEmpty() ? "0" : "1");
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("BindList", list);
        return out;
    }

    static JsonArray avatars(State s, JsonObject m) {
        JsonArray a = new JsonArray();
        for (JsonObject img : s.table("avatars").values()) {
            if (State.str(m, "MemberNo").equals(State.str(img, "MemberNo"))) {
                JsonObject o = img.deepCopy();
                o.remove("MemberNo");
                o.addProperty("IsMain", State.str(img, "Url").equals(State.str(m, "HeadShot")) ? "1" : "0");
                a.add(o);
            }
        }
        return a;
    }

    static JsonObject avatar(State s, JsonObject m, String id) throws Call.Fail {
        JsonObject img = s.table("avatars").get(id);
        if (img == null) {
            for (JsonObject o : s.table("avatars").values()) if (id.equals(State.str(o, "Url"))) img = o;
        }
        if (img == null || !State.str(m, "MemberNo").equals(State.str(img, "MemberNo"))) throw new Call.Fail(State.E_NOT_FOUND);
        return img;
    }

    static Object upload(Call c, String field) throws Call.Fail {
        JsonObject m = c.member();
        byte[] bytes = c.file("UploadedImage");
        if (bytes == null && !c.files().isEmpty()) bytes = c.files().values().iterator().next();
        if (bytes == null || bytes.length == 0) throw new Call.Fail(State.E_PARAMETER).word("UploadedImage");
        String id = c.state().newId("IMG");
        Files.UPLOADS.put(id, bytes);
        String url = Files.PREFIX + "upload/" + id;
        JsonObject img = new JsonObject();
        img.addProperty("ID", id);
        img.addProperty("Url", url);
        img.addProperty("MemberNo", State.str(m, "MemberNo"));
        if ("HeadShot".equals(field)) c.state().table("avatars").put(id, img);
        m.addProperty(field, url);
        JsonObject out = img.deepCopy();
        out.remove("MemberNo");
        return out;
    }
}
