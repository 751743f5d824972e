/*
 * Hosts any BaseFragment in its own activity. startFragmentInNewActivity puts the fragment's class
 * and arguments into the intent; onCreate builds a new instance with the no-arg constructor, gives
 * it those arguments and adds it to the holder container. Back presses go to BackHandlerHelper
 * first.
 */
package ltd.hyct.examaia.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ltd.hyct.examaia.util.BackHandlerHelper;
import ltd.ityll.pianopre_school_education.R;

public class FragmentHolderActivity extends BaseActivity {

    private FrameLayout holder;
    private static final String FRAGMENTCLASS = "FRAGMENTCLASS";
    private static final String FRAGMENTEXTRA = "FRAGMENTEXTRA";
    private LinearLayout llRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        llRoot = findViewById(R.id.ll_root);
        holder = findViewById(R.id.holder);
        // On recreation the fragment manager restores the fragment itself, so adding it again here
        // would make a second copy.
        if (savedInstanceState==null && getIntent()!=null){
            Class<? extends BaseFragment> hisClass = ( Class<? extends BaseFragment>) getIntent().getSerializableExtra(FRAGMENTCLASS);
            if (hisClass!=null){
                try {
                    // Needs a public no-arg constructor; any failure is printed and leaves the
                    // holder empty.
                    BaseFragment fragment = hisClass.newInstance();
                    Bundle bundle = getIntent().getBundleExtra(FRAGMENTEXTRA);
                    if (bundle!=null){
                        fragment.setArguments(getIntent().getBundleExtra(FRAGMENTEXTRA));
                    }
                    // The fragment's simple class name serves as its tag.
                    getSupportFragmentManager().beginTransaction().add(R.id.holder,fragment,fragment.getClass().getSimpleName()).commit();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    protected int getContentView() {
        return R.layout.activity_fragment_holder;
    }


    /**
     * Only the class and the argument bundle are passed on; other state set on the given instance
     * does not reach the new activity.
     */
    public static void startFragmentInNewActivity(Activity activity , BaseFragment fragment){
        Intent intent = new Intent(activity, FragmentHolderActivity.class);
        intent.putExtra(FRAGMENTCLASS,fragment.getClass());
        intent.putExtra(FRAGMENTEXTRA,fragment.getArguments());
        activity.startActivity(intent);
    }



    @Override
    public void onBackPressed() {
        // The activity's default back handling runs only when BackHandlerHelper does not handle
        // the press.
        if (!BackHandlerHelper.handleBackPress(this)) {
            super.onBackPressed();
        }
    }


}
