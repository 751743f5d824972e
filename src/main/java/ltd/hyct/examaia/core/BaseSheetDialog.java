/*
 * Dialog that uses the animateDialog theme by default; on every show it centres its window and
 * sets it to display width minus 40 dp with wrapped height.
 */
package ltd.hyct.examaia.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ltd.hyct.examaia.util.UIUtils;
import ltd.ityll.pianopre_school_education.R;

public class BaseSheetDialog extends Dialog {


    public BaseSheetDialog(@NonNull Context context) {
        super(context,R.style.animateDialog);
    }

    public BaseSheetDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected BaseSheetDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * The layout attributes are applied after super.show(), so every show sets them again.
     */
    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        Display d = getWindow().getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用

        attributes.gravity = Gravity.CENTER;
        attributes.width = d.getWidth() - UIUtils.dip2px(getContext(), 40);
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(attributes);
    }
}
