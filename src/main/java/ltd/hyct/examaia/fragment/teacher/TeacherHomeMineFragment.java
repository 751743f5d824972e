/*
 * Shows the signed-in teacher's portrait and name and lets the teacher replace the portrait.
 * Tapping the portrait opens a dialog with two choices. The camera choice asks for the CAMERA
 * permission when needed and then has takePhoto write to a file under the app's external files
 * folder. The gallery choice picks an existing image. Both results reach onActivityResult, which
 * passes the image to cropImage for a square UCrop crop; the cropped file is uploaded, and a
 * successful upload calls GetUserInfo again, which caches the user details in SharedPreferences
 * and redraws the views.
 */
package ltd.hyct.examaia.fragment.teacher;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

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

import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.dialog.ShareDialogUtils;
import ltd.hyct.examaia.enums.SPEnum;
import ltd.hyct.examaia.file.FileManager;
import ltd.hyct.examaia.fragment.student.personal.StudentSetFragment;
import ltd.hyct.examaia.moudle.result.ResultUserDetailModel;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.GsonUtil;
import ltd.hyct.examaia.util.SharePUtils;
import ltd.hyct.examaia.util.ToastUtils;
import ltd.hyct.examaia.weiget.ColorLinearLayout;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.hyct.examaia.weiget.RoundImageView;
import ltd.ityll.pianopre_school_education.R;

public class TeacherHomeMineFragment extends BaseFragment {

    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult tell the flows apart;
     * they must stay distinct from each other and from UCrop.REQUEST_CROP.
     */
    private static final int REQUEST_TAKE_PHOTO_CODE = 7;
    private static final int PICK_IMAGE_CODE = 8;
    private static final int IMAGE_CROP = 9;
    private static final int REQUEST_PERMISSION_CODE = 101;

    private ColorTextView ctv_fragment_teacher_home_mine_name;
    private RoundImageView riv_fragment_teacher_home_mine_portrait;
    private ColorLinearLayout cll_fragment_teacher_home_mine_setting;
    private File cameraSavePath;//拍照照片路径
    private Uri uri;
    /**
     * Crop destination file, set by cropImage and uploaded when UCrop returns.
     */
    private File mCutFile;
    private Uri mCutUri;

    @Override
    protected int setContentView() {
        return R.layout.fragment_teacher_home_mine;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera or crop result can arrive after the fragment was recreated, so the pending
        // camera Uri and crop file saved in onSaveInstanceState are restored here before
        // onActivityResult runs.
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
        // A null uri is stored as is, while cut_file is written only when set; this is why
        // onCreate checks cutPath for null.
        outState.putParcelable("camera_uri", uri);
        if (mCutFile != null) {
            outState.putString("cut_file", mCutFile.getAbsolutePath());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findView();
        initView();
        // Runs after initView, so the cached name and portrait show first and are then replaced by
        // fresh server data.
        GetUserInfo();
    }

    @Override
    protected void lazyLoad() {

    }

    /**
     * 裁剪图片
     *
     * @param uri
     */
    public void cropImage(Uri uri, boolean isTake) {
        // The timestamp has one-second resolution, so two crops started within the same second get
        // the same name and the second overwrites the first.
        String name = "photo_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
        // Cropped images share the take_photo folder with camera shots; the folder is created if
        // missing.
        mCutFile = new File(getContext().getExternalFilesDir(null) + "/take_photo", name + ".png");
        if (!mCutFile.getParentFile().exists()) {
            mCutFile.getParentFile().mkdirs();
        }
        // UCrop is set to a 1:1 ratio with output capped at 200x200 pixels, and it is started with
        // this fragment so that the result comes back here as UCrop.REQUEST_CROP.
        mCutUri = Uri.fromFile(mCutFile);//裁剪结果uri
        //实例化UCrop
        UCrop.of(uri, mCutUri)
                .withAspectRatio(1, 1)//比例1:1，正方形
                .withMaxResultSize(200, 200)
                .start(getHostActivity(), this);
    }

    //回调会到accter/fragment的回调，非activity回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled result is dropped, including a cancelled crop, so nothing is uploaded in
        // that case.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            //拍照
            case REQUEST_TAKE_PHOTO_CODE:
                // Relies on uri from takePhoto, restored in onCreate if the fragment was recreated.
                cropImage(uri, true);
                break;
            //相册
            case PICK_IMAGE_CODE:
                // The gallery returns the chosen image's Uri as the Intent's data.
                cropImage(data.getData(), false);
                break;
            case UCrop.REQUEST_CROP:
                // Uploads the file UCrop wrote to the destination chosen in cropImage.
                sendImgToServer(mCutFile);
                break;
        }
    }

    private void findView() {
        ctv_fragment_teacher_home_mine_name = findViewById(R.id.ctv_fragment_teacher_home_mine_name);
        riv_fragment_teacher_home_mine_portrait = findViewById(R.id.riv_fragment_teacher_home_mine_portrait);
        cll_fragment_teacher_home_mine_setting = findViewById(R.id.cll_fragment_teacher_home_mine_setting);
    }

    private void initView() {
        // Initial values come from the SharedPreferences cache, with an empty string as the
        // default.
        loadHeadImg(SharePUtils.getInstence().getStringData(SPEnum.USER_HEAD, ""), riv_fragment_teacher_home_mine_portrait);
        // Appends "老师" only when it is not already there: "张" becomes "张老师" and "张老师" stays the
        // same; an empty cached name leaves the text view unchanged.
        if (!TextUtils.isEmpty(SharePUtils.getInstence().getStringData(SPEnum.USER_NAME, ""))) {
            if (SharePUtils.getInstence().getStringData(SPEnum.USER_NAME, "").endsWith("老师")) {
                ctv_fragment_teacher_home_mine_name.setText(SharePUtils.getInstence().getStringData(SPEnum.USER_NAME, ""));
            } else {
                ctv_fragment_teacher_home_mine_name.setText(SharePUtils.getInstence().getStringData(SPEnum.USER_NAME, "") + "老师");
            }
        }
        // The dialog's single listener dispatches on the id of the tapped item, camera or album.
        riv_fragment_teacher_home_mine_portrait.setOnClickListener(v -> ShareDialogUtils.showSetUserImgDailog(getHostActivity(), v1 -> {
            if (v1.getId() == R.id.tv_take_camera) {
                setUserImg();
            } else if (v1.getId() == R.id.tv_selec_photolist) {
                salePhotoGrab();
            }
        }));

        //跳转到设置页面
        cll_fragment_teacher_home_mine_setting.setOnClickListener(v -> FragmentHolderActivity.startFragmentInNewActivity(getHostActivity(), StudentSetFragment.newInstance()));
    }

    /**
     * Runtime permission exists only from API 23, so older systems go straight to the camera.
     */
    private void setUserImg() {
        //判断系统版本在6.0以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //动态申请相机权限
            if (!checkPermissions()) {
                //申请权限
                requestPermission();
            } else {
                //拍照
                takePhoto();
            }
        } else {
            //拍照
            takePhoto();
        }
    }

    /**
     * 动态申请相机权限
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestPermission() {
        //申请相机权限
        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CODE);
    }

    /**
     * 动态申请相机权限执行结果回调方法
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // flag becomes true only when grantResults is non-empty and its first entry is granted; an
        // empty array, as from an interrupted request, shows the toast.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            int i = 0;
            boolean flag = false;
            while (i < grantResults.length && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                flag = true;
                i++;
            }
            if (flag) {
                takePhoto();
            } else {
                ToastUtils.showToast("该功能需要授权方可使用");
            }
        }
    }

    /**
     * 从相册取
     */
    private void salePhotoGrab() {
        // Picks from external image storage; the result is handled under PICK_IMAGE_CODE.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PICK_IMAGE_CODE);
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        //名称
        String name = "photo_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
        //存放照片的文件夹
        String path = getHostActivity().getExternalFilesDir(null) + "/take_photo";
        File fileFolder = new File(path);
        if (!fileFolder.exists()) {
            //如果目录不存在，则创建一个目录
            fileFolder.mkdirs();
        }
        //照片的文件
        cameraSavePath = new File(fileFolder, name + ".png");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //判断系统版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(getHostActivity(), "ltd.hyct.examaia", cameraSavePath);
            //添加权限
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(cameraSavePath);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The camera writes the photo to EXTRA_OUTPUT, so the result Intent holds no image and
        // onActivityResult reads the stored uri instead.
        startActivityForResult(intent, REQUEST_TAKE_PHOTO_CODE);
    }

    //上传图片
    private void sendImgToServer(File file) {
        // On success the details are reloaded so that the new portrait URL is cached and shown; on
        // failure exp carries the message shown to the user.
        FileManager.getInstance().uploadFileToSetUserImg(file, new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String exp) {
                //上传成功
                if (!isError) {
                    GetUserInfo();
                    //上传失败
                } else {
                    ToastUtils.showToast(exp);
                }
            }
        });
    }

    //是否有相机权限
    private boolean checkPermissions() {
        // Used only on API 23+, through setUserImg.
        int pm = ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.CAMERA);
        return pm == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 获得登录成功用户信息
     */
    private void GetUserInfo() {
        // Shown before the request and dismissed first in the callback, on success and on error
        // alike.
        showLoadingDialog();
        HttpRequestUtil.mRequestInterface.userDetial().enqueue(new BaseCallback() {
            @Override
            public void responseInfo(boolean isError, String urlStr, String value) {
                dismissLoadingDialog();

                if (!isError) {
                    // value is the user detail JSON, which Gson maps onto ResultUserDetailModel.
                    ResultUserDetailModel resultUserDetailModel = GsonUtil.getInstance().getGson().fromJson(value, ResultUserDetailModel.class);
                    // Each user detail field is cached so that initView and other screens can read
                    // it without a request.
                    SharePUtils.getInstence().putStringData(getHostActivity(), SPEnum.USER_ID.getKey(), resultUserDetailModel.getId());
                    SharePUtils.getInstence().putStringData(getHostActivity(), SPEnum.USER_NAME.getKey(), resultUserDetailModel.getUsername());
                    SharePUtils.getInstence().putIntData(getHostActivity(), SPEnum.USER_SEX.getKey(), resultUserDetailModel.getSex());
                    SharePUtils.getInstence().putStringData(getHostActivity(), SPEnum.USER_ROLE.getKey(), resultUserDetailModel.getCurrentRole());
                    SharePUtils.getInstence().putStringData(getHostActivity(), SPEnum.USER_HEAD.getKey(), resultUserDetailModel.getImage());
                    SharePUtils.getInstence().putBooleanData(getHostActivity(), SPEnum.USER_VIP.getKey(), resultUserDetailModel.isHasVip());
                    // If the response arrives after the fragment has left its activity, the view
                    // updates are skipped; the cache has already been written at that point.
                    if (getHostActivity() == null) return;
                    loadHeadImg(resultUserDetailModel.getImage(), riv_fragment_teacher_home_mine_portrait);
                    String name = resultUserDetailModel.getUsername();
                    if (!TextUtils.isEmpty(name)) {
                        ctv_fragment_teacher_home_mine_name.setText(name.endsWith("老师") ? name : name + "老师");
                    }
                }
            }
        });
    }

}
