/*
 * Builds the student home screen: the cached name and avatar, a swipeable pager with one page per
 * joined class, and shortcuts that open class-specific screens for the selected page. fetchData
 * requests the class list, initViews inflates a page per class into classViews, VPAdapter serves
 * those views, and changData stores the selected class in currentClass and refreshes that page's
 * lesson count. The shortcut buttons read currentClass, so they only navigate once a class exists.
 * Scanning runs CaptureActivity under camera permission, and onActivityResult turns the decoded
 * JSON into a join-class or start-lesson request; a page's detail button opens a member dialog
 * that can also withdraw from the class.
 */
package ltd.hyct.examaia.fragment.student;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.reflect.TypeToken;
import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import ltd.hyct.examaia.activity.CaptureActivity;
import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.enums.SPEnum;
import ltd.hyct.examaia.fragment.student.clazz.StudentBackClassRecordFragment;
import ltd.hyct.examaia.fragment.student.clazz.StudentRecentClassFragment;
import ltd.hyct.examaia.fragment.student.exercise.StudentExerciseListFragment;
import ltd.hyct.examaia.fragment.student.help.StudentHelpListFragment;
import ltd.hyct.examaia.fragment.student.personal.StudentPersonInfoFragment;
import ltd.hyct.examaia.moudle.result.ResultClassBean;
import ltd.hyct.examaia.moudle.result.ResultClassMemberModel;
import ltd.hyct.examaia.moudle.result.student.ResultStudentClassList;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.SharePUtils;
import ltd.hyct.examaia.util.ToastUtils;
import ltd.hyct.examaia.util.UIUtils;
import ltd.hyct.examaia.util.common.DeviceUtil;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.hyct.examaia.weiget.MaxHeightRecyclerView;
import ltd.hyct.examaia.weiget.RoundImageView;
import ltd.ityll.pianopre_school_education.R;

import org.json.JSONException;
import org.json.JSONObject;

//首页
public class StudentHomeFragment extends BaseFragment {

    /**
     * Request code passed both to CaptureActivity.initParam and to startActivityForResult;
     * onActivityResult compares the returned result code against this same value.
     */
    public static final int CODE_QR_CAPTURE = 100;
    private RoundImageView ivHead;
    private TextView tvName;
    private ImageView ivScan, ivMessage;
    private SmartRefreshLayout refreshLayout;
    private ViewPager viewpager;
    private ColorTextView tvNodata;
    private ImageView ivClass, ivBackClass, ivHelp;
    /**
     * Classes from the last successful list response; index i here matches page i in classViews,
     * and changData indexes both lists with the same position.
     */
    private List<ResultClassBean> classBeanList = new ArrayList<>();
    /**
     * Class of the page currently shown, or null when the list is empty or not yet loaded; the
     * record, exercise and help buttons show a toast instead of navigating while it is null.
     */
    private ResultClassBean currentClass = null;
    private VPAdapter classAdapter;
    /**
     * Page views built by initViews, one per entry of classBeanList; VPAdapter takes its count and
     * pages from this list, not from classBeanList.
     */
    private List<View> classViews = new ArrayList<>();

    /**
     * The arguments bundle is empty; the fragment takes no parameters.
     */
    public static StudentHomeFragment newInstance() {
        Bundle args = new Bundle();
        StudentHomeFragment fragment = new StudentHomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_student_home;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvName = findViewById(R.id.tv_name);
        ivHead = findViewById(R.id.iv_head);
        ivScan = findViewById(R.id.iv_scan);
        ivMessage = findViewById(R.id.iv_message);
        refreshLayout = findViewById(R.id.refresh_layout);
        viewpager = findViewById(R.id.viewpager);
        tvNodata = findViewById(R.id.tv_nodata);
        ivClass = findViewById(R.id.iv_class);
        ivBackClass = findViewById(R.id.iv_back_class);
        ivHelp = findViewById(R.id.iv_help);

        //回课记录
        ivBackClass.setOnClickListener(v -> {
            // The class id is read from currentClass at click time, so it follows whichever page
            // the user has swiped to.
            if (currentClass != null)
                FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), StudentBackClassRecordFragment.newInstance(currentClass.getClassId()));
            else
                toast("还没有加入班级呢~");
        });

        //练琴记录
        ivClass.setOnClickListener(v -> {
            if (currentClass != null)
                FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), StudentExerciseListFragment.newInstance(currentClass.getClassId()));
            else
                toast("还没有加入班级呢~");
        });

        //扫描二维码
        ivScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Camera permission must be granted before CaptureActivity starts; the outcome
                // arrives through the two callbacks below.
                XXPermissions.with(getActivity())
                        .permission(Manifest.permission.CAMERA)
                        .request(new OnPermission() {
                            @Override
                            public void hasPermission(List<String> granted, boolean all) {
                                // all is true only when every requested permission was granted;
                                // otherwise the else branch shows a toast and no scanner opens.
                                if (all) {
                                    startActivityForResult(
                                            new Intent(getActivity(), CaptureActivity.class)
                                                    .putExtras(CaptureActivity.initParam(CODE_QR_CAPTURE))
                                            , CODE_QR_CAPTURE);
                                } else {
                                    ToastUtils.showToast("获取权限成功，部分权限未正常授予");
                                }
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean never) {
                                // never means the user chose not to be asked again, so the app can
                                // no longer prompt and sends the user to the system settings page
                                // instead.
                                if (never) {
                                    ToastUtils.showToast("被永久拒绝授权，请手动授予权限");
                                    XXPermissions.gotoPermissionSettings(getContext());
                                } else {
                                    ToastUtils.showToast("获取权限失败");
                                }
                            }
                        });
            }
        });

        //点击了帮助
        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as the other class buttons: without a selected class only a toast
                // appears.
                if (currentClass != null)
                    FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), StudentHelpListFragment.newInstance(currentClass.getClassId()));
                else
                    toast("还没有加入班级呢~");
            }
        });

        //点击了消息
        ivMessage.setOnClickListener(v -> FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), StudentMessageFragment.newInstance()));

        // Only pull-to-refresh is used; a refresh re-runs fetchData, and the callback in
        // getClassList ends the refresh animation.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(refreshLayout -> fetchData());

        //设置viewpage
        viewpager.setOffscreenPageLimit(10);                           //设置缓存页数
        viewpager.setPageMargin(DeviceUtil.dip2px(getHostActivity(), 10));      //设置相邻两页边框宽度
        // The adapter is set before any data arrives; classViews is still empty, so the pager
        // starts with zero pages.
        classAdapter = new VPAdapter();
        viewpager.setAdapter(classAdapter);
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each swipe updates currentClass and sends a lesson-count request for the new
                // page.
                changData(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        //点击头像
        ivHead.setOnClickListener(v -> FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), StudentPersonInfoFragment.newInstance()));

        // The first load runs here without a pull gesture, so finishRefresh in the callback is
        // then called with no refresh running.
        fetchData();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read again on every start, so a name or avatar saved to SharePUtils while another screen
        // was open shows when this fragment becomes visible again.
        getUserInfo();
    }

    /**
     * Single entry point for reloading classes, used at view creation, on pull-to-refresh and
     * after a successful withdrawal.
     */
    final void fetchData() {
        getClassList();
    }

    /**
     * 获取用户信息
     */
    private void getUserInfo() {
        // Both values come from local preferences, not the network; a missing key gives an empty
        // string.
        loadHeadImg(SharePUtils.getInstence().getStringData(SPEnum.USER_HEAD, ""), ivHead);
        tvName.setText(SharePUtils.getInstence().getStringData(SPEnum.USER_NAME, ""));
    }

    /**
     * 获取用户班级列表
     */
    private void getClassList() {
        // Requests page 1 with a page size of 100 in one call; no later pages are ever requested.
        HttpRequestUtil.mRequestInterface.queryPageByStudent("1", "100").enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String inData) {
                // Runs on every response, success or error, so the refresh spinner never stays
                // open after a reply.
                refreshLayout.finishRefresh();
                if (!isError) {
                    try {
                        ResultStudentClassList resultStudentClassList = GsonUtil.getInstance().getGson().fromJson(inData, ResultStudentClassList.class);
                        classBeanList.clear();
                        classBeanList.addAll(resultStudentClassList.items);
                        // Views must be rebuilt before notifyDataSetChanged, because the adapter's
                        // count and pages come from classViews; in the other order the pager would
                        // still show the old pages.
                        initViews();
                        classAdapter.notifyDataSetChanged();
                        // ViewPager does not call onPageSelected for the page it keeps showing
                        // after a reload. The current class is set here from that page instead.
                        // For an empty list it becomes null.
                        changData(viewpager.getCurrentItem());
                        // Example: two classes returned give two pages and hide tvNodata; zero
                        // classes hide the pager and show the empty message.
                        if (classBeanList.size() == 0) {
                            viewpager.setVisibility(View.INVISIBLE);
                            tvNodata.setVisibility(View.VISIBLE);
                        } else {
                            viewpager.setVisibility(View.VISIBLE);
                            tvNodata.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        // Any exception while parsing or rebuilding, such as a null items list
                        // passed to addAll, lands here and shows the empty state.
                        e.printStackTrace();
                        viewpager.setVisibility(View.INVISIBLE);
                        tvNodata.setVisibility(View.VISIBLE);
                    }
                } else {
                    toast(inData);
                    // A request error shows the server message and uses GONE, which also takes the
                    // pager out of layout, unlike the INVISIBLE used in the other branches.
                    viewpager.setVisibility(View.GONE);
                    tvNodata.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Inflates one page per class and wires its two buttons with that class captured in the
     * lambda, so each page acts on its own class whichever page is selected.
     */
    private void initViews() {
        classViews.clear();
        for (ResultClassBean classBean : classBeanList) {
            // Inflated with a null parent, so the XML root gets no layout parameters; the inner ll
            // is sized explicitly below.
            View view = LayoutInflater.from(getHostActivity()).inflate(R.layout.adapter_student_home_class, null);
            classViews.add(view);
            LinearLayout layout = view.findViewById(R.id.ll);
            TextView tvName = view.findViewById(R.id.tv_name);
            TextView tvDetail = view.findViewById(R.id.tv_detail);
            TextView tvClass = view.findViewById(R.id.tv_class);
            tvName.setText(classBean.getClassName());
            // Initial count from the list response; changData replaces this text with a
            // per-student count once the page is selected.
            tvClass.setText("已上 " + classBean.getClassHourNum() + " 节课");
            tvClass.setOnClickListener(v -> {
                //上课
                FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), StudentRecentClassFragment.newInstance(classBean.getClassId()));
            });
            tvDetail.setOnClickListener(v -> {
                // The loading dialog stays up until the member response arrives, and the callback
                // dismisses it first whatever the result.
                showLoadingDialog();
                HttpRequestUtil.mRequestInterface.queryAllClassMember(classBean.getClassId()).enqueue(new BaseCallback() {
                    @Override
                    public void responseInfo(boolean isError, String urlStr, String inData) {
                        dismissLoadingDialog();
                        if (!isError) {
                            try {
                                // TypeToken carries the generic List type to Gson, which a plain
                                // class literal cannot express.
                                List<ResultClassMemberModel> list = GsonUtil.getInstance().getGson().fromJson(inData, new TypeToken<List<ResultClassMemberModel>>() {
                                }.getType());
                                showClassMembersDialog(classBean, list);
                            } catch (Exception e) {
                                // A parse failure is only logged; no dialog and no toast appear.
                                e.printStackTrace();
                            }
                        } else {
                            toast(inData);
                        }
                    }
                });
            });
            // Each page's inner layout takes tvNodata's current width and the full height, so
            // pages line up with the empty-state view.
            layout.setLayoutParams(new LinearLayout.LayoutParams(tvNodata.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * An empty list only clears currentClass and sends nothing; otherwise the position must be
     * valid in both classBeanList and classViews, and the reply writes this student's lesson count
     * for that class into the page's tv_class text.
     */
    private void changData(int position) {
        if (classBeanList.size() == 0) {
            currentClass = null;
            return;
        }
        currentClass = classBeanList.get(position);
        // The TextView is captured before the request, so a late reply still updates the page it
        // was sent for even if the user has swiped away.
        TextView tvClass = (TextView) classViews.get(position).findViewById(R.id.tv_class);
        // The student id comes from preferences; an empty string is sent if none is stored.
        HttpRequestUtil.mRequestInterface.queryClassHourNumByStudent(currentClass.getClassId(), SharePUtils.getInstence().getStringData(SPEnum.USER_ID, "")).enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String inData) {
                // A request error is ignored here, and the page keeps its previous count.
                if (!isError)
                    try {
                        JSONObject data = new JSONObject(inData);
                        // optInt yields 0 when classHourNum is missing, so the text then shows
                        // zero lessons.
                        tvClass.setText("已上 " + data.optInt("classHourNum") + " 节课");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
        });
    }

    //扫描二维码返回
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only when the result code equals CODE_QR_CAPTURE and an Intent came back; any other
        // result goes straight to super.
        if (resultCode == CODE_QR_CAPTURE && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                return;
            }
            // result_type 1 carries decoded text, 2 means the scanner could not decode, and other
            // values are ignored.
            if (bundle.getInt("result_type") == 1) {
                String result = bundle.getString("result_string");
                try {
                    // The scanned text must be a JSON object; anything else throws, and the catch
                    // below shows the invalid-code toast.
                    JSONObject jsonObject = new JSONObject(result);
                    // optString returns an empty string for a missing key, so a payload without
                    // CLIENT_ID fails the check below and nothing happens.
                    String client_id = jsonObject.optString("CLIENT_ID");
                    String type = jsonObject.optString("type");
                    String name = jsonObject.optString("name");
                    String id = jsonObject.optString("id");
                    String classHourId = jsonObject.optString("classHourId");
                    // Codes for other clients, and types other than the two handled, are dropped
                    // without any message.
                    if ("APP_PianoPreEdu".equals(client_id)) {
                        if ("AC_join_class".equals(type)) {
                            //确认加入班级
                            showCommonConfirDialog(v -> {
                                dismissConfirDialog();
                                showLoadingDialog();
                                HttpRequestUtil.mRequestInterface.classAddStudentByQR(id).enqueue(new BaseCallback() {
                                    @Override
                                    public void responseInfo(boolean isError, String urlStr, String inData) {
                                        dismissLoadingDialog();
                                        if (isError) {
                                            ToastUtils.showToast(inData);
                                        } else {
                                            // Success only shows a toast; the pager keeps its
                                            // current pages until fetchData runs again.
                                            ToastUtils.showToast("加入成功!");
                                        }
                                    }
                                });
                            }, null, null, "确定加入" + name + " ?", "", "确定", "取消", true);
                        } else if ("AC_take_class".equals(type)) {
                            //开始上课
                            if (!TextUtils.isEmpty(classHourId))
                                showCommonConfirDialog(v -> {
                                    dismissConfirDialog();
                                    showLoadingDialog();
                                    HttpRequestUtil.mRequestInterface.addClassHourStudentByQR(classHourId).enqueue(new BaseCallback() {
                                        @Override
                                        public void responseInfo(boolean isError, String urlStr, String inData) {
                                            dismissLoadingDialog();
                                            if (isError) {
                                                ToastUtils.showToast(inData);
                                            } else {
                                                ToastUtils.showToast("开始上课!");
                                            }
                                        }
                                    });
                                }, null, null, "确定开始上课?", "", "确定", "取消", true);
                        }
                    }
                } catch (Exception e) {
                    ToastUtils.showToast("无效二维码，请检查后重试");
                }
            } else if (bundle.getInt("result_type") == 2) {
                ToastUtils.showToast("二维码解析失败");
            }
        }
        // Called for every result, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Created on first use and then reused; each call to showClassMembersDialog rebinds its views
     * for the given class.
     */
    protected Dialog classMemberDialog;

    /**
     * 班级详情
     */
    final void showClassMembersDialog(ResultClassBean classBean, List<ResultClassMemberModel> members) {
        // Only the first call inflates the layout; later calls look up the same views again.
        if (classMemberDialog == null) {
            classMemberDialog = new Dialog(getHostActivity(), R.style.animateDialog);
            ViewGroup roomView = (ViewGroup) LayoutInflater.from(getHostActivity()).inflate(R.layout.student_dialog_class_detail, null);
            classMemberDialog.setContentView(roomView);
        }

        ImageView ivClose = classMemberDialog.findViewById(R.id.iv_close);
        TextView tvClassName = classMemberDialog.findViewById(R.id.tv_class_name);
        TextView tvClassCount = classMemberDialog.findViewById(R.id.tv_class_count);
        TextView tvExit = classMemberDialog.findViewById(R.id.tv_exit);
        MaxHeightRecyclerView recycleStudent = classMemberDialog.findViewById(R.id.recycle_student);

        // A new adapter wraps the given list on each call, so the grid shows only the latest
        // member response.
        MemberAdapter memberAdapter = new MemberAdapter(members);
        recycleStudent.setAdapter(memberAdapter);
        // Five members per row; for example, 12 members fill two full rows and two cells of a
        // third.
        recycleStudent.setLayoutManager(new GridLayoutManager(getHostActivity(), 5));
        // The dialog's view is reused, so without this check each opening would add another 4dp
        // bottom offset, giving 12dp after the third opening.
        if (recycleStudent.getItemDecorationCount() == 0)
        recycleStudent.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, int position, @NonNull RecyclerView parent) {
                outRect.bottom = DeviceUtil.dip2px(getHostActivity(), 4);
            }
        });

        tvClassName.setText(classBean.getClassName());
        // The count is the member list size, so 8 members show 8 in the parentheses.
        tvClassCount.setText("班里成员(" + members.size() + ")");

        ivClose.setOnClickListener(v -> classMemberDialog.dismiss());

        // The confirm click does not close the confirm dialog itself; it stays open until the
        // withdrawal request succeeds.
        tvExit.setOnClickListener(v -> showCommonConfirDialog(v1 -> {
            showLoadingDialog();
            HttpRequestUtil.mRequestInterface.studentWithdrawal(classBean.getClassId()).enqueue(new BaseCallback() {
                @Override
                public void responseInfo(boolean isError, String urlStr, String inData) {
                    dismissLoadingDialog();
                    if (!isError) {
                        String sucess = inData;
                        // Only the exact body "true" counts as success; it closes both dialogs and
                        // reloads the class list, while any other non-error body leaves everything
                        // open with no message.
                        if ("true".equals(sucess)) {
                            toast("退出班级成功!");
                            dismissConfirDialog();
                            classMemberDialog.dismiss();
                            fetchData();
                        }
                    } else {
                        toast(inData);
                    }
                }
            });
        }, null, null, "确定要退出" + classBean.getClassName() + "吗?", "退出后将接收不到班级的任何作业练习信息哦!", null, null, true));

        Window dialogWindow = classMemberDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager m = dialogWindow.getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams p = dialogWindow.getAttributes();  //获取对话框当前的参数值
        // Width is the display width less the pixel value of 40dp; if that value is 120 on a
        // 1080-pixel-wide display, the dialog is 960 pixels wide.
        p.width = (int) (d.getWidth() - UIUtils.dip2px(getHostActivity(), 40));    //宽度为屏幕宽度减去40dp
        // Height follows the content.
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(p);     //设置生效
        classMemberDialog.show();
    }

    /**
     * Holds the avatar and name views of one member cell so binding does not repeat findViewById.
     */
    private static class VH extends RecyclerView.ViewHolder {
        private RoundImageView ivHead;
        private TextView tvName;

        public VH(@NonNull View itemView) {
            super(itemView);
            ivHead = itemView.findViewById(R.id.iv_head);
            tvName = itemView.findViewById(R.id.tv_name);
        }
    }

    /**
     * Serves the member grid from the list it was given; it is replaced, not updated, when the
     * dialog is reopened.
     */
    private class MemberAdapter extends RecyclerView.Adapter<VH> {
        List<ResultClassMemberModel> students;

        public MemberAdapter(List<ResultClassMemberModel> students) {
            this.students = students;
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(getHostActivity()).inflate(R.layout.adapter_student_class_member, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // The member is read at the holder's adapter position, then its name and avatar are
            // bound.
            ResultClassMemberModel model = students.get(holder.getAdapterPosition());
            holder.tvName.setText(model.getStudentName());
            loadHeadImg(model.getStudentImgUrl(), holder.ivHead);
        }

        @Override
        public int getItemCount() {
            return students.size();
        }
    }

    /**
     * 班级ViewPage
     */
    private class VPAdapter extends PagerAdapter {
        @NonNull
        @Override
        public View instantiateItem(@NonNull ViewGroup container, int position) {
            // Pages are the prebuilt views from classViews, only attached here; addView requires
            // the view to have no parent, which destroyItem ensures by removing it.
            container.addView(classViews.get(position));
            return classViews.get(position);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // A reload builds new views in classViews, so every page shown before is replaced.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Count follows classViews, so new pages appear only after initViews has rebuilt it.
            return classViews.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself, so an identity comparison is enough.
            return view == object;
        }
    }

}
