/*
 * Broadcast receiver that checks the network through NetWorkUtil on every broadcast it gets. It
 * shows a toast only when the network can't be used and does nothing when the network is
 * available.
 */
package ltd.hyct.examaia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ltd.hyct.examaia.util.ToastUtils;
import ltd.hyct.examaia.util.common.NetWorkUtil;

/**
 * 网络状态变化时，断网则提示
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!NetWorkUtil.networkCanUse(context)) {
            ToastUtils.showToast("网络不可用，请检查网络设置");
        }
    }
}
