/*
 * Application class that publishes itself as a static instance and then sets up its helpers, but
 * only in the process named after the app package. Those helpers cover toasts, charts,
 * preferences, files, crash reporting and analytics. It then creates one SoundPool of up to 16
 * streams and loads thirteen raw sound resources into it. Each returned sound id goes into a
 * public static field, so other code can play it through mSoundPool.
 */
package ltd.hyct.examaia;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.github.mikephil.charting.utils.Utils;
import com.hjq.toast.ToastUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import ltd.hyct.examaia.file.FileManager;
import ltd.hyct.examaia.file.ZipFileManager;
import ltd.hyct.examaia.util.SharePUtils;
import ltd.hyct.examaia.util.common.DeviceUtil;
import ltd.hyct.sheetliblibrary.sheet.application.MyApplication;
import ltd.ityll.pianopre_school_education.R;

public class App extends MyApplication {
    /**
     * Sound ids in the static fields below are valid only with this pool.
     */
    public SoundPool mSoundPool;
    //声音资源id
    public static int exe1;
    public static int exe2;
    public static int exe3;
    public static int exe4;
    public static int exe5;
    public static int exe6;
    public static int exe7;
    public static int time1;
    public static int time2;
    public static int time3;
    public static int time4;
    public static int click;
    public static int star;



    /**
     * Set first in onCreate and null before that.
     */
    private static App INSTANCE;

    public static App getINSTANCE() {
        return INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the process-name lookup, which reads it through getINSTANCE.
        INSTANCE = this;
        String processName = DeviceUtil.getProcessName(App.getINSTANCE(), android.os.Process.myPid());
        if (processName != null) {
            // Other processes of the app, and a null process name, skip init, so none of the
            // helpers or sounds exist there.
            boolean defaultProcess = processName.equals("ltd.ityll.pianopre_school_education");
            if (defaultProcess) {
                init();
            }
        }
    }

    private void init() {
        ToastUtils.init(this);
        Utils.init(this);
        SharePUtils.getInstence().init(this);
        FileManager.init();
        CrashHandler.getInstance().init(App.getINSTANCE());
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        UMConfigure.init(App.getINSTANCE(), UMConfigure.DEVICE_TYPE_PHONE, "");
        UMConfigure.setLogEnabled(false);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        ZipFileManager.init(getApplicationContext());
        // The null check keeps a second init call from building another pool and loading the
        // sounds again.
        if (mSoundPool == null) {
            // API 21 and newer use the builder with media usage and music content; older versions
            // use the legacy stream-type constructor.
            if (Build.VERSION.SDK_INT >= 21) {
                AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                mSoundPool = new SoundPool.Builder().setMaxStreams(16).setAudioAttributes(attributes).build();
            } else {
                mSoundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
            }
            // load works asynchronously and returns the id at once, so a sound played right after
            // start-up may not be ready yet; the last argument is the load priority.
            exe1 = mSoundPool.load(getApplicationContext(), R.raw.exe1, 1);
            exe2 = mSoundPool.load(getApplicationContext(), R.raw.exe2, 1);
            exe3 = mSoundPool.load(getApplicationContext(), R.raw.exe3, 1);
            exe4 = mSoundPool.load(getApplicationContext(), R.raw.exe4, 1);
            exe5 = mSoundPool.load(getApplicationContext(), R.raw.exe5, 1);
            exe6 = mSoundPool.load(getApplicationContext(), R.raw.exe6, 1);
            exe7 = mSoundPool.load(getApplicationContext(), R.raw.exe7, 1);
            time1 = mSoundPool.load(getApplicationContext(), R.raw.time1, 1);
            time2 = mSoundPool.load(getApplicationContext(), R.raw.time2, 1);
            time3 = mSoundPool.load(getApplicationContext(), R.raw.time3, 1);
            time4 = mSoundPool.load(getApplicationContext(), R.raw.time4, 1);
            click = mSoundPool.load(getApplicationContext(), R.raw.click, 1);
            star = mSoundPool.load(getApplicationContext(), R.raw.star, 1);
        }
    }

 }
