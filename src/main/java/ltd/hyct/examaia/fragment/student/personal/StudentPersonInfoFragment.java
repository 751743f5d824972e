/*
 * Shows the student's profile screen (stored name and avatar, plus the VIP expiry date fetched
 * from the server) and lets the student replace the avatar. A new avatar moves through one chain:
 * the chooser dialog leads to setUserImg (camera, after a permission check) or salePhotoGrab
 * (gallery). The result comes back in onActivityResult, which sends the image through cropImage
 * (UCrop, square, at most 200px). The crop result, again in onActivityResult, is uploaded by
 * sendImgToServer, and GetUserInfo then refreshes the stored profile and the shown avatar. The
 * fields uri and mCutFile carry state across these external activity launches and are kept in the
 * saved instance state.
 */
package ltd.hyct.examaia.fragment.student.personal;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ltd.hyct.examaia.activity.VipProductActivity;
import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.dialog.ShareDialogUtils;
import ltd.hyct.examaia.enums.SPEnum;
import ltd.hyct.examaia.file.FileManager;
import ltd.hyct.examaia.moudle.result.ResultPayUserDetail;
import ltd.hyct.examaia.moudle.result.ResultUserDetailModel;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.GsonUtils;
import ltd.hyct.examaia.util.SharePUtils;
import ltd.hyct.examaia.util.TimeUtils;
import ltd.hyct.examaia.util.ToastUtils;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.hyct.examaia.weiget.RoundImageView;
import ltd.ityll.pianopre_school_education.R;

public class StudentPersonInfoFragment extends BaseFragment {
    /**
     * Request code for the CAMERA runtime permission request; onRequestPermissionsResult reacts
     * only to this code.
     */
    private static final int REQUEST_PERMISSION_CODE = 101;

    /**
     * Request code for the camera capture; on success the photo is read from the uri field, not
     * from the returned Intent.
     */
    private static final int REQUEST_TAKE_PHOTO_CODE = 7;

    /**
     * Request code for the gallery pick; the chosen image arrives as the returned Intent's data
     * Uri.
     */
    private static final int PICK_IMAGE_CODE = 8;
    //调用裁剪
    private static final int IMAGE_CROP = 9;
    //结果
    private Uri mCutUri;
    //文件
    private File mCutFile;
    private ImageView ivBack;

    private TextView tvTitle;

    private ImageView ivSet;

    private RoundImageView ivHead;

    private LinearLayout ll_head;

    private RelativeLayout rlLeft;

    private ImageView ivLeft;

    private RelativeLayout rlRight;

    private ImageView ivRight;

    private TextView tv_fragment_student_personinfo;
    private ColorTextView ctv_fragment_student_personinfo_vip;
    private ColorTextView ctv_fragment_student_personinfo_vip_buy;

    /**
     * Uri the camera writes the full photo into; set by takePhoto, used as the crop source after
     * REQUEST_TAKE_PHOTO_CODE, and saved under "camera_uri".
     */
    private Uri uri;

    /**
     * File behind uri, kept under the app's external files "take_photo" folder.
     */
    private File cameraSavePath;

    public static StudentPersonInfoFragment newInstance() {
        Bundle bundle = new Bundle();
        StudentPersonInfoFragment fragment = new StudentPersonInfoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int setContentView() {
        return R.layout.fragment_student_personinfo;
    }

    /**
     * Restores the camera Uri and crop file path because the host process can be recreated while
     * the camera or cropper runs. Without this, onActivityResult would crop from a null Uri or
     * upload a null file.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            uri = savedInstanceState.getParcelable("camera_uri");
            String cutPath = savedInstanceState.getString("cut_file");
            if (cutPath != null) {
                mCutFile = new File(cutPath);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key names here must match the ones read in onCreate; mCutFile is only written once
        // cropImage has set it.
        outState.putParcelable("camera_uri", uri);
        if (mCutFile != null) {
            outState.putString("cut_file", mCutFile.getAbsolutePath());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        ivSet = findViewById(R.id.iv_set);
        ivHead = findViewById(R.id.iv_head);
        ll_head = findViewById(R.id.ll_head);
        rlLeft = findViewById(R.id.rl_left);
        ivLeft = findViewById(R.id.iv_left);
        rlRight = findViewById(R.id.rl_right);
        ivRight = findViewById(R.id.iv_right);
        tv_fragment_student_personinfo = findViewById(R.id.tv_fragment_student_personinfo);
        ctv_fragment_student_personinfo_vip = findViewById(R.id.ctv_fragment_student_personinfo_vip);
        ctv_fragment_student_personinfo_vip_buy = findViewById(R.id.ctv_fragment_student_personinfo_vip_buy);


        // Back closes the whole host activity rather than popping a fragment.
        ivBack.setOnClickListener(v -> {
            getHostActivity().finish();
        });


        ivSet.setOnClickListener(v -> {
            FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), StudentSetFragment.newInstance());
        });

        ctv_fragment_student_personinfo_vip_buy.setOnClickListener(v -> {
            startActivity(new Intent(getContext(), VipProductActivity.class));
        });

        //这里加载用户头像和Name
        loadHeadImg(SharePUtils.getInstence().getStringData(SPEnum.USER_HEAD, ""), ivHead);
        // Falls back to "同学" when no user name has been stored yet; the avatar above uses an
        // empty-string default.
        tv_fragment_student_personinfo.setText(SharePUtils.getInstence().getStringData(SPEnum.USER_NAME, "同学"));

        //设置头像
        ll_head.setOnClickListener(v -> {
            // The dialog reports which item was tapped by its view id; taps on any other id do
            // nothing.
            ShareDialogUtils.showSetUserImgDailog(getHostActivity(), v1 -> {
                if (v1.getId() == R.id.tv_take_camera) {
                    //去拍照
                    setUserImg();
                } else if (v1.getId() == R.id.tv_selec_photolist) {
                    //去相册
                    salePhotoGrab();
                }
            });
        });
        // Fetches the profile on each view creation, so prefs and the avatar are refreshed even
        // without an upload.
        GetUserInfo();

    }

    /**
     * Reloads VIP data every time the fragment starts, so coming back from VipProductActivity
     * after a purchase shows the new expiry.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadVipInfo();
    }

    /**
     * Parses the end time string into a Date and reformats it as yyyy年MM月dd日 for the VIP label. On
     * a network error, or any exception while parsing or formatting, the label keeps its previous
     * text.
     */
    private void loadVipInfo() {
        HttpRequestUtil.mRequestInterface.userVipDetail().enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String responseBody) {
                if (!isError) {
                    try {
                        ResultPayUserDetail mResultModel = GsonUtils.gson.fromJson(responseBody, ResultPayUserDetail.class);
                        ctv_fragment_student_personinfo_vip.setText("· 会员到期时间：" + TimeUtils.formatTime(TimeUtils.formatTimeStr2Date(mResultModel.getEndTime()), "yyyy年MM月dd日"));
                    } catch (Exception e) {

                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored entirely, so the earlier uri and mCutFile values
        // stay as they were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TAKE_PHOTO_CODE:
                    //拿到照片
                    cropImage(uri, true);//裁剪图片
                    break;
                case PICK_IMAGE_CODE:
                    Uri pictureUri = data.getData();
                    cropImage(pictureUri, false);
                    break;
                case UCrop.REQUEST_CROP:
                    //裁剪完成的 开始发
                    sendImgToServer(mCutFile);
                    break;
            }

        }
    }

    public void cropImage(Uri uri, boolean isTakePick) {
        // The name is "photo_" plus a 14-digit second-resolution timestamp, so two crops started
        // in the same second would share one file name.
        String fileName = "photo_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
        mCutFile = new File(getContext().getExternalFilesDir(null) + "/take_photo", fileName + ".png");
        if (!mCutFile.getParentFile().exists()) {
            mCutFile.getParentFile().mkdirs();
        }
        mCutUri = Uri.fromFile(mCutFile);
        UCrop uCrop = UCrop.of(uri, mCutUri);
        uCrop.withAspectRatio(1, 1);//可以用于设置裁剪框的长宽比例，这里是1:1的比例
        uCrop.withMaxResultSize(200, 200);//设置结果的最大宽高
        // Starting through this fragment routes the crop result to this fragment's
        // onActivityResult with UCrop.REQUEST_CROP.
        uCrop.start(getHostActivity(), this);
    }


    /**
     * On API 23+ the camera needs a runtime grant; if it is missing, the capture is deferred until
     * onRequestPermissionsResult.
     */
    private void setUserImg() {
        //还需要先获取动态权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkPermissions()) {
                //申请权限
                requestPermission();
            } else {
                takePhoto();
            }
        } else {
            //6.0以下，照相
            // 跳转到相机Activity,统一了跳到相机的请求码
            takePhoto();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestPermission() {
        String[] per = new String[1];
        per[0] = Manifest.permission.CAMERA;
        requestPermissions(
                per,
                REQUEST_PERMISSION_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // If grantResults is empty, as when the request is interrupted, the loop never runs
            // and flag stays false, so the toast is shown.
            boolean flag = false;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    flag = true;
                    continue;
                } else {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                //去拍照
                takePhoto();
            } else {
                //用户不允许，不给授权
                ToastUtils.showToast("该功能需要授权方可使用");
            }
        }
    }

    private void salePhotoGrab() {
        // Opens the system picker over external images; the chosen Uri is cropped directly without
        // being copied first.
        Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent2, PICK_IMAGE_CODE);
    }

    private void takePhoto() {
        String fileName = "photo_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
        String path = getHostActivity().getExternalFilesDir(null) + "/take_photo";
        //将文件转换成uri，启动相机拍照
        File foder = new File(path);
        if (!foder.exists()) {
            foder.mkdirs();
        }
        // The photo file gets the same "photo_" + timestamp naming as the crop output, in the same
        // folder.
        cameraSavePath = new File(foder, fileName + ".png");

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (android.os.Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(getHostActivity(), "ltd.hyct.examaia", cameraSavePath);
            //给目标应用一个临时授权
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(cameraSavePath);
        }
        // With EXTRA_OUTPUT the camera writes the full image to the given Uri, which is why the
        // result handler reads the uri field.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO_CODE);
        //使用Intent跳转拍照
    }


    /**
     * The upload does not return the new image to this screen; on success the profile is fetched
     * again so the server's new avatar URL is stored and shown. On failure the response body is
     * shown as the toast text.
     */
    private void sendImgToServer(File cameraSavePath) {
        FileManager.getInstance().uploadFileToSetUserImg(cameraSavePath, new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String responseBody) {
                //重新获取用户信息，然后再赋值加载
                if (!isError) {
                    GetUserInfo();
                } else {
                    ToastUtils.showToast(responseBody);
                }
            }
        });
    }


    /**
     * Checks only the CAMERA permission; the gallery path does not call it.
     */
    private boolean checkPermissions() {
        int perssionOne = ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.CAMERA);
        return perssionOne == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows a loading dialog that the callback always dismisses, whether or not the request
     * failed. On success it stores id, name, sex, role, avatar and VIP flag in shared preferences
     * for other screens, then reloads the avatar.
     */
    private void GetUserInfo() {
        showLoadingDialog();
        HttpRequestUtil.mRequestInterface.userDetial().enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String objecjtStr) {
                dismissLoadingDialog();
                if (!isError) {
                    ResultUserDetailModel model = GsonUtil.getInstance().getGson().fromJson(objecjtStr, ResultUserDetailModel.class);
                    //用户信息获取即可
                    SharePUtils.getInstence().putStringData(getHostActivity(), SPEnum.USER_ID.getKey(), model.getId());
                    SharePUtils.getInstence().putStringData(getHostActivity(), SPEnum.USER_NAME.getKey(), model.getUsername());
                    SharePUtils.getInstence().putIntData(getHostActivity(), SPEnum.USER_SEX.getKey(), model.getSex());
                    SharePUtils.getInstence().putStringData(getHostActivity(), SPEnum.USER_ROLE.getKey(), model.getCurrentRole());
                    //用户头像更换
                    SharePUtils.getInstence().putStringData(getHostActivity(), SPEnum.USER_HEAD.getKey(), model.getImage());
                    SharePUtils.getInstence().putBooleanData(getHostActivity(), SPEnum.USER_VIP.getKey(), model.isHasVip());
                    // Skips the avatar reload once the fragment no longer has a host activity.
                    if(getHostActivity()==null)return;
                    loadHeadImg(SharePUtils.getInstence().getStringData(SPEnum.USER_HEAD, ""), ivHead);
                }
            }
        });
    }

}
