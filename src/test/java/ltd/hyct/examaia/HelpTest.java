/*
 * Robolectric tests for the help-request flow, from the answers that raise a request to the
 * screens that show and answer it. Each test creates a teacher, a student and a sent week of song
 * 101, and records answers straight on ExerciseApi. It then drives the student's help list or the
 * teacher's home tab and detail, and checks rows, dialogs, the badge and the HelpApi records. The
 * static helpers find a request by paper and question, build the reply body sent through
 * HttpRequestUtil.mRequestInterface, and capture what MediaPlayer is asked to play. Replies are
 * sent inside as(...) so that they carry the chosen user.
 */
package ltd.hyct.examaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ltd.hyct.examaia.activity.TeacherHomeActivity;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.ityll.pianopre_school_education.R;
import server.ExerciseApi;
import server.HelpApi;
import server.Store;

/** Help requests raised from low answers, the student's list and detail, the teacher's tab, reply and status; the teacher home's help badge. */
public class HelpTest extends AppTest {

    /** The papers of a week of song 101 that the teacher sends the student through the app's call. */
    private static List<ExerciseApi.Paper> week(Store.User teacher, Store.User student) throws Exception {
        // The class holds only this student. The list is indexed by day from 0, and callers read
        // indexes 0 to 5, so the seven-day send must give at least six papers.
        return ExerciseApi.papersOf(send(teacher, newClass(teacher, "八班", student), student, 7, "101").id);
    }

    private static String recording(String name) {
        // The file's bytes are its own name, so reading a played file back yields that name; for
        // example, the reply plays as "reply.wav". The playback checks rely on this.
        return upload(name, name.getBytes());
    }

    /** Answers below 60 on ten more of the week's questions (pitch questions of papers 2 to 6): ten more requests. */
    private static void tenLowAnswers(Store.User student, List<ExerciseApi.Paper> papers) {
        // Indexes 1 to 5 are days 2 to 6. Each gets two answers, one on 507 at 10 and one on 508
        // at 25, both under 60, which gives 5 × 2 = 10 requests. The last request raised is 508 on
        // index 5, at 25.
        for (int day = 1; day <= 5; day++) {
            ExerciseApi.answer(student.id, papers.get(day).id, "507", 10, recording("p.wav"));
            ExerciseApi.answer(student.id, papers.get(day).id, "508", 25, recording("p.wav"));
        }
    }

    private static HelpApi.SeekHelp help(String paperId, String questionId) {
        // This is a linear scan in seekHelps order that returns the first request matching both
        // ids. The tests set status on the returned object and poll its status and reply fields to
        // observe the server's changes.
        for (HelpApi.SeekHelp help : HelpApi.seekHelps()) {
            if (help.paperId.equals(paperId) && help.questionId.equals(questionId)) {
                return help;
            }
        }
        // Null means no request was raised; for example, an answer scored exactly 60 gives none.
        return null;
    }

    private static Map<String, String> reply(HelpApi.SeekHelp help, String txt, String voice) {
        // The reply body keys are seekHelpId, txtContent and voiceContent. An empty voice string
        // sends a text-only reply. With a voice, the text is what the student sees as its length;
        // for example, "3s" shows in tv_voice_time.
        Map<String, String> map = new HashMap<>();
        map.put("seekHelpId", help.id);
        map.put("txtContent", txt);
        map.put("voiceContent", voice);
        return map;
    }

    /** Records what MediaPlayer is given to play, each playing for 1 s. */
    private static List<String> played() {
        List<String> played = new ArrayList<>();
        // This must be installed before the screen prepares a player, because the provider runs
        // when a data source is prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The source's path is read from its private dataSource field and kept in the order
            // players were prepared, so the last entry is the most recent playback.
            played.add(ReflectionHelpers.getField(source, "dataSource"));
            // MediaInfo(1000, 0) gives a 1000 ms duration with no preparation delay, so each
            // playback ends after 1 s of clock.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        return played;
    }

    @Test
    public void lowAnswersRaiseOneRequestEachThatTheStudentPagesThroughWithStars() throws Exception {
        Store.User teacher = newUser("TEACHER", "周老师");
        Store.User student = newUser("STUDENT", "小杰");
        student.hasVip = true;
        List<ExerciseApi.Paper> papers = week(teacher, student);
        String day1 = papers.get(0).id;
        // Two low answers to the same question give one request, and it keeps the first score: 45,
        // not 30, as the next assert checks.
        ExerciseApi.answer(student.id, day1, "504", 45, recording("a.wav"));
        ExerciseApi.answer(student.id, day1, "504", 30, recording("b.wav"));
        ExerciseApi.answer(student.id, day1, "501", 60, recording("c.wav"));
        assertEquals(45, help(day1, "504").score, 0);
        // 60 is not below the threshold, so 501 raises nothing. The total is 1 + 10 = 11 requests.
        assertNull(help(day1, "501"));
        tenLowAnswers(student, papers);

        Fragment list = fromStudentHome(student, R.id.iv_help);
        // Opening the list first shows a tip dialog, which must be dismissed before the rows can
        // be checked.
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("学生求助由系统智能自动发起", text(tip.getWindow().getDecorView(), R.id.tv_layout_logout_des));
        tip.findViewById(R.id.btn_layout_logout_cancel).performClick();
        RecyclerView rows = view(list, R.id.recycle);
        // The first page holds 10 of the 11 requests, newest first.
        waitUntil(() -> rows.getAdapter().getItemCount() == 10);
        View newest = item(list, R.id.recycle, 0);
        assertEquals("周老师(八班)", text(newest, R.id.tv_class_name));
        assertEquals("小星星", text(newest, R.id.tv_item_name));
        assertEquals("老师还没有回复哦~", text(newest, R.id.tv_comment));
        // The newest request is 508 on index 5, scored 25, which shows 2 stars. The stars are read
        // from the RateIngView's private star field.
        assertEquals(2, (int) ReflectionHelpers.getField(newest.findViewById(R.id.rating), "star"));

        SmartRefreshLayout refresh = view(list, R.id.refresh_layout);
        // autoLoadMore returns true when it starts a load; the eleventh row then appears below the
        // first page.
        assertTrue(refresh.autoLoadMore());
        waitUntil(() -> rows.getAdapter().getItemCount() == 11);
        rows.scrollToPosition(10);
        View first = item(list, R.id.recycle, 10);
        // Position 10 is the oldest request, 504 on day 1 at 45, which shows 3 stars.
        assertEquals(3, (int) ReflectionHelpers.getField(first.findViewById(R.id.rating), "star"));
        // With all 11 rows loaded, a further load-more is expected to be refused.
        assertTrue(!refresh.autoLoadMore());

        // the teacher's reply shows after a refresh
        as(teacher, () -> HttpRequestUtil.mRequestInterface.teacherHelpAddReply(reply(help(day1, "504"), "手腕放松", "")));
        // The refresh drops the list back to a first page of 10, so the replied request at
        // position 10 has to be loaded again before its comment can be checked.
        assertTrue(refresh.autoRefresh());
        waitUntil(() -> rows.getAdapter().getItemCount() == 10);
        assertTrue(refresh.autoLoadMore());
        waitUntil(() -> rows.getAdapter().getItemCount() == 11);
        rows.scrollToPosition(10);
        assertEquals("手腕放松", text(item(list, R.id.recycle, 10), R.id.tv_comment));
    }

    @Test
    public void theStudentSeesTheirRecordingsOnTheScoreAndHearsTheTeachersReply() throws Exception {
        Store.User teacher = newUser("TEACHER", "吴老师");
        Store.User student = newUser("STUDENT", "小安");
        student.hasVip = true;
        String day1 = week(teacher, student).get(0).id;
        // The 20 raises the request; the later 75 does not replace it, but both answers appear in
        // the detail list.
        ExerciseApi.answer(student.id, day1, "504", 20, recording("a.wav"));
        ExerciseApi.answer(student.id, day1, "504", 75, recording("b.wav"));
        String voice = recording("reply.wav");
        as(teacher, () -> HttpRequestUtil.mRequestInterface.teacherHelpAddReply(reply(help(day1, "504"), "3s", voice)));
        // This is installed before the list opens, so the reply's playback is captured.
        List<String> played = played();

        Fragment list = fromStudentHome(student, R.id.iv_help);
        View row = item(list, R.id.recycle, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_voice).getVisibility());
        assertEquals("3s", text(row, R.id.tv_voice_time));
        row.performClick();
        Fragment detail = opened(list.getActivity());
        ViewPager pages = view(detail, R.id.vp_fragment_teacher_check_help_detail);
        waitUntil(() -> pages.getAdapter() != null);
        // The detail's score is shown over two pages.
        assertEquals(2, pages.getAdapter().getCount());
        View newest = item(detail, R.id.rv_fragment_teacher_check_help_detail, 0);
        // Answers are listed newest first, so the 75 comes first and shows 4 stars.
        assertEquals(4, (int) ReflectionHelpers.getField(newest.findViewById(R.id.rating), "star"));
        assertEquals("全曲演奏", text(newest, R.id.tv_item_teacher_check_question_detail_type));
        assertEquals(2, ((RecyclerView) view(detail, R.id.rv_fragment_teacher_check_help_detail)).getAdapter().getItemCount());

        TextView button = view(detail, R.id.ctv_fragment_teacher_check_help_detail);
        // The button reads 查看回复 only when the request already has a reply.
        assertEquals("查看回复", button.getText().toString());
        button.performClick();
        Dialog replyDialog = ShadowDialog.getLatestDialog();
        assertEquals("3s", text(replyDialog.getWindow().getDecorView(), R.id.tv_dialog_teacher_help_reply_content_audio));
        replyDialog.findViewById(R.id.cll_dialog_teacher_help_reply_content_audio).performClick();
        waitUntil(() -> played.size() > 0);
        // The last data source prepared is the reply's voice, and its bytes read back as its
        // upload name.
        File heard = new File(played.get(played.size() - 1));
        assertEquals("reply.wav", new String(Files.readAllBytes(heard.toPath())));
    }

    @Test
    public void theHelpTabCountsUntreatedRequestsAndShowsEachOnesStatus() throws Exception {
        Store.User teacher = newUser("TEACHER", "郑老师");
        Store.User student = newUser("STUDENT", "小乐");
        // Unlike the student tests, this student has no VIP; the requests still appear on the
        // teacher's side. There are 11 in all.
        List<ExerciseApi.Paper> papers = week(teacher, student);
        ExerciseApi.answer(student.id, papers.get(0).id, "504", 45, recording("a.wav"));
        tenLowAnswers(student, papers);
        // Status 1 is in progress and 2 is done; the other nine stay untreated.
        help(papers.get(5).id, "508").status = 1;
        help(papers.get(5).id, "507").status = 2;

        TeacherHomeActivity home = teacherHome(teacher);
        TextView badge = home.findViewById(R.id.tv_teacher_home_help_num);
        waitUntil(() -> badge.getVisibility() == View.VISIBLE);
        // The badge counts untreated requests only: 11 − 2 = 9.
        assertEquals("9", badge.getText().toString());

        home.findViewById(R.id.rl_teacher_home_help).performClick();
        Fragment tab = tab(home, 1);
        RecyclerView rows = view(tab, R.id.rv_fragment_teacher_home_help);
        waitUntil(() -> rows.getAdapter().getItemCount() == 10);
        // Row 0 is 508 on index 5, the newest request, now in progress. It shows the score without
        // the unread mark, and keeps the reply button.
        View inProgress = item(tab, R.id.rv_fragment_teacher_home_help, 0);
        assertEquals("小乐(八班)", text(inProgress, R.id.tv_item_fragment_teacher_home_help_name));
        assertEquals("25.0分", text(inProgress, R.id.tv_item_fragment_teacher_home_help_score));
        assertEquals(View.GONE, inProgress.findViewById(R.id.cll_item_fragment_teacher_home_help_unread).getVisibility());
        assertEquals(View.VISIBLE, inProgress.findViewById(R.id.tv_item_fragment_teacher_home_help_reply).getVisibility());
        // Row 1 is 507 on the same paper, answered just before 508, and now done, so it has no
        // reply button.
        View done = item(tab, R.id.rv_fragment_teacher_home_help, 1);
        assertEquals(View.GONE, done.findViewById(R.id.tv_item_fragment_teacher_home_help_reply).getVisibility());
        // Row 2 is untreated and shows the unread mark.
        View untreated = item(tab, R.id.rv_fragment_teacher_home_help, 2);
        assertEquals(View.VISIBLE, untreated.findViewById(R.id.cll_item_fragment_teacher_home_help_unread).getVisibility());

        SmartRefreshLayout refresh = view(tab, R.id.srl_fragment_teacher_home_help);
        assertTrue(refresh.autoLoadMore());
        waitUntil(() -> rows.getAdapter().getItemCount() == 11);
        rows.scrollToPosition(10);
        // The eleventh request, loaded below the first page, is day 1's 504 on song 小星星.
        assertEquals("小星星", text(item(tab, R.id.rv_fragment_teacher_home_help, 10), R.id.tv_item_fragment_teacher_home_help_songname));
    }

    @Test
    public void theTeacherOpensARequestHearsTheRecordingAndRepliesByVoice() throws Exception {
        Store.User teacher = newUser("TEACHER", "王老师");
        Store.User student = newUser("STUDENT", "小可");
        String day1 = week(teacher, student).get(0).id;
        // A single answer at 35 raises the only request in this test.
        ExerciseApi.answer(student.id, day1, "501", 35, recording("clause.wav"));
        HelpApi.SeekHelp help = help(day1, "501");
        // This is installed before anything plays, so played.get(0) is the student's recording.
        List<String> played = played();
        // only the request's teacher may answer it
        assertEquals(400, as(newUser("TEACHER", "别人"), () -> HttpRequestUtil.mRequestInterface.teacherHelpAddReply(reply(help, "好", ""))).getCode());

        TeacherHomeActivity home = teacherHome(teacher);
        home.findViewById(R.id.rl_teacher_home_help).performClick();
        Fragment tab = tab(home, 1);
        View row = item(tab, R.id.rv_fragment_teacher_home_help, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.cll_item_fragment_teacher_home_help_unread).getVisibility());
        row.findViewById(R.id.tv_item_fragment_teacher_home_help_reply).performClick();
        Fragment detail = opened(home);

        // opening it puts it in progress, which the tab's row shows
        waitUntil(() -> help.status == 1);
        // The row is fetched again on every poll because the adapter rebinds it after the status
        // change.
        waitUntil(() -> item(tab, R.id.rv_fragment_teacher_home_help, 0)
                .findViewById(R.id.cll_item_fragment_teacher_home_help_unread).getVisibility() == View.GONE);

        // the clause's score pages and the student's recording, played
        ViewPager pages = view(detail, R.id.vp_fragment_teacher_check_help_detail);
        waitUntil(() -> pages.getAdapter() != null);
        assertTrue(pages.getAdapter().getCount() > 0);
        View answer = item(detail, R.id.rv_fragment_teacher_check_help_detail, 0);
        assertEquals("35.0分", text(answer, R.id.tv_item_teacher_check_question_detail_score));
        answer.findViewById(R.id.cll_item_teacher_check_question_detail).performClick();
        waitUntil(() -> played.size() > 0);
        assertEquals("clause.wav", new String(Files.readAllBytes(new File(played.get(0)).toPath())));

        // an empty text reply is refused; a recorded one is uploaded, added and the request done
        TextView button = view(detail, R.id.ctv_fragment_teacher_check_help_detail);
        assertEquals("回复Ta", button.getText().toString());
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The switch turns the dialog to text input. Sending empty text gives the toast, and the
        // second switch returns to voice input.
        dialog.findViewById(R.id.tv_dialog_teacher_reply_help_switch).performClick();
        dialog.findViewById(R.id.ctv_dialog_teacher_reply_help_send_txt).performClick();
        waitForToast("请输入求助回复");
        dialog.findViewById(R.id.tv_dialog_teacher_reply_help_switch).performClick();

        // The voice sings a steady 440 Hz at every sample index.
        Voice voice = new Voice(n -> 440);
        View press = dialog.findViewById(R.id.rl_dialog_teacher_reply_help);
        // The first press starts recording and the second, about 500 ms of clock later, stops it.
        // The label then reads 点击播放.
        press.performClick();
        long stop = SystemClock.uptimeMillis() + 500;
        voice.playAlong(detail, () -> SystemClock.uptimeMillis() >= stop);
        press.performClick();
        assertEquals("点击播放", text(dialog.getWindow().getDecorView(), R.id.tv_dialog_teacher_reply_help));
        dialog.findViewById(R.id.ctv_dialog_teacher_reply_help_send).performClick();
        waitUntil(() -> help.status == 2);
        // About 500 ms of recording is stored as the text "1s", its shown length.
        assertEquals("1s", help.txtContent);
        // The uploaded voice starts with "RIFF", the WAV header.
        assertEquals("RIFF", new String(fileAt(help.voiceContent), 0, 4));
        waitUntil(() -> "查看回复".equals(button.getText().toString()));
        // This waits, refetching the row each poll, until row 0 has no reply button, as for a done
        // request.
        waitUntil(() -> item(tab, R.id.rv_fragment_teacher_home_help, 0)
                .findViewById(R.id.tv_item_fragment_teacher_home_help_reply).getVisibility() == View.GONE);
    }
}
