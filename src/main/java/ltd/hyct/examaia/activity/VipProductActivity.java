/*
 * Loads membership plans into a list and lets the user pick one plan and a payment channel, then
 * requests an order from the server. On the Alipay path the order string goes to the Alipay SDK on
 * a worker thread. On the WeChat path a QR code is shown for scanning. Both paths end in
 * PayCheckCallback, which closes the screen when the server reports the order paid and shows a
 * notice otherwise.
 */
package ltd.hyct.examaia.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.PayTask;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ltd.hyct.examaia.core.BaseActivity;
import ltd.hyct.examaia.enums.VipProductTypeEnum;
import ltd.hyct.examaia.moudle.PayResult;
import ltd.hyct.examaia.moudle.request.PayInfoModel;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.BaseDataIsStringCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.UIUtils;
import ltd.ityll.pianopre_school_education.R;

/**
 * 会员套餐：列出后台的套餐，用支付宝或微信支付；支付后以后台查询订单的结果为准。
 */
public class VipProductActivity extends BaseActivity {

    private RecyclerView rvVipProduct;
    private ImageView ivPayAli;
    private ImageView ivPayWx;
    private TextView tvNotice;
    /**
     * Plans from the last successful load; both the adapter and pay index into this list.
     */
    private List<PayItem> items = new ArrayList<>();
    /**
     * Index of the highlighted plan in items; it is reset to 0 on each load and changed by tapping
     * a row.
     */
    private int selected = 0;
    /**
     * false means Alipay, the initial choice. It is read again when the order reply arrives, to
     * choose between the QR dialog and the SDK.
     */
    private boolean payByWx = false;
    /**
     * Created on first use and reused for later orders.
     */
    private Dialog wxCodeDialog;

    @Override
    protected int getContentView() {
        return R.layout.activity_vip_product;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rvVipProduct = findViewById(R.id.rv_vip_product);
        ivPayAli = findViewById(R.id.iv_vip_product_pay_ali);
        ivPayWx = findViewById(R.id.iv_vip_product_pay_wx);
        tvNotice = findViewById(R.id.tv_vip_product_notice);

        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
        findViewById(R.id.ll_vip_product_pay_ali).setOnClickListener(v -> choosePayType(false));
        findViewById(R.id.ll_vip_product_pay_wx).setOnClickListener(v -> choosePayType(true));
        findViewById(R.id.tv_vip_product_pay).setOnClickListener(v -> pay());

        rvVipProduct.setLayoutManager(new LinearLayoutManager(this));
        rvVipProduct.setAdapter(new ProductAdapter());
        loadItems();
    }

    private void loadItems() {
        showLoadingDialog();
        HttpRequestUtil.mRequestInterface.getPayItems().enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String body) {
                dismissLoadingDialog();
                // On error the toast shows the body and the current list is kept.
                if (isError) {
                    toast(body);
                    return;
                }
                // The body is a JSON array whose objects map onto PayItem fields by name; an empty
                // body leaves the list empty.
                items.clear();
                if (!TextUtils.isEmpty(body)) {
                    Collections.addAll(items, GsonUtil.getInstance().getGson().fromJson(body, PayItem[].class));
                }
                selected = 0;
                rvVipProduct.getAdapter().notifyDataSetChanged();
            }
        });
    }

    private void choosePayType(boolean wx) {
        payByWx = wx;
        ivPayAli.setImageResource(wx ? R.mipmap.ic_choose_off : R.mipmap.ic_choose_on);
        ivPayWx.setImageResource(wx ? R.mipmap.ic_choose_on : R.mipmap.ic_choose_off);
    }

    private void pay() {
        // This guard protects items.get(selected) below, which would fail on an empty list.
        if (items.isEmpty()) {
            toast("暂无可开通的会员套餐");
            return;
        }
        PayInfoModel payInfoModel = new PayInfoModel();
        payInfoModel.setItemId(items.get(selected).itemId);
        payInfoModel.setDesc(getTypeName(items.get(selected).type));
        showLoadingDialog();
        BaseCallback callback = new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String body) {
                dismissLoadingDialog();
                if (isError) {
                    toast(body);
                    return;
                }
                try {
                    // The reply must carry outTradeNo, plus codeUrl for WeChat or orderStr for
                    // Alipay; a missing field or a non-JSON body lands in the catch below.
                    JSONObject object = new JSONObject(body);
                    if (payByWx) {
                        showWxCodeDialog(object.getString("outTradeNo"), object.getString("codeUrl"));
                    } else {
                        aliPay(object.getString("outTradeNo"), object.getString("orderStr"));
                    }
                } catch (JSONException e) {
                    toast("订单信息错误，请重试");
                }
            }
        };
        // Both endpoints take the same PayInfoModel and share the callback above.
        if (payByWx) {
            HttpRequestUtil.mRequestInterface.getWechatPayInfo(payInfoModel).enqueue(callback);
        } else {
            HttpRequestUtil.mRequestInterface.getPayInfo(payInfoModel).enqueue(callback);
        }
    }

    /**
     * payV2 blocks until the user leaves the payment page. The server check then starts back on
     * the main thread and carries the SDK's memo for the failure notice.
     */
    private void aliPay(String outTradeNo, String orderStr) {
        // 支付宝要求在子线程调起支付
        new Thread(() -> {
            Map<String, String> result = new PayTask(VipProductActivity.this).payV2(orderStr, true);
            runOnUiThread(() -> {
                PayResult payResult = new PayResult(result);
                showLoadingDialog();
                HttpRequestUtil.mRequestInterface.checkPayAli(outTradeNo).enqueue(new PayCheckCallback(payResult.getMemo()));
            });
        }).start();
    }

    private void showWxCodeDialog(String outTradeNo, String codeUrl) {
        if (wxCodeDialog == null) {
            wxCodeDialog = new Dialog(this, R.style.animateDialog);
            wxCodeDialog.setContentView(LayoutInflater.from(this).inflate(R.layout.dialog_vip_wx_code, null));
        }
        int size = UIUtils.dip2px(this, 200);
        ImageView ivCode = wxCodeDialog.findViewById(R.id.iv_dialog_vip_wx_code);
        // The QR bitmap encodes codeUrl and is 200 dp square.
        ivCode.setImageBitmap(CodeUtils.createImage(codeUrl, size, size, null));
        // The listener is set again on every call, so it queries the current outTradeNo rather
        // than one from an earlier order.
        wxCodeDialog.findViewById(R.id.tv_dialog_vip_wx_code_done).setOnClickListener(v -> {
            wxCodeDialog.dismiss();
            showLoadingDialog();
            // No memo is passed, so a failure notice here has no bracketed detail.
            HttpRequestUtil.mRequestInterface.wxCodeDetail(outTradeNo).enqueue(new PayCheckCallback(null));
        });
        wxCodeDialog.show();
    }

    /**
     * 后台返回订单是否已支付（true/false）。
     */
    private class PayCheckCallback extends BaseDataIsStringCallback {
        private String memo;

        /**
         * When memo is not empty, it is appended in full-width brackets to the failure notice.
         */
        PayCheckCallback(String memo) {
            this.memo = memo;
        }

        @Override
        public void responseInfo(boolean isError, String urlStr, String result) {
            dismissLoadingDialog();
            // Only the exact string "true" counts as paid. An error, "false" or anything else sets
            // the notice in tvNotice and toasts it; with a memo set, the text ends in "（memo）".
            if (!isError && "true".equals(result)) {
                toast("支付成功");
                finish();
                return;
            }
            String notice = "支付未完成，会员未开通" + (TextUtils.isEmpty(memo) ? "" : "（" + memo + "）");
            tvNotice.setText(notice);
            toast(notice);
        }
    }

    /**
     * Maps a plan type to its display name, used both for the list rows and for the order
     * description. null gives the generic name, and any unlisted constant takes the default
     * branch.
     */
    private String getTypeName(VipProductTypeEnum type) {
        if (type == null) return "会员";
        switch (type) {
            case MONTH:
                return "月度会员";
            case QUARTER:
                return "季度会员";
            case SEMESTER:
                return "学期会员";
            case YEAR:
                return "年度会员";
            default:
                return "特惠会员";
        }
    }

    /**
     * pay/items 返回的套餐
     */
    private static class PayItem {
        /**
         * Field names must match the keys in the plan list JSON; price is text shown after the ¥
         * sign.
         */
        String itemId;
        VipProductTypeEnum type;
        String price;
        String desc;
    }

    private class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; the row's
            // views are looked up again on each bind.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vip_product, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            PayItem item = items.get(position);
            ((TextView) holder.itemView.findViewById(R.id.tv_item_vip_product_name)).setText(getTypeName(item.type));
            ((TextView) holder.itemView.findViewById(R.id.tv_item_vip_product_price)).setText("¥" + item.price);
            ((TextView) holder.itemView.findViewById(R.id.tv_item_vip_product_desc)).setText(item.desc);
            // The selected row gets the highlight colour and all others white.
            holder.itemView.setBackgroundColor(Color.parseColor(position == selected ? "#FFE8D6" : "#FFFFFF"));
            holder.itemView.setOnClickListener(v -> {
                // The position is read at click time instead of using the bound position, which
                // can be stale after the list changes. The full refresh then moves the highlight.
                selected = holder.getAdapterPosition();
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
