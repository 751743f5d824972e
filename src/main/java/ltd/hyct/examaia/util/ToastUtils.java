/*
 * Shows short toasts from any thread through one Handler on the main looper, with the application
 * instance as the context.
 */
package ltd.hyct.examaia.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import ltd.hyct.examaia.App;

public class ToastUtils {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 可在任意线程调用，在主线程显示
     */
    public static void showToast(String msg) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Already on the main thread, so the toast shows at once instead of queueing behind
            // pending messages.
            Toast.makeText(App.getINSTANCE(), msg, Toast.LENGTH_SHORT).show();
        } else {
            handler.post(() -> Toast.makeText(App.getINSTANCE(), msg, Toast.LENGTH_SHORT).show());
        }
    }
}
