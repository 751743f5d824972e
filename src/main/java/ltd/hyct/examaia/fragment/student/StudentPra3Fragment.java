/*
 * A minimal fragment that only inflates fragment_student_pra3; StudentPractiseFragment uses it as
 * its third tab.
 */
package ltd.hyct.examaia.fragment.student;

import android.os.Bundle;

import ltd.hyct.examaia.core.BaseFragment;
import ltd.ityll.pianopre_school_education.R;

public class StudentPra3Fragment extends BaseFragment {
    public static StudentPra3Fragment newInstance() {
        Bundle bundle = new Bundle();
        StudentPra3Fragment fragment = new StudentPra3Fragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    protected int setContentView() {
        return R.layout.fragment_student_pra3;
    }
}
