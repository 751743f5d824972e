/*
 * Base for dialogs, using a translucent style unless a theme id is passed. On creation it sets the
 * subclass's layout, gives the window full width and wrapped height, then calls initView, so
 * initView can find views in the content already set.
 */
package ltd.hyct.examaia.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import ltd.ityll.pianopre_school_education.R;

public abstract class BaseDialog extends Dialog implements View.OnClickListener {

    protected abstract int getContextViewId();
    protected abstract void initView();

    public BaseDialog(Context context) {
        super(context, R.style.dialogTranslucent);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContextViewId());
        setShow();
        this.initView();
    }

    /**
     * Does nothing unless a subclass overrides it; implementing View.OnClickListener lets the
     * dialog itself be passed to setOnClickListener.
     */
    @Override
    public void onClick(View v) {

    }

    private void setShow() {
        if (getWindow() != null) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            getWindow().setAttributes(layoutParams);
        }
    }
}
