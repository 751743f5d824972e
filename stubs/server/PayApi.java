// Stand-in for the app's backend: VIP items and payment, a billing service. Orders are kept, but
// no payment goes through: every order stays unpaid. A user's VIP (Store.User.hasVip and a row of
// the table vips with its end date) is set only by test code.
package server;

import java.text.SimpleDateFormat;

public class PayApi {

    /** A VIP item; type is a VipProductTypeEnum name. */
    public static class Item {
        public String itemId;
        public String type;
        public String price;
        public String desc;
    }

    public static class Order {
        public String outTradeNo;
        public String userId;
        public String itemId;
        public boolean paid;
    }

    /** The end of a user's VIP, yyyy-MM-dd HH:mm:ss. */
    public static class Vip {
        public String userId;
        public String endTime;
    }

    static void routes() {
        Backend.get("pay/items", req -> {
            req.user();
            return Store.table("payItems", Item.class);
        });
        Backend.post("pay/ali/str", req -> {
            Order order = newOrder(req);
            Item item = item(order.itemId);
            return Backend.map("outTradeNo", order.outTradeNo, "orderStr", "out_trade_no=" + order.outTradeNo
                    + "&total_amount=" + item.price + "&subject=" + req.param("desc"));
        });
        Backend.get("pay/ali/{outTradeNo}", PayApi::paid);
        Backend.post("wx/pay", req -> {
            Order order = newOrder(req);
            return Backend.map("outTradeNo", order.outTradeNo, "codeUrl", "weixin://wxpay/bizpayurl?pr=" + order.outTradeNo);
        });
        Backend.get("wx/code/{outTradeNo}", PayApi::paid);
        Backend.get("pay/items/detail", PayApi::vipDetail);
    }

    static Item item(String itemId) {
        for (Item item : Store.table("payItems", Item.class)) {
            if (item.itemId.equals(itemId)) {
                return item;
            }
        }
        throw Backend.fail("套餐不存在");
    }

    static Order newOrder(Backend.Req req) {
        Order order = new Order();
        order.userId = req.user().id;
        order.itemId = item(req.param("itemId")).itemId;
        order.outTradeNo = "VIP" + Store.newId();
        Store.table("orders", Order.class).add(order);
        return order;
    }

    /** Whether the caller's order is paid: billing is a stand-in, so never. */
    static Object paid(Backend.Req req) {
        String userId = req.user().id;
        for (Order order : Store.table("orders", Order.class)) {
            if (order.outTradeNo.equals(req.path("outTradeNo")) && order.userId.equals(userId)) {
                return order.paid;
            }
        }
        throw Backend.fail("订单不存在");
    }

    /** The caller's VIP end time and the whole days left until it. */
    static Object vipDetail(Backend.Req req) throws Exception {
        Store.User user = req.user();
        for (Vip vip : Store.table("vips", Vip.class)) {
            if (user.hasVip && vip.userId.equals(user.id)) {
                long left = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(vip.endTime).getTime() - System.currentTimeMillis();
                return Backend.map("days", Math.max(0, left / 86400000L), "endTime", vip.endTime);
            }
        }
        throw Backend.fail("您还不是会员");
    }
}
