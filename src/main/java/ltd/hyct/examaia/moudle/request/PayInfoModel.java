/*
 * Mutable holder for a payment request's coupon record id, item id, out trade number and
 * description. It is built with the no-argument constructor and filled through setters.
 */
package ltd.hyct.examaia.moudle.request;

public class PayInfoModel {
    /**
     * Every field stays null until its setter is called.
     */
    private String couponRecordId;
    private String itemId;
    private String outTradeNo;
    private String desc;




    public String getCouponRecordId() {
        return couponRecordId;
    }

    public void setCouponRecordId(String couponRecordId) {
        this.couponRecordId = couponRecordId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
