/*
 * Abstract base fragment for student piano exercises, covering the count-in before recording, a
 * practice-speed picker, and the upload, scoring and submission of an answer. countDownForRecord
 * loads metronome clicks into a SoundPool and plays them on a background thread while a dialog
 * lights beat markers. When the clicks finish, it calls the subclass's _startRecord on the UI
 * thread. Free mode (toSendSelfResult) and homework mode (toSendResult) each chain four steps:
 * upload the recording, upload the XML file if it exists, ask the c_sharp endpoint for a score,
 * then submit the answer and show a star dialog. The speed index now is shared by the count-in
 * tempo, the submitted rate and the subclass hook changeSpeed; the ready flag lets onStop cancel a
 * running count-in.
 */
package ltd.hyct.examaia.fragment.student.exercise.play;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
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

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ltd.hyct.examaia.App;
import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.enums.QuestionResourceEnum;
import ltd.hyct.examaia.enums.SPEnum;
import ltd.hyct.examaia.file.FileManager;
import ltd.hyct.examaia.file.FileUploadListener;
import ltd.hyct.examaia.fragment.student.exercise.DataChangeAble;
import ltd.hyct.examaia.moudle.result.student.ResultStudentQuestionListBean;
import ltd.hyct.examaia.moudle.result.student.ResultStudentSelfQuestionListBean;
import ltd.hyct.examaia.network.BaseCallback;
import ltd.hyct.examaia.network.BaseDataIsStringCallback;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.util.SharePUtils;
import ltd.hyct.examaia.util.UIUtils;
import ltd.hyct.examaia.weiget.ColorTextView;
import ltd.ityll.pianopre_school_education.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply changeSpeed and oneMoreTime and may override _startRecord; everything else
 * here is shared flow that they call with their recorded files and question beans.
 */
public abstract class StudentBasePlayFragment extends BaseFragment {

  /**
   * Must be set through setParentFragment before a homework answer is submitted, because
   * queryQuestionState calls changeData on it directly to learn whether the paper is complete.
   */
  protected DataChangeAble listFragment;
  /**
   * One score dialog instance is shared by the free-mode and homework score dialogs; it is
   * inflated on first use and then reconfigured each time it is shown.
   */
  private Dialog scoreDialog;

  /**
   * The count-in dialog and its six beat markers; showCountDownDialog re-fetches the markers each
   * time, so changeImageState always updates the views currently shown.
   */
  private Dialog preCountDialog;
  private ImageView iv1;
  private ImageView iv2;
  private ImageView iv3;
  private ImageView iv4;
  private ImageView iv5;
  private ImageView iv6;

  /**
   * Called on the UI thread once the count-in ends, unless the count-in was cancelled through
   * ready or the fragment is no longer added; the default does nothing.
   */
  protected void _startRecord() {
  }

  @Override
  public void onStop() {
    // Setting ready here makes a running count-in thread skip its remaining clicks and stops it
    // from starting the recording. Releasing the pool frees the loaded click samples.
    super.onStop();
    ready = true;
    if (soundpool != null) {
      soundpool.release();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * False only while a count-in started by countDownForRecord is running and has not been
   * cancelled; onStop sets it back to true.
   */
  private boolean ready = true;

  /**
   * Holds the click samples for the current count-in; a new pool is built on every call to
   * countDownForRecord.
   */
  SoundPool soundpool;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    // DATA4 is the starting speed index (default 3, full speed) and DATA5 the starting switch
    // state; getArguments is dereferenced directly, so the fragment must be created with
    // arguments.
    super.onCreate(savedInstanceState);
    now = getArguments().getInt("DATA4", 3);
    setZhuxuanlystate(getArguments().getBoolean("DATA5", true));
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The microphone tip is offered each time the view is created, but showTipDialog returns at
    // once after the student picks the option that stores the flag.
    showTipDialog();
  }

  /**
   * Plays two bars of clicks before recording: beatType 2 gives 4 clicks, 3 gives 6, 6 gives 12,
   * and any other value gives 8. The click interval comes from _32beat, the chosen speed and type,
   * and the bar length (clicks / 2) sets how many markers the dialog shows.
   */
  protected void countDownForRecord(int beatType, int _32beat, int type) {
    // A previous count-in's pool is released first so that calling this again does not leave the
    // old samples loaded.
    if (soundpool != null) {
      soundpool.release();
      soundpool = null;
    }
    // Without an attached context the sounds cannot be loaded, so the count-in is skipped and
    // ready stays true.
    if (getContext() == null) return;
    // Captured now because the background thread needs an activity to post UI work to, and
    // getHostActivity may not be usable from that thread later.
    final Activity host = getHostActivity();
    // Cleared before the thread starts; the loop and the final _startRecord check both read it, so
    // a later onStop can cancel them.
    ready = false;
    Map<Integer, Integer> map = new HashMap<>();
    if (beatType == 2) {
      //将声音资源放进去，并转换为int类型的id
      soundpool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
      map.put(0, soundpool.load(getContext(), R.raw.midstrong, 1));
      map.put(1, soundpool.load(getContext(), R.raw.feeble, 1));
      map.put(2, soundpool.load(getContext(), R.raw.midstrong, 1));
      map.put(3, soundpool.load(getContext(), R.raw.feeble, 1));
    } else if (beatType == 3) {
      //将声音资源放进去，并转换为int类型的id
      soundpool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
      map.put(0, soundpool.load(getContext(), R.raw.midstrong, 1));
      map.put(1, soundpool.load(getContext(), R.raw.feeble, 1));
      map.put(2, soundpool.load(getContext(), R.raw.feeble, 1));
      map.put(3, soundpool.load(getContext(), R.raw.midstrong, 1));
      map.put(4, soundpool.load(getContext(), R.raw.feeble, 1));
      map.put(5, soundpool.load(getContext(), R.raw.feeble, 1));
    } else  if (beatType == 6) {
      //将声音资源放进去，并转换为int类型的id
      soundpool = new SoundPool(12, AudioManager.STREAM_MUSIC, 0);
      map.put(0, soundpool.load(getContext(), R.raw.midstrong, 1));
      map.put(1, soundpool.load(getContext(), R.raw.feeble, 1));
      map.put(2, soundpool.load(getContext(), R.raw.feeble, 1));
      map.put(3, soundpool.load(getContext(), R.raw.midstrong, 1));
      map.put(4, soundpool.load(getContext(), R.raw.feeble, 1));
      map.put(5, soundpool.load(getContext(), R.raw.feeble, 1));
      map.put(6, soundpool.load(getContext(), R.raw.midstrong, 1));
      map.put(7, soundpool.load(getContext(), R.raw.feeble, 1));
      map.put(8, soundpool.load(getContext(), R.raw.feeble, 1));
      map.put(9, soundpool.load(getContext(), R.raw.midstrong, 1));
      map.put(10, soundpool.load(getContext(), R.raw.feeble, 1));
      map.put(11, soundpool.load(getContext(), R.raw.feeble, 1));
    } else {
      //将声音资源放进去，并转换为int类型的id
      soundpool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
      map.put(0, soundpool.load(getContext(), R.raw.midstrong, 1));
      map.put(1, soundpool.load(getContext(), R.raw.feeble, 1));
      map.put(2, soundpool.load(getContext(), R.raw.midstrong, 1));
      map.put(3, soundpool.load(getContext(), R.raw.feeble, 1));
      map.put(4, soundpool.load(getContext(), R.raw.midstrong, 1));
      map.put(5, soundpool.load(getContext(), R.raw.feeble, 1));
      map.put(6, soundpool.load(getContext(), R.raw.midstrong, 1));
      map.put(7, soundpool.load(getContext(), R.raw.feeble, 1));
    }
    // The tempo is the scaled speed; type 4 uses it as is, any other type doubles it, and zero or
    // below falls back to 60. Example: _32beat 80 at index 2 gives 64; for type 1 that becomes
    // 128, so sleeptime is 60000 / 128 = 468 ms after truncation. For type 4 it is 937 ms.
    int speed = getToSendSpeed(_32beat);
    if (type == 4) {
      speed = speed > 0 ? speed : 60;
    } else {
      speed = speed * 2;
      speed = speed > 0 ? speed : 60;
    }
    // Milliseconds between clicks, computed as one minute divided by the tempo in beats per
    // minute.
    long sleeptime = (long) (60000d / speed);
    // Passing map.size() / 2 gives the clicks per bar, which is 2, 3, 6 or 4 here;
    // changeImageState then lights one marker per click.
    showCountDownDialog(map.size() / 2);
    new Thread(new Runnable() {
      @Override
      public void run() {
        // The thread waits 500 ms before the first interval starts, so the first click sounds 500
        // ms plus sleeptime after the dialog appears.
        SystemClock.sleep(500);
        // Each click waits one interval, then plays and posts a marker update. Once ready turns
        // true, the remaining iterations do nothing, without sleeping, and the loop ends at once.
        for (int i = 0; i < map.size(); i++) {
          if (!ready) {
            SystemClock.sleep(sleeptime);
            soundpool.play(map.get(i), 1, 1, 0, 0, 1);
            // A final copy of the loop index is needed because the anonymous Runnable can only
            // capture effectively final locals.
            int finalI = i;
            host.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                changeImageState(map.size(), finalI);
              }
            });
          }
        }
        // One more interval passes after the last click, so the dialog closes and recording starts
        // where the next beat would fall.
        SystemClock.sleep(sleeptime);
        host.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The dialog may already have been dismissed or replaced, so it is closed only if it
            // is still showing.
            if (preCountDialog != null && preCountDialog.isShowing()) {
              preCountDialog.dismiss();
            }
          }
        });
        host.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Recording starts only if the count-in was not cancelled by onStop and the fragment
            // is still attached.
            if (ready || !isAdded()) return;
            _startRecord();
          }
        });
      }
    }).start();
  }

  /**
   * The first half of the clicks paints markers yellow and the second half red, cycling through
   * the markers by index modulo the bar length. Example: size 8 gives half 4; click 5 uses index 1
   * and turns iv2 red.
   */
  private void changeImageState(int size, int currentIndex) {
    // Posted updates can arrive after the dialog has closed, so they are dropped then.
    if (preCountDialog == null || !preCountDialog.isShowing()) return;
    int half = size / 2;
    int resId;
    if (currentIndex < half) {
      resId = R.mipmap.ic_student_precount_yellow;
    } else {
      resId = R.mipmap.ic_student_precount_red;
    }
    int index = currentIndex % half;
    if (index == 0) {
      iv1.setImageResource(resId);
    } else if (index == 1) {
      iv2.setImageResource(resId);
    } else if (index == 2) {
      iv3.setImageResource(resId);
    } else if (index == 3) {
      iv4.setImageResource(resId);
    } else if (index == 4) {
      iv5.setImageResource(resId);
    } else if (index == 5) {
      iv6.setImageResource(resId);
    }
  }

  /**
   * The dialog is built once and reused, but its layout is inflated and its image views are looked
   * up again on every call.
   */
  private void showCountDownDialog(int rowNum) {
    if (preCountDialog == null) {
      preCountDialog = new Dialog(getHostActivity(), R.style.animateDialog);
    }
    ViewGroup vg = (ViewGroup) LayoutInflater.from(getHostActivity())
        .inflate(R.layout.dialog_student_precount, null);
    preCountDialog.setContentView(vg);
    iv1 = preCountDialog.findViewById(R.id.iv_1);
    iv2 = preCountDialog.findViewById(R.id.iv_2);
    iv3 = preCountDialog.findViewById(R.id.iv_3);
    iv4 = preCountDialog.findViewById(R.id.iv_4);
    iv5 = preCountDialog.findViewById(R.id.iv_5);
    iv6 = preCountDialog.findViewById(R.id.iv_6);
    // rowNum equals clicks per bar, so 2, 3 or 4 hides the unused markers; 6, or any other value,
    // shows all six.
    if (rowNum == 2) { // 两个小节
      iv3.setVisibility(View.GONE);
      iv4.setVisibility(View.GONE);
      iv5.setVisibility(View.GONE);
      iv6.setVisibility(View.GONE);
    } else if (rowNum == 3) { // 三个小节
      iv4.setVisibility(View.GONE);
      iv5.setVisibility(View.GONE);
      iv6.setVisibility(View.GONE);
    } else if (rowNum == 4) { // 四个小节
      iv5.setVisibility(View.GONE);
      iv6.setVisibility(View.GONE);
    }
    Window window = preCountDialog.getWindow();
    window.setGravity(Gravity.CENTER);
    Display d = window.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
    WindowManager.LayoutParams lp = window.getAttributes(); // 获取对话框当前的参数值
    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    // A dim amount of zero leaves the screen behind the count-in undimmed.
    window.setDimAmount(0f);
    window.setAttributes(lp);
    // This later call replaces the CENTER gravity set above, so the dialog sits at the top.
    window.setGravity(Gravity.TOP);
    // Back and outside taps cannot close the count-in; only the count-in thread dismisses it.
    preCountDialog.setCancelable(false);
    preCountDialog.setCanceledOnTouchOutside(false);
    preCountDialog.show();
  }

  /**
   * Stores the list fragment that receives homework progress through changeData.
   */
  public void setParentFragment(DataChangeAble fragment) {
    listFragment = fragment;
  }

  /**
   * Speed index from 0 to 3, mapped by getSpeed to a tempo multiplier; onCreate and the speed
   * dialog write it, and getToSaveSpeed returns it unchanged.
   */
  private int now = 3;

  /**
   * 0 gives half speed, 1 gives 0.6, 2 gives 0.8, and 3 or any other value gives full speed.
   */
  protected float getSpeed() {
    if (now == 0) {
      return 0.5f;
    } else if (now == 1) {
      return 0.6f;
    } else if (now == 2) {
      return 0.8f;
    } else {
      return 1f;
    }
  }

  /**
   * The float product is truncated toward zero. Example: _32beat 75 at index 0 gives 37.5, sent as
   * 37. The same value is used for the count-in, the scoring Tempo and the submitted rate.
   */
  protected int getToSendSpeed(int _32beat) {
    return (int) (_32beat * getSpeed());
  }

  protected int getToSaveSpeed() {
    return now;
  }

  /**
   * Starts from argument DATA5, and the switch in the speed dialog flips it; isZhuxuanlystate
   * exposes it to callers.
   */
  private boolean zhuxuanlystate = true;

  public void setZhuxuanlystate(boolean zhuxuanlystate) {
    this.zhuxuanlystate = zhuxuanlystate;
  }

  public boolean isZhuxuanlystate() {
    return zhuxuanlystate;
  }

  protected void showChangeSpeedDialog() {
    // Below API 23 the picker is not offered; a notice is shown instead and the method returns.
    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      showCommonConfirDialog(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dismissConfirDialog();
        }
      }, null, null, null, "当前系统版本过低,不支持此功能!", "好的", "我知道了", true);
      return;
    }
    // The dialog and its layout are built once, but views are looked up and listeners reattached
    // on every call, replacing the previous ones.
    if (speedDialog == null) {
      speedDialog = new Dialog(getHostActivity(), R.style.animateDialog);
      ViewGroup vg = (ViewGroup) LayoutInflater.from(getHostActivity()).inflate(R.layout.dialog_student_change_speed, null);
      speedDialog.setContentView(vg);
    }
    ivClose = speedDialog.findViewById(R.id.iv_close);
    llDialogCommonConfirmBg = speedDialog.findViewById(R.id.ll_dialog_common_confirm_bg);
    llLayoutLogoutChangeRoleTv = speedDialog.findViewById(R.id.ll_layout_logout_change_role_tv);
    tvTitle = speedDialog.findViewById(R.id.tv_title);
    ll1 = speedDialog.findViewById(R.id.ll_1);
    tv1 = speedDialog.findViewById(R.id.tv_1);
    ll2 = speedDialog.findViewById(R.id.ll_2);
    tv2 = speedDialog.findViewById(R.id.tv_2);
    ll3 = speedDialog.findViewById(R.id.ll_3);
    tv3 = speedDialog.findViewById(R.id.tv_3);
    ll4 = speedDialog.findViewById(R.id.ll_4);
    tv4 = speedDialog.findViewById(R.id.tv_4);
    ivSwitch = speedDialog.findViewById(R.id.iv_switch);
    btnLayoutCancel = speedDialog.findViewById(R.id.btn_layout_cancel);
    btnLayoutSure = speedDialog.findViewById(R.id.btn_layout_sure);
    // The switch icon is synced to the stored state each time the dialog opens.
    ivSwitch.setImageResource(isZhuxuanlystate() ? R.mipmap.ic_switch_on : R.mipmap.ic_switch_off);
    ivSwitch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The state flips as soon as the switch is tapped, and closing or cancelling the dialog
        // does not undo it.
        zhuxuanlystate = !zhuxuanlystate;
        ivSwitch.setImageResource(isZhuxuanlystate() ? R.mipmap.ic_switch_on : R.mipmap.ic_switch_off);
      }
    });
    ivClose.setOnClickListener(v -> {
      speedDialog.dismiss();
    });
    btnLayoutCancel.setOnClickListener(v -> {
      speedDialog.dismiss();
    });
    // Confirm only dismisses the dialog; speed choices take effect when an option is tapped.
    btnLayoutSure.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        speedDialog.dismiss();
      }
    });
    // Each option sets the index and at once calls changeSpeedSate, which highlights it and passes
    // the index to changeSpeed.
    tv1.setOnClickListener(v -> {
      now = 0;
      changeSpeedSate();
    });
    tv2.setOnClickListener(v -> {
      now = 1;
      changeSpeedSate();
    });
    tv3.setOnClickListener(v -> {
      now = 2;
      changeSpeedSate();
    });
    tv4.setOnClickListener(v -> {
      now = 3;
      changeSpeedSate();
    });
    // Runs on every opening, so changeSpeed also receives the current index when the dialog
    // appears, before any choice.
    changeSpeedSate();
    Window window = speedDialog.getWindow();
    window.setGravity(Gravity.CENTER);
    Display d = window.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
    WindowManager.LayoutParams lp = window.getAttributes(); // 获取对话框当前的参数值
    // The dialog is 40 dp narrower than the screen and as tall as its content.
    lp.width = d.getWidth() - UIUtils.dip2px(getHostActivity(), 40);
    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    window.setAttributes(lp);
    speedDialog.setCancelable(true);
    speedDialog.setCanceledOnTouchOutside(true);
    speedDialog.show();
  }

  /**
   * Highlights the option matching now and greys the rest. If now is outside 0 to 3, no option
   * changes, but changeSpeed is still called with that value.
   */
  private void changeSpeedSate() {
    if (0 == now) {
      chooseView(tv1, true);
      chooseView(tv2, false);
      chooseView(tv3, false);
      chooseView(tv4, false);
    } else if (1 == now) {
      chooseView(tv1, false);
      chooseView(tv2, true);
      chooseView(tv3, false);
      chooseView(tv4, false);
    } else if (2 == now) {
      chooseView(tv1, false);
      chooseView(tv2, false);
      chooseView(tv3, true);
      chooseView(tv4, false);
    } else if (3 == now) {
      chooseView(tv1, false);
      chooseView(tv2, false);
      chooseView(tv3, false);
      chooseView(tv4, true);
    }
    changeSpeed(now);
  }

  /**
   * A selected option gets a green background with white text; an unselected one gets a white
   * background with dark teal text.
   */
  private void chooseView(ColorTextView speed, boolean yes) {
    speed.setCtvBackgroundColor(yes ? Color.parseColor("#bcde00") : (Color.WHITE));
    speed.setTextColor(yes ? (Color.WHITE) : Color.parseColor("#04455A"));
  }

  private ImageView ivClose;
  private LinearLayout llDialogCommonConfirmBg;
  private LinearLayout llLayoutLogoutChangeRoleTv;
  private TextView tvTitle;
  private ColorTextView tv1, tv2, tv3, tv4;
  private LinearLayout ll1, ll2, ll3, ll4;
  private ImageView ivSwitch;
  private ColorTextView btnLayoutCancel;
  private ColorTextView btnLayoutSure;
  private Dialog speedDialog;

  /**
   * Receives the speed index from 0 to 3, not the multiplier; subclasses can call getSpeed for the
   * factor.
   */
  protected abstract void changeSpeed(int speed);

  protected void showTipDialog() {
    // Once the stored flag is true, the microphone tip is never shown again on this device.
    if (SharePUtils.getInstence().getBooleanData(SPEnum.Student_no_more_show_mic_tip, false))
      return;
    // The first listener stores the flag so the tip stops appearing; the second only closes the
    // dialog.
    showCommonConfirDialog(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SharePUtils.getInstence().putBooleanData(SPEnum.Student_no_more_show_mic_tip, true);
        dismissConfirDialog();
      }
    }, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissConfirDialog();
      }
    }, null, "提示", "请注意不要遮挡设备麦克风~", "不再提示", "我知道了", false);
  }

  /*-----------------------------------------------自由模式-----------------------------------------------------------*/

  protected void toSendSelfResult(File rawFile, File xmlFile, ResultStudentSelfQuestionListBean questionBean, int _32Beat) {
    // The loading dialog opened here stays up through both uploads and scoring; each failure path
    // closes it and shows the message.
    showLoadingDialog();
    FileManager.getInstance().uploadFile(rawFile, "answer", new FileUploadListener() {
      @Override
      public void onFinish(String fileId) {
        sendSelfXmlFile(fileId, xmlFile, questionBean, _32Beat);
      }

      @Override
      public void onProgress(int progress) {
      }

      @Override
      public void onStart() {
      }

      @Override
      public void onFail(String str) {
        toast(str);
        dismissLoadingDialog();
      }
    });
  }

  private void sendSelfXmlFile(String fileResultId, File xmlFile, ResultStudentSelfQuestionListBean questionBean, int _32Beat) {
    // Without an XML file there is nothing to score against, so scoring is skipped and the answer
    // is submitted with score -1 and an empty XML id.
    if (!xmlFile.exists()) {
      selfSubmit(-1, fileResultId, "", questionBean, _32Beat);
    } else {
      FileManager.getInstance().uploadFile(xmlFile, "answer", new FileUploadListener() {
        @Override
        public void onFinish(String fileId) {
          self_c_sharp(fileResultId, fileId, questionBean, _32Beat);
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFail(String str) {
          toast(str);
          dismissLoadingDialog();
        }
      });
    }
  }

  /**
   * Sends both uploaded ids, the scaled tempo and the hand mode to the scoring service. HandMode
   * is set only for the three full-performance types; any other type sends no HandMode.
   */
  private void self_c_sharp(String fileResultId, String xmlId, ResultStudentSelfQuestionListBean questionBean, int _32Beat) {
    Map<String, String> params = new HashMap<>();
    params.put("RecordFileUrl", fileResultId);
    params.put("xmlFileUrl", xmlId);
    params.put("Tempo", "" + getToSendSpeed(_32Beat));
    if (questionBean.getType().equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey())) {
      params.put("HandMode", "Both");
    } else if (questionBean.getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey())) {
      params.put("HandMode", "Left");
    } else if (questionBean.getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())) {
      params.put("HandMode", "Right");
    }
    params.put("InstrumentNames", "Piano");
    HttpRequestUtil.mRequestInterface.c_sharp(params).enqueue(new BaseDataIsStringCallback() {
      @Override
      public void responseInfo(boolean isError, String urlStr, String data) {
        if (!isError) {
          dismissLoadingDialog();
          try {
            JSONObject jsonObject = new JSONObject(data);
            // If TotalScore is absent, optDouble yields NaN, and the no-score value -1 is used.
            double number = jsonObject.optDouble("TotalScore");
            // Example: a TotalScore of 0.856 becomes a score of 85.6.
            double score = Double.isNaN(number) ? -1 : 100 * number;
            String meg = jsonObject.optString("ErrorMessage");
            // If data is not valid JSON, the loading dialog is already closed, nothing is
            // submitted and a message is shown.
            selfSubmit(score, fileResultId, xmlId, questionBean, _32Beat);
            Log.e(TAG, "responseInfo: " + number + meg);
          } catch (JSONException e) {
            e.printStackTrace();
            toast("评分失败，请重试");
          }

        } else {
          dismissLoadingDialog();
          toast(data);
        }
      }
    });
  }

  /**
   * Opens the loading dialog again, because the scoring path closed it before calling this method.
   */
  protected void selfSubmit(double score, String metronomeFileId, String traceFileId, ResultStudentSelfQuestionListBean questionBean, int _32Beat) {
    showLoadingDialog();
    Map<String, String> params = new HashMap<>();
    params.put("audioUrl", metronomeFileId);
    params.put("fileResultUrl", traceFileId);
    params.put("instrumentsCode", "Piano");
    params.put("questionCode", questionBean.getType());
    params.put("questionId", questionBean.getId());
    params.put("rate", "" + getToSendSpeed(_32Beat));
    // Formatted to one decimal, so a missing score of -1 is sent as -1.0, unlike the homework
    // submit method.
    params.put("score", String.format("%.1f", score));
    params.put("songId", questionBean.getSongId());
    // The XML file id is sent both as fileResultUrl and as xmlUrl.
    params.put("xmlUrl", traceFileId);
    HttpRequestUtil.mRequestInterface.exerciseanswersubmit(params).enqueue(new BaseCallback() {
      @Override
      public void responseInfo(boolean isError, String urlStr, String msg) {
        // The loading dialog is closed on both success and error before the result is shown.
        dismissLoadingDialog();
        if (!isError) {
          showSelfScoreDialog(score);
        } else {
          dismissLoadingDialog();
          toast(msg);
        }
      }
    });
  }

  /**
   * Free-mode result: maps the score to stars and offers practising again (oneMoreTime) or leaving
   * (pop back stack). It returns early if the fragment has been detached while requests were
   * running.
   */
  protected void showSelfScoreDialog(double score) {
    if (!isAdded()) return;
    if (scoreDialog == null) {
      scoreDialog = new Dialog(getHostActivity(), R.style.animateDialog);
      ViewGroup vg = (ViewGroup) LayoutInflater.from(getHostActivity()).inflate(R.layout.dialog_student_play_score, null);
      scoreDialog.setContentView(vg);
    }
    // The star sound is played from the application-wide pool, not the count-in pool, so it still
    // works after onStop released that one.
    App.getINSTANCE().mSoundPool.play(App.star, 1, 1, 0, 0, 1);
    ImageView iv = scoreDialog.findViewById(R.id.iv);
    ColorTextView tvMain = scoreDialog.findViewById(R.id.tv_main);
    ColorTextView tvSecond = scoreDialog.findViewById(R.id.tv_second);
    TextView tvTip = scoreDialog.findViewById(R.id.tv_tip);
    scoreDialog.setCancelable(false);
    scoreDialog.setCanceledOnTouchOutside(false);
    // Each 20 points adds a star: 85.6 gives five stars, 59.9 gives three, and 0 to 19.9 gives
    // one. Exactly -1 shows the no-score image; any other negative value leaves the image as it
    // was.
    if (score >= 80) {
      iv.setImageResource(R.mipmap.ic_score_star5);
    } else if (score >= 60) {
      iv.setImageResource(R.mipmap.ic_score_star4);
    } else if (score >= 40) {
      iv.setImageResource(R.mipmap.ic_score_star3);
    } else if (score >= 20) {
      iv.setImageResource(R.mipmap.ic_score_star2);
    } else if (score >= 0) {
      iv.setImageResource(R.mipmap.ic_score_star1);
    } else if (score == -1) {
      iv.setImageResource(R.mipmap.ic_no_score);
    }
    tvMain.setText("再练一遍");
    tvSecond.setText("累了，歇会儿");
    tvSecond.setOnClickListener(v -> {
      scoreDialog.dismiss();
      getFragmentManager().popBackStack();
    });
    tvMain.setOnClickListener(v -> {
      scoreDialog.dismiss();
      oneMoreTime();
    });
    Window window = scoreDialog.getWindow();
    window.setGravity(Gravity.TOP);
    Display d = window.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
    WindowManager.LayoutParams lp = window.getAttributes(); // 获取对话框当前的参数值
    lp.width = d.getWidth(); // 宽度设置为屏幕的宽度
    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    window.setAttributes(lp);
    scoreDialog.show();
  }

  protected abstract void oneMoreTime();

  /*-----------------------------------------------自由模式-----------------------------------------------------------*/

  /*-----------------------------------------------作业模式-----------------------------------------------------------*/

  protected void toSendResult(File rawFile, File xmlFile, ResultStudentQuestionListBean questionBean, String HomeWorkUid, int _32Beat) {
    // Same chain as free mode, but it carries HomeWorkUid, which is submitted as problemId, and it
    // ends in the homework score dialog.
    showLoadingDialog();
    FileManager.getInstance().uploadFile(rawFile, "answer", new FileUploadListener() {
      @Override
      public void onFinish(String fileId) {
        sendXmlFile(fileId, xmlFile, questionBean, HomeWorkUid, _32Beat);
      }

      @Override
      public void onProgress(int progress) {
      }

      @Override
      public void onStart() {
      }

      @Override
      public void onFail(String str) {
        toast(str);
        dismissLoadingDialog();
      }
    });
  }

  private void sendXmlFile(String fileResultId, File xmlFile, ResultStudentQuestionListBean questionBean, String HomeWorkUid, int _32Beat) {
    // A missing XML file skips scoring, and the answer goes straight to submit with score -1 and
    // an empty XML id.
    if (!xmlFile.exists()) {
      submit(-1, fileResultId, "", questionBean, HomeWorkUid, _32Beat);
    } else {
      FileManager.getInstance().uploadFile(xmlFile, "answer", new FileUploadListener() {
        @Override
        public void onFinish(String fileId) {
          c_sharp(fileResultId, fileId, questionBean, HomeWorkUid, _32Beat);
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFail(String str) {
          toast(str);
          dismissLoadingDialog();
        }
      });
    }
  }

  /**
   * Reads the question type from the nested question, not from the list bean itself; the HandMode
   * rules match self_c_sharp.
   */
  private void c_sharp(String fileResultId, String xmlId, ResultStudentQuestionListBean questionBean, String HomeWorkUid, int _32Beat) {
    Map<String, String> params = new HashMap<>();
    params.put("RecordFileUrl", fileResultId);
    params.put("xmlFileUrl", xmlId);
    params.put("Tempo", "" + getToSendSpeed(_32Beat));
    if (questionBean.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE.getKey())) {
      params.put("HandMode", "Both");
    } else if (questionBean.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_LEFT.getKey())) {
      params.put("HandMode", "Left");
    } else if (questionBean.getQuestion().getType().equals(QuestionResourceEnum.FULL_PERFORMANCE_RIGHT.getKey())) {
      params.put("HandMode", "Right");
    }
    params.put("InstrumentNames", "Piano");
    HttpRequestUtil.mRequestInterface.c_sharp(params).enqueue(new BaseDataIsStringCallback() {
      @Override
      public void responseInfo(boolean isError, String urlStr, String data) {
        if (!isError) {
          // On success the loading dialog is closed before parsing; submit reopens it.
          dismissLoadingDialog();
          try {
            JSONObject jsonObject = new JSONObject(data);
            double number = jsonObject.optDouble("TotalScore");
            // A missing TotalScore yields NaN and becomes -1; otherwise the 0 to 1 value is scaled
            // to percent.
            double score = Double.isNaN(number) ? -1 : 100 * number;
            String meg = jsonObject.optString("ErrorMessage");
            submit(score, fileResultId, xmlId, questionBean, HomeWorkUid, _32Beat);
            Log.e(TAG, "responseInfo: " + number + meg);
          } catch (JSONException e) {
            e.printStackTrace();
            toast("评分失败，请重试");
          }

        } else {
          dismissLoadingDialog();
          toast(data);
        }
      }
    });
  }

  protected void submit(double score, String metronomeFileId, String traceFileId, ResultStudentQuestionListBean questionBean, String HomeWorkUid, int _32Beat) {
    showLoadingDialog();
    Map<String, String> params = new HashMap<>();
    params.put("audioUrl", metronomeFileId);
    params.put("fileResultUrl", traceFileId);
    params.put("instrumentsCode", "Piano");
    params.put("paperId", questionBean.getPaperId());
    params.put("problemId", HomeWorkUid);
    params.put("questionCode", questionBean.getQuestionCode());
    params.put("questionId", questionBean.getQuestion().getId());
    params.put("rate", "" + getToSendSpeed(_32Beat));
    // -1 is sent as exactly "-1" so the no-score case stays distinct; other scores use one
    // decimal, so 85.6 is sent as "85.6".
    params.put("score", score == -1 ? "-1" : String.format("%.1f", score));
    params.put("songId", questionBean.getQuestion().getSongId());
    params.put("xmlUrl", traceFileId);
    HttpRequestUtil.mRequestInterface.paperanswersubmit(params).enqueue(new BaseCallback() {
      @Override
      public void responseInfo(boolean isError, String urlStr, String msg) {
        if (!isError) {
          // The loading dialog stays open here; queryQuestionState closes it after updating local
          // progress.
          queryQuestionState(score, questionBean, HomeWorkUid);
        } else {
          dismissLoadingDialog();
          toast(msg);
        }
      }
    });
  }

  private void queryQuestionState(double score, ResultStudentQuestionListBean questionBean, String HomeWorkUid) {
    // Progress is updated locally after a successful submit. Example: completedNum 1 and best 70
    // with a new score of 85.6 become 2 and 85.6. Because of the max, a -1 never lowers an earlier
    // best.
    questionBean.setCompletedNum(questionBean.getCompletedNum() + 1);
    questionBean.setMaxAnswerScore(Math.max(questionBean.getMaxAnswerScore(), score));
    // The list fragment decides from the updated bean whether the paper is now complete, and that
    // result picks the dialog's buttons.
    boolean isComplete = listFragment.changeData(questionBean);
    dismissLoading();
    showScoreDialog(score, questionBean, isComplete);
  }

  /**
   * Homework result with the same star thresholds as free mode. The buttons depend on completion:
   * a finished paper offers closing the activity; otherwise the required times and completedNum
   * decide between practising again and moving on.
   */
  private void showScoreDialog(double score, ResultStudentQuestionListBean questionBean, boolean isComplete) {
    if (!isAdded()) return;
    if (scoreDialog == null) {
      scoreDialog = new Dialog(getHostActivity(), R.style.animateDialog);
      ViewGroup vg = (ViewGroup) LayoutInflater.from(getHostActivity()).inflate(R.layout.dialog_student_play_score, null);
      scoreDialog.setContentView(vg);
    }
    App.getINSTANCE().mSoundPool.play(App.star, 1, 1, 0, 0, 1);
    ImageView iv = scoreDialog.findViewById(R.id.iv);
    ColorTextView tvMain = scoreDialog.findViewById(R.id.tv_main);
    ColorTextView tvSecond = scoreDialog.findViewById(R.id.tv_second);
    TextView tvTip = scoreDialog.findViewById(R.id.tv_tip);
    scoreDialog.setCancelable(false);
    scoreDialog.setCanceledOnTouchOutside(false);
    if (score >= 80) {
      iv.setImageResource(R.mipmap.ic_score_star5);
    } else if (score >= 60) {
      iv.setImageResource(R.mipmap.ic_score_star4);
    } else if (score >= 40) {
      iv.setImageResource(R.mipmap.ic_score_star3);
    } else if (score >= 20) {
      iv.setImageResource(R.mipmap.ic_score_star2);
    } else if (score >= 0) {
      iv.setImageResource(R.mipmap.ic_score_star1);
    } else if (score == -1) {
      iv.setImageResource(R.mipmap.ic_no_score);
    }
    // Completing the paper offers returning to the daily practice by finishing the host activity,
    // or resting by popping this fragment.
    if (isComplete) {
      tvMain.setText("返回每日一练");
      tvMain.setOnClickListener(v -> {
        scoreDialog.dismiss();
        getHostActivity().finish();
      });
      tvSecond.setText("累了，歇会儿");
      tvSecond.setOnClickListener(v -> {
        scoreDialog.dismiss();
        getFragmentManager().popBackStack();
      });
      // Papers 1 to 7 each get their own message and sound; any other paper number leaves the tip
      // text and sounds as they were.
      if (questionBean.getPaperNum() == 1) {
        tvTip.setText("恭喜你，已完成了作业1的全部练习");
        App.getINSTANCE().mSoundPool.play(App.exe1, 1, 1, 0, 0, 1);
      } else if (questionBean.getPaperNum() == 2) {
        tvTip.setText("恭喜你，已完成了作业2的全部练习");
        App.getINSTANCE().mSoundPool.play(App.exe2, 1, 1, 0, 0, 1);
      } else if (questionBean.getPaperNum() == 3) {
        tvTip.setText("恭喜你，已完成了作业3的全部练习");
        App.getINSTANCE().mSoundPool.play(App.exe3, 1, 1, 0, 0, 1);
      } else if (questionBean.getPaperNum() == 4) {
        tvTip.setText("恭喜你，已完成了作业4的全部练习");
        App.getINSTANCE().mSoundPool.play(App.exe4, 1, 1, 0, 0, 1);
      } else if (questionBean.getPaperNum() == 5) {
        tvTip.setText("恭喜你，已完成了作业5的全部练习");
        App.getINSTANCE().mSoundPool.play(App.exe5, 1, 1, 0, 0, 1);
      } else if (questionBean.getPaperNum() == 6) {
        tvTip.setText("恭喜你，已完成了作业6的全部练习");
        App.getINSTANCE().mSoundPool.play(App.exe6, 1, 1, 0, 0, 1);
      } else if (questionBean.getPaperNum() == 7) {
        tvTip.setText("恭喜你，已完成了作业7的全部练习");
        App.getINSTANCE().mSoundPool.play(App.exe7, 1, 1, 0, 0, 1);
      }
    } else {
      // A question practised only once moves straight on; the rest button is hidden, and later
      // branches set it visible again because the dialog is reused.
      if (questionBean.getTimes() == 1) { // 只练一次
        tvTip.setText("");
        tvMain.setText("下一题");
        tvMain.setOnClickListener(v -> {
          scoreDialog.dismiss();
          getFragmentManager().popBackStack();
        });
        tvSecond.setVisibility(View.GONE);
      } else if (questionBean.getTimes() == 2) { // 要练两次
        // With two required plays, the first offers another try and the second or later moves on.
        if (questionBean.getCompletedNum() == 1) {
          tvTip.setText("已经完成了1次练习了，还要练1次");
          App.getINSTANCE().mSoundPool.play(App.time2, 1, 1, 0, 0, 1);
          tvMain.setText("再练一遍");
          tvMain.setOnClickListener(v -> {
            scoreDialog.dismiss();
            oneMoreTime();
          });
          tvSecond.setVisibility(View.VISIBLE);
          tvSecond.setOnClickListener(v -> {
            scoreDialog.dismiss();
            getFragmentManager().popBackStack();
          });
        } else if (questionBean.getCompletedNum() >= questionBean.getTimes()) {
          tvTip.setText("宝贝太厉害了，成功完成了2次练习");
          App.getINSTANCE().mSoundPool.play(App.time4, 1, 1, 0, 0, 1);
          tvMain.setText("下一题");
          tvMain.setOnClickListener(v -> {
            scoreDialog.dismiss();
            getFragmentManager().popBackStack();
          });
          tvSecond.setVisibility(View.GONE);
        }
      } else if (questionBean.getTimes() == 3) { // 要练三次
        // With three required plays, the first two offer another try and the third or later moves
        // on; other values of times change no buttons.
        if (questionBean.getCompletedNum() == 1) {
          tvTip.setText("已经完成了1次练习了，还要练2次");
          App.getINSTANCE().mSoundPool.play(App.time1, 1, 1, 0, 0, 1);
          tvMain.setText("再练一遍");
          tvMain.setOnClickListener(v -> {
            scoreDialog.dismiss();
            oneMoreTime();
          });
          tvSecond.setVisibility(View.VISIBLE);
          tvSecond.setOnClickListener(v -> {
            scoreDialog.dismiss();
            getFragmentManager().popBackStack();
          });
        } else if (questionBean.getCompletedNum() == 2) {
          tvTip.setText("已经完成了2次练习了，还要练1次");
          App.getINSTANCE().mSoundPool.play(App.time2, 1, 1, 0, 0, 1);
          tvMain.setText("再练一遍");
          tvMain.setOnClickListener(v -> {
            scoreDialog.dismiss();
            oneMoreTime();
          });
          tvSecond.setVisibility(View.VISIBLE);
          tvSecond.setOnClickListener(v -> {
            scoreDialog.dismiss();
            getFragmentManager().popBackStack();
          });
        } else if (questionBean.getCompletedNum() >= questionBean.getTimes()) {
          tvTip.setText("宝贝太厉害了，成功完成了3次练习");
          App.getINSTANCE().mSoundPool.play(App.time3, 1, 1, 0, 0, 1);
          tvMain.setText("下一题");
          tvMain.setOnClickListener(v -> {
            scoreDialog.dismiss();
            getFragmentManager().popBackStack();
          });
          tvSecond.setVisibility(View.GONE);
        }
      }
    }
    Window window = scoreDialog.getWindow();
    // The result dialog is pinned to the top at full screen width, with its height fitted to the
    // content.
    window.setGravity(Gravity.TOP);
    Display d = window.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
    WindowManager.LayoutParams lp = window.getAttributes(); // 获取对话框当前的参数值
    lp.width = d.getWidth(); // 宽度设置为屏幕的宽度
    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    window.setAttributes(lp);
    scoreDialog.show();
  }
  /*-----------------------------------------------作业模式-----------------------------------------------------------*/
}
