/*
 * Full-screen video player. startMySlef packs a title and a video URL into the Intent, and
 * onCreate shows the title and starts playing the URL with standard media controls. Playback is
 * paused in onPause and stopped in onDestroy.
 */
package ltd.hyct.examaia.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import ltd.hyct.examaia.core.BaseActivity;
import ltd.ityll.pianopre_school_education.R;

public class VideoPlayActivity extends BaseActivity {

    private ImageView ivBack;
    private TextView tvTitle;
    private VideoView videoView;

    /**
     * 播放视频；extras 不为空时一并放入 Intent。
     */
    public static void startMySlef(String title, String url, Bundle extras, Activity activity) {
        Intent intent = new Intent(activity, VideoPlayActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // These are put after extras, so the two keys override any entries of the same name from
        // extras.
        intent.putExtra(DATA1, title);
        intent.putExtra(DATA2, url);
        activity.startActivity(intent);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_video_play;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        videoView = findViewById(R.id.vv_video_play);

        ivBack.setOnClickListener(v -> finish());
        tvTitle.setText(getIntent().getStringExtra(DATA1));
        videoView.setMediaController(new MediaController(this));
        // Returning true marks the error as handled, so VideoView shows no dialog of its own; only
        // the toast appears.
        videoView.setOnErrorListener((mp, what, extra) -> {
            toast("视频播放失败");
            return true;
        });
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(DATA2)));
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops playback and releases the player once the screen is destroyed.
        videoView.stopPlayback();
    }
}
