/*
 * Loading dialog built on BaseDialog, using the noBgDialog style and the dialog_load layout, with
 * its window centered.
 */
package ltd.hyct.examaia.dialog;

import android.content.Context;
import android.view.Gravity;

import ltd.hyct.examaia.core.BaseDialog;
import ltd.ityll.pianopre_school_education.R;

/**
 * Description:loadingdialog
 */
public class LoadDialog extends BaseDialog {
    public LoadDialog(Context context) {
        super(context, R.style.noBgDialog);
    }

    @Override
    protected void initView() {
        // getWindow() may return null, so gravity is only set when a window exists.
        if (getWindow() != null) {
            getWindow().setGravity(Gravity.CENTER);
        }
    }

    @Override
    protected int getContextViewId() {
        return R.layout.dialog_load;
    }

}
