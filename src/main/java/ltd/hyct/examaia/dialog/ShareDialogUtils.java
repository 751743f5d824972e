/*
 * Builds and shows three dialogs: one anchored at the bottom for picking a user picture, one
 * centered for offering an app update, and one centered for retrying an install. Each static
 * method creates a Dialog with DailogStyle, inflates its layout, sizes and places the window,
 * shows it, and then wires clicks on its views. Action buttons pass the clicked view to the
 * caller's DealListener and then dismiss. The other buttons only dismiss.
 */
package ltd.hyct.examaia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import ltd.hyct.examaia.util.UIUtils;
import ltd.ityll.pianopre_school_education.R;

public class ShareDialogUtils {
    /**
     * Callback for the action buttons. The view passed in is the clicked button, so a caller that
     * shares one listener across buttons can tell them apart by its id.
     */
    public interface DealListener {
        void dealClick(View view);
    }

    public static void showSetUserImgDailog(Context context, DealListener listener) {
        Dialog dialog = new Dialog(context, R.style.DailogStyle);
        View contentView = LayoutInflater.from(context).inflate(R.layout.dailog_select_user_pic, null, false);
        dialog.setContentView(contentView);
        // Back press and outside touches are both disabled, so this dialog closes only through the
        // view_dialog_select_user_pic view, the cancel button or one of the two actions.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        // lp goes back through setAttributes below so the window applies the new width, taken from
        // UIUtils.getScreenInfo(true, context), along with the bottom gravity.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = UIUtils.getScreenInfo(true, context);
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(lp);
        dialog.show();
        contentView.findViewById(R.id.view_dialog_select_user_pic).setOnClickListener((v) -> {
            dialog.dismiss();
        });

        ((TextView) contentView.findViewById(R.id.tv_take_camera)).setOnClickListener((v) -> {
            listener.dealClick(v);
            dialog.dismiss();
        });

        ((TextView) contentView.findViewById(R.id.tv_selec_photolist)).setOnClickListener((v) -> {
            listener.dealClick(v);
            dialog.dismiss();
        });

        ((TextView) contentView.findViewById(R.id.tv_cancel)).setOnClickListener((v) -> {
            dialog.dismiss();
        });
    }

    public static void installApk(Context context, DealListener listener,String description) {
        Dialog dialog = new Dialog(context, R.style.DailogStyle);
        View contentView = LayoutInflater.from(context).inflate(R.layout.intsall_apk_dailog_view, null, false);
        dialog.setContentView(contentView);
        // Unlike the picture dialog, this one stays cancelable and also closes on an outside
        // touch.
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = UIUtils.getScreenInfo(true, context);
        // Both dimensions are set, the width from getScreenInfo(true, ...) and the height from
        // getScreenInfo(false, ...), with the window centered.
        lp.height = UIUtils.getScreenInfo(false, context);
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        dialog.show();


        // The caller's description fills tv_update_description. It is found after show(), on the
        // content view that was already inflated.
        TextView textView=(TextView)contentView.findViewById(R.id.tv_update_description);
        textView.setText(description);

        ((TextView) contentView.findViewById(R.id.tv_update)).setOnClickListener((v) -> {
            listener.dealClick(v);
            dialog.dismiss();
        });

        ((TextView) contentView.findViewById(R.id.tv_ignore)).setOnClickListener((v) -> {
            dialog.dismiss();
        });
    }
    /**
     * Same window setup as installApk but with no description text. The retry button calls the
     * listener, and cancel only dismisses.
     */
    public static void installApkAgain(Context context, DealListener listener) {
        Dialog dialog = new Dialog(context, R.style.DailogStyle);
        View contentView = LayoutInflater.from(context).inflate(R.layout.intsall_again_apk_dailog_view, null, false);
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = UIUtils.getScreenInfo(true, context);
        lp.height = UIUtils.getScreenInfo(false, context);
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        dialog.show();
        ((TextView) contentView.findViewById(R.id.tv_update_again)).setOnClickListener((v) -> {
            listener.dealClick(v);
            dialog.dismiss();
        });

        ((TextView) contentView.findViewById(R.id.tv_install_cancel)).setOnClickListener((v) -> {
            dialog.dismiss();
        });
    }

}
