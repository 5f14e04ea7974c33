/*
 * Part of the stand-in for the app's backend (see ApiStandIn): payments and credits. Orders for
 * credits, products and VIP by Alipay and AllPay, and for products and VIP by WeChat Pay, are
 * created and stay unpaid: only a test's own call (ApiStandIn.markOrderPaid, the payment
 * provider's notice) pays one. Spending credits on products (refused when short), redeem codes
 * and gift cards (each works once), invite codes, credit history, orders, VIP plans.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Each order endpoint first records an unpaid order in State through order and then reshapes it
 * for one provider with wxOrder, aliOrder or allPayOrder. The status, order list, credit and
 * redeem endpoints read the same State maps back.
 */
final class PaymentArea {
    private PaymentArea() {
    }

    static void register(ApiStandIn.Routes r) {
        // ---- orders: WxPayCreditOrder / AliPayCreditOrder / AllPayBuyCredit, unpaid ----
        // IAPType (credit pack), FriendNo (to a friend), ProductID(s), SubNo (VIP plan), DealerNo, LatLng
        r.post(c -> wxOrder(c, order(c, "WxPay", false)), "api/WxPay/BuyProduct", "api/WxPay/BuyVIP", "api/WxPay/BuyUserVIP");
        r.post(c -> aliOrder(order(c, "AliPay", false)), "api/AliPay/BuyCredit", "api/AliPay/BuyProduct");
        r.post(c -> aliOrder(order(c, "AliPay", true)), "api/AliPay/BuyCredit2Friend", "api/AliPay/BuyProduct2Friend");
        r.post(c -> allPayOrder(order(c, "AllPay", false)), "api/AllPay/BuyCredit", "api/AllPay/BuyProduct", "api/AllPay/BuyVIP", "api/AllPay/BuyUserVIP");
        r.post(c -> allPayOrder(order(c, "AllPay", true)), "api/AllPay/BuyCredit2Friend", "api/AllPay/BuyProduct2Friend");
        // a bare JSON string, not the envelope (the app reads the body as a String): "1" paid, "0" not
        // (R.string.api_pay_get_order_status): OrderNo, ProductID
        r.post("api/Pay/GetOrderStatus", c -> {
            JsonObject m = c.member();
            JsonObject o = c.state().orders.get(c.need("OrderNo"));
            if (o == null || !State.str(m, "MemberNo").equals(State.str(o, "MemberNo"))) throw new Call.Fail(State.E_NO_SUCH_ORDER);
            return new Call.Raw(new JsonPrimitive("1".equals(State.str(o, "Paid")) ? "1" : "0"));
        });
        // TransOrderHistory {TotalCount, List: TransOrder}: the member's orders, newest first, PageNum
        r.post("api/My/Orders", c -> {
            String no = c.memberNo();
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject o : c.state().orders.values()) if (no.equals(State.str(o, "MemberNo"))) mine.add(0, o);
            JsonArray list = new JsonArray();
            for (JsonObject o : CatalogArea.page(mine, c.integer("PageNum", 1), CatalogArea.PAGE_SIZE)) {
                JsonObject t = new JsonObject();
                t.addProperty("OrderNo", State.str(o, "OrderNo"));
                t.addProperty("Title", State.str(o, "Title"));
                t.addProperty("Description", State.str(o, "Pay") + (o.has("ToMemberNo") ? " for " + State.str(o, "ToMemberNo") : ""));
                t.addProperty("Cover", State.str(o, "Cover"));
                t.addProperty("OrderDate", State.str(o, "Date"));
                t.addProperty("Status", "1".equals(State.str(o, "Paid")) ? "Paid" : "Unpaid");
                t.addProperty("Price", State.str(o, "Price"));
                list.add(t);
            }
            JsonObject out = new JsonObject();
            out.addProperty("TotalCount", mine.size());
            out.add("List", list);
            return out;
        });

        // ---- credits ----
        // GartetorUser after buying ProductIDs with credits: refused when short or all owned
        r.post("api/Redeem/Credit", c -> {
            JsonObject m = c.member();
            String no = State.str(m, "MemberNo");
            State s = c.state();
            List<String> buy = new ArrayList<>();
            int total = 0;
            for (String id : CatalogArea.ids(c, "ProductIDs")) {
                JsonObject p = s.productOrFail(id);
                if (!"1".equals(State.str(p, "SellStatus"))) throw new Call.Fail(State.E_NOT_ALLOWED).word(State.str(p, "Title"));
                if (s.owned(no).containsKey(id)) continue;
                buy.add(id);
                total += p.has("Credit") ? p.get("Credit").getAsInt() : 0;
            }
            if (buy.isEmpty()) throw new Call.Fail(State.E_ALREADY_OWNED);
            s.addCredits(m, -total, "Bought with credits", String.join(",", buy));
            for (String id : buy) s.own(no, id);
            return s.user(m);
        });
        // List<CreditHistory> {Title, SubTitle, TransDate, Credit}, newest first
        r.post("api/Member/TransRecord", c -> {
            JsonArray out = new JsonArray();
            List<JsonObject> h = c.state().history.getOrDefault(c.memberNo(), new ArrayList<>());
            for (int i = h.size() - 1; i >= 0; i--) out.add(h.get(i).deepCopy());
            return out;
        });
        // List<UserSubscription>: the VIP plans
        r.post("api/Subscription/GetVIPList", c -> c.state().seedList("vipPlans"));

        // ---- codes (each works once) ----
        // String: the code again when it can be redeemed (Code)
        r.post("api/Redeem/CheckGiftCard", c -> usable(c, c.need("Code")).get("Code").getAsString());
        // Reward {Content, Cover, Type, Msg} of a redeem code or gift card (Code): credits or products
        r.post("api/V3_5_Redeem/GiftCard", c -> {
            JsonObject m = c.member();
            JsonObject code = usable(c, c.need("Code"));
            State s = c.state();
            String no = State.str(m, "MemberNo");
            code.addProperty("UsedBy", no);
            code.addProperty("UsedDate", s.now());
            int credits = code.has("Credits") ? code.get("Credits").getAsInt() : 0;
            List<String> products = CatalogArea.strings(State.arr(code, "ProductIDs"));
            if (credits > 0) s.addCredits(m, credits, State.str(code, "Title"), State.str(code, "Code"));
            for (String id : products) s.give(no, id);
            JsonObject reward = new JsonObject();
            String type = products.isEmpty() ? "3" : credits > 0 ? "4"
                    : "2".equals(State.str(s.products.get(products.get(0)), "ProductType")) ? "2" : "1";
            reward.addProperty("Type", type);
            reward.addProperty("Content", products.isEmpty() ? String.valueOf(credits) : String.join(",", products));
            reward.addProperty("Cover", products.isEmpty() ? "" : State.str(s.products.get(products.get(0)), "Cover"));
            reward.addProperty("Msg", "You got " + State.str(code, "Title") + ".");
            JsonObject redeemed = new JsonObject();
            redeemed.addProperty("Title", State.str(code, "Title"));
            redeemed.addProperty("SubTitle", State.str(code, "Code"));
            redeemed.addProperty("RedeemDate", s.now());
            redeemed.addProperty("MemberNo", no);
            s.table("redeemHistory").put(s.newId("R"), redeemed);
            return reward;
        });
        // Reward: another member's invite code (InviteCode); both get the seed's inviteReward credits, once
        r.post("api/Redeem/InviteCode", c -> {
            JsonObject m = c.member();
            String code = c.need("InviteCode");
            JsonObject inviter = c.state().memberByField("InviteCode", code);
            if (inviter == null || inviter == m) throw new Call.Fail(State.E_NO_SUCH_CODE).word(code);
            if ("1".equals(State.str(m, "IsInvite"))) throw new Call.Fail(State.E_CODE_USED).word(code);
            int n = c.state().seed.has("inviteReward") ? c.state().seed.get("inviteReward").getAsInt() : 0;
            m.addProperty("IsInvite", "1");
            c.state().addCredits(m, n, "Invite code", code);
            c.state().addCredits(inviter, n, "Friend joined", State.str(m, "Name"));
            JsonObject reward = new JsonObject();
            reward.addProperty("Type", "3");
            reward.addProperty("Content", String.valueOf(n));
            reward.addProperty("Cover", "");
            reward.addProperty("Msg", "You got " + n + " credits.");
            return reward;
        });
        // List<RedeemHistory> {Title, SubTitle, RedeemDate}
        r.post("api/Redeem/History", c -> {
            String no = c.memberNo();
            JsonArray out = new JsonArray();
            for (JsonObject h : c.state().table("redeemHistory").values()) {
                if (no.equals(State.str(h, "MemberNo"))) {
                    JsonObject v = h.deepCopy();
                    v.remove("MemberNo");
                    out.add(v);
                }
            }
            return out;
        });
    }

    // ---- helpers ----

    static JsonObject usable(Call c, String code) throws Call.Fail {
        JsonObject o = c.state().redeemCodes.get(code.trim().toUpperCase(java.util.Locale.ROOT));
        if (o == null) throw new Call.Fail(State.E_NO_SUCH_CODE).word(code);
        if (o.has("UsedBy")) throw new Call.Fail(State.E_CODE_USED).word(code);
        return o;
    }

    /** A new unpaid order from the request: a credit pack, products or a VIP plan, for the member or a friend. */
    static JsonObject order(Call c, String pay, boolean forFriend) throws Call.Fail {
        JsonObject m = c.member();
        State s = c.state();
        JsonObject o = new JsonObject();
        o.addProperty("OrderNo", s.newId(pay.toUpperCase(java.util.Locale.ROOT) + System.currentTimeMillis() % 100000));
        o.addProperty("MemberNo", State.str(m, "MemberNo"));
        o.addProperty("Pay", pay);
        o.addProperty("Paid", "0");
        o.addProperty("Date", s.now());
        String friend = c.str("FriendNo");
        if (forFriend || !friend.isEmpty()) {
            if (!s.members.containsKey(friend)) throw new Call.Fail(State.E_NO_SUCH_MEMBER);
            o.addProperty("ToMemberNo", friend);
        }
        String iap = c.str("IAPType");
        String sub = c.str("SubNo");
        List<String> products = CatalogArea.ids(c, "ProductIDs");
        if (products.isEmpty()) products = CatalogArea.ids(c, "ProductID");
        if (!iap.isEmpty()) {
            JsonObject pack = find(s.seedList("creditPacks"), "IAPID", iap);
            o.addProperty("Kind", "Credit");
            o.addProperty("Credits", pack.get("Credits").getAsInt());
            o.addProperty("Price", State.str(pack, "Price"));
            o.addProperty("Title", pack.get("Credits").getAsInt() + " credits");
        } else if (!sub.isEmpty()) {
            JsonObject plan = find(s.seedList("vipPlans"), "SubNo", sub);
            o.addProperty("Kind", "VIP");
            o.addProperty("VipDays", plan.get("Days").getAsInt());
            o.addProperty("Price", State.str(plan, "Price"));
            o.addProperty("Title", State.str(plan, "Title"));
        } else if (!products.isEmpty()) {
            JsonArray ids = new JsonArray();
            double price = 0;
            for (String id : products) {
                JsonObject p = s.productOrFail(id);
                ids.add(id);
                price += p.has("Price") ? p.get("Price").getAsDouble() : 0;
                o.addProperty("Cover", State.str(p, "Cover"));
            }
            o.addProperty("Kind", "Product");
            o.add("ProductIDs", ids);
            o.addProperty("Price", String.format(java.util.Locale.ROOT, "%.2f", price));
            o.addProperty("Title", State.str(s.products.get(products.get(0)), "Title") + (products.size() > 1 ? " +" + (products.size() - 1) : ""));
        } else {
            throw new Call.Fail(State.E_PARAMETER).word("IAPType");
        }
        if (!c.str("DealerNo").isEmpty()) o.addProperty("DealerNo", c.str("DealerNo"));
        s.orders.put(State.str(o, "OrderNo"), o);
        return o;
    }

    static JsonObject find(JsonArray list, String key, String value) throws Call.Fail {
        for (JsonElement e : list) if (value.equals(State.str(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        throw new Call.Fail(State.E_NOT_FOUND).word(value);
    }

    /** WxPayCreditOrder: what the WeChat SDK's PayReq takes, signed as WeChat Pay signs (MD5 of the sorted fields). */
    static JsonObject wxOrder(Call c, JsonObject o) {
        JsonObject w = new JsonObject();
        String no = State.str(o, "OrderNo");
        w.addProperty("OrderNo", no);
        w.addProperty("partnerid", State.str(c.state().seed, "wxPartnerId"));
        w.addProperty("prepayid", "wx" + no);
        w.addProperty("noncestr", Long.toHexString(Double.doubleToLongBits(Math.random())));
        w.addProperty("package", "Sign=WXPay");
        w.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
        // The sign is the uppercase MD5 of these five fields alone. WeChat Pay's own signing also
        // covers appid and appends "&key=" plus the merchant API key before hashing, so this value
        // differs from a sign that WeChat would produce or accept.
        w.addProperty("sign", md5("noncestr=" + State.str(w, "noncestr") + "&package=Sign=WXPay&partnerid=" + State.str(w, "partnerid")
                + "&prepayid=" + State.str(w, "prepayid") + "&timestamp=" + State.str(w, "timestamp")).toUpperCase(java.util.Locale.ROOT));
        return w;
    }

    /** AliPayCreditOrder {OrderNo, AliPayBody}: the order string the Alipay SDK takes. */
    static JsonObject aliOrder(JsonObject o) {
        JsonObject a = new JsonObject();
        a.addProperty("OrderNo", State.str(o, "OrderNo"));
        // This order string carries only out_trade_no, subject and total_fee, with no partner,
        // seller_id, sign or sign_type. The Alipay SDK's order string has to carry those and be
        // signed by the merchant.
        a.addProperty("AliPayBody", "out_trade_no=\"" + State.str(o, "OrderNo") + "\"&subject=\"" + State.str(o, "Title")
                + "\"&total_fee=\"" + State.str(o, "Price") + "\"");
        return a;
    }

    /** AllPayBuyCredit: the fields the AllPay (ECPay) SDK takes. */
    static JsonObject allPayOrder(JsonObject o) {
        JsonObject a = new JsonObject();
        a.addProperty("MerchantID", "2000132");
        a.addProperty("AppCode", "stand-in");
        a.addProperty("MerchantTradeNo", State.str(o, "OrderNo"));
        a.addProperty("MerchantTradeDate", State.str(o, "Date"));
        a.addProperty("TotalAmount", (int) Math.round(Double.parseDouble(State.str(o, "Price").isEmpty() ? "0" : State.str(o, "Price"))));
        a.addProperty("TradeDesc", State.str(o, "Kind"));
        a.addProperty("ItemName", State.str(o, "Title"));
        a.addProperty("OtpCode", "");
        return a;
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
