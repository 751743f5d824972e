/*
 * Tests the teacher's exercise flow end to end against the Store, creating a new teacher, student
 * and class in each test. studentInfo drives the teacher's home to the student's info page, from
 * which exercises are sent or reviewed. Sending picks songs under a limit set by the day count and
 * records a voice note. The Store is then checked for the problem, one paper per day and each
 * paper's questions. Reviewing goes from the month-paged exercise list down to a single answer,
 * where recordings play and a comment is saved. Tests that only need existing exercises create
 * them with send instead of through the UI.
 */
package ltd.hyct.examaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import ltd.hyct.examaia.activity.TeacherHomeActivity;
import ltd.ityll.pianopre_school_education.R;
import server.ExerciseApi;
import server.Store;
import server.TeacherClassApi;

/** The teacher sends exercises and checks what the student answered. */
public class TeacherExerciseTest extends AppTest {

    /** The student's info page, opened from the member list of the teacher's home. */
    private static Fragment studentInfo(Store.User teacher) {
        // Waiting for the one-student count ensures the member list has loaded before its first
        // row is clicked. Callers must give the class exactly one member for that text to appear.
        TeacherHomeActivity home = teacherHome(teacher);
        Fragment classes = tab(home, 0);
        waitForText(classes, R.id.tv_fragment_teacher_home_class_stu_list, "学生(1)");
        item(classes, R.id.rv_fragment_teacher_home_class_stu_list, 0).findViewById(R.id.fl_item_teacher_classmate_list).performClick();
        return opened(home);
    }

    @Test
    public void anExerciseOfPickedSongsAndAVoiceIsSentAsAPaperADay() throws Exception {
        Store.User teacher = newUser("TEACHER", "孙");
        Store.User student = newUser("STUDENT", "小文");
        TeacherClassApi.ClassRow row = newClass(teacher, "四班", student);
        Fragment info = studentInfo(teacher);
        // The send button opens the send screen in a new holder activity, which shows the
        // day-choice dialog right away.
        view(info, R.id.ctv_fragment_teacher_check_student_info_send_exercise).performClick();
        Fragment send = opened(info.getActivity());

        // three days allow one song; sending with none picked is refused
        Dialog days = ShadowDialog.getLatestDialog();
        // Choosing three days limits the pick to one song, as the notice under the choices states.
        days.findViewById(R.id.rb_dialog_teacher_send_exer_select_day_3).performClick();
        assertEquals("小贴士：仅能选择1首曲子哦~", text(days.getWindow().getDecorView(), R.id.tv_dialog_teacher_send_exer_select_day_notice));
        days.findViewById(R.id.btn_dialog_teacher_send_exer_select_day_enter).performClick();
        // Going on with no song picked only raises a toast and stays on the screen.
        view(send, R.id.ctv_fragment_teacher_send_exer_collection).performClick();
        assertEquals("还没有选择曲目呢", ShadowToast.getTextOfLatestToast());

        // The first edition's label gives its song total, while the volume it opens lists two
        // songs.
        View edition = item(send, R.id.rv_fragment_teacher_send_exer_edition, 0);
        assertEquals("小汤普森\n\n共3首", text(edition, R.id.tv_item_fragment_teacher_send_exer_edition_name));
        edition.findViewById(R.id.cll_item_fragment_teacher_send_exer_edition).performClick();
        waitForText(send, R.id.tv_fragment_teacher_send_exer_song_count, "-共2首-");
        View song = item(send, R.id.rv_fragment_teacher_send_exer_volume, 0);
        assertEquals("小星星", text(song, R.id.tv_item_fragment_teacher_send_exer_song_name));
        song.findViewById(R.id.cll_item_fragment_teacher_send_exer_song).performClick();
        waitForText(send, R.id.tv_fragment_teacher_send_exer_collection, "已选曲目(1)");
        // A second pick under the one-song limit is refused with a toast, so the first pick stays
        // the only one.
        item(send, R.id.rv_fragment_teacher_send_exer_volume, 1).findViewById(R.id.cll_item_fragment_teacher_send_exer_song).performClick();
        assertEquals("仅能选择1首曲子哦~", ShadowToast.getTextOfLatestToast());

        // a voice note is recorded, stopped and sent along
        Voice voice = new Voice(n -> 440);
        view(send, R.id.ctv_fragment_teacher_send_exer_collection).performClick();
        Dialog record = ShadowDialog.getLatestDialog();
        View press = record.findViewById(R.id.rl_dialog_teacher_send_exer_audio_record);
        press.performClick();
        long stop = SystemClock.uptimeMillis() + 500;
        voice.playAlong(send, () -> SystemClock.uptimeMillis() >= stop);
        // The second press stops recording, after which the label offers playback.
        press.performClick();
        assertEquals("点击播放", text(record.getWindow().getDecorView(), R.id.tv_dialog_teacher_send_exer_audio_record));
        record.findViewById(R.id.ctv_dialog_teacher_send_exer_audio_record_send).performClick();
        // Sending finishes the send activity and opens a success page that repeats the three
        // chosen days.
        waitUntil(() -> send.getActivity().isFinishing());
        Fragment success = opened(send.getActivity());
        assertEquals("系统已自动根据您选取的曲目和周期\n智能筛选组合出3天的作业发送给学生",
                text(success.getView(), R.id.tv_fragment_teacher_send_exer_success));

        // the student has a paper a day with the song's questions, and the voice
        ExerciseApi.Problem problem = ExerciseApi.problemsOf(row.id, student.id).get(0);
        assertEquals(3, problem.days);
        assertEquals("101", problem.songMos.get(0).songId);
        // The voice note is stored as a WAV file, recognisable by its RIFF tag.
        byte[] wav = fileAt(problem.voiceUrl);
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        // A WAV header is 44 bytes, so a file longer than 44 + 8000 bytes holds recorded audio
        // well beyond the header.
        assertTrue(wav.length > 44 + 8000);
        List<ExerciseApi.Paper> papers = ExerciseApi.papersOf(problem.id);
        // One paper is made per day, numbered from 1, so index 2 is paper 3.
        assertEquals(3, papers.size());
        assertEquals(3, papers.get(2).paperNum);
        // A TreeSet ignores order and repeats, so the check is that paper 3 covers exactly these
        // seven question codes, each of them on song 101.
        Set<Object> kinds = new TreeSet<>();
        for (Map<String, Object> question : ExerciseApi.questionsOf(papers.get(2).id)) {
            assertEquals("101", ((Map<?, ?>) question.get("question")).get("songId"));
            kinds.add(question.get("questionCode"));
        }
        assertEquals(new TreeSet<>(List.of("SINGING_PITCH", "SINGING_MELODY", "PLAYING_PITCH", "CLAUSE_PLAYING_LEFT",
                "CLAUSE_PLAYING_RIGHT", "CLAUSE_PLAYING", "FULL_PERFORMANCE")), kinds);
    }

    @Test
    public void exercisesAreListedNewestFirstByTheMonthTheyWereSent() throws Exception {
        Store.User teacher = newUser("TEACHER", "冯");
        Store.User student = newUser("STUDENT", "小北");
        TeacherClassApi.ClassRow row = newClass(teacher, "六班", student);
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        // The first problem is backdated to the 15th of last month at 10:00, which leaves two
        // problems in the current month.
        send(teacher, row, student, 3, "101").problemBeginTime = new SimpleDateFormat("yyyy-MM-15 10:00:00").format(month.getTime());
        send(teacher, row, student, 3, "102");
        send(teacher, row, student, 7, "101", "102");

        Fragment info = studentInfo(teacher);
        view(info, R.id.rl_fragment_teacher_check_student_info_exercise).performClick();
        Fragment exercises = opened(info.getActivity());
        RecyclerView list = view(exercises, R.id.rv_fragment_teacher_check_exercise_list);
        // The list opens on the current month, so only the two recent problems appear, newest
        // first.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // A title shows the day count and, when more than one song was picked, the song count in
        // brackets. The one-song problem has no brackets.
        assertEquals("·7天作业(2首曲目)", text(item(exercises, R.id.rv_fragment_teacher_check_exercise_list, 0), R.id.tv_item_teacher_check_exercise_list_title_name));
        // Scrolling first lays out position 1, so item can find a view for it.
        list.scrollToPosition(1);
        assertEquals("·3天作业", text(item(exercises, R.id.rv_fragment_teacher_check_exercise_list, 1), R.id.tv_item_teacher_check_exercise_list_title_name));
        // The previous-month button reloads the list with only the backdated problem. Its send
        // time shows as month.15 10:00, and its card has one row per day, three in all.
        view(exercises, R.id.iv_fragment_teacher_check_exercise_list_last).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        View card = item(exercises, R.id.rv_fragment_teacher_check_exercise_list, 0);
        assertEquals("布置时间：" + new SimpleDateFormat("MM.15 10:00").format(month.getTime()), text(card, R.id.tv_item_teacher_check_exercise_list_title_time));
        assertEquals(3, ((LinearLayout) card.findViewById(R.id.ll_item_teacher_check_exercise_list)).getChildCount());
    }

    @Test
    public void moreExercisesLoadBelowTheFirstPage() throws Exception {
        Store.User teacher = newUser("TEACHER", "蒋");
        Store.User student = newUser("STUDENT", "小南");
        TeacherClassApi.ClassRow row = newClass(teacher, "八班", student);
        // Twelve problems in one month give the list more than its first page, so loading below
        // has rows to add.
        for (int i = 0; i < 12; i++) {
            send(teacher, row, student, 3, "101");
        }
        Fragment info = studentInfo(teacher);
        view(info, R.id.rl_fragment_teacher_check_student_info_exercise).performClick();
        loadsMoreBelow(opened(info.getActivity()), true);
    }

    @Test
    public void aStudentsAnswersAreCheckedPaperByPaperPlayedOnTheScoreAndCommented() throws Exception {
        Store.User teacher = newUser("TEACHER", "钱");
        Store.User student = newUser("STUDENT", "小雨");
        TeacherClassApi.ClassRow row = newClass(teacher, "五班", student);
        // Two songs over seven days. The student answers question 504 of the first paper twice,
        // first scoring 62.5 and then 85.
        ExerciseApi.Problem problem = send(teacher, row, student, 7, "101", "201");
        String paperId = ExerciseApi.papersOf(problem.id).get(0).id;
        byte[] first = new byte[]{1, 2, 3};
        byte[] second = new byte[]{4, 5, 6};
        ExerciseApi.answer(student.id, paperId, "504", 62.5, upload("a.wav", first));
        ExerciseApi.answer(student.id, paperId, "504", 85, upload("b.wav", second));
        // Every media source reports a 1000 ms duration with no preparation delay, so a recording
        // can play to its end during the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        Fragment info = studentInfo(teacher);
        view(info, R.id.rl_fragment_teacher_check_student_info_exercise).performClick();
        Fragment exercises = opened(info.getActivity());
        View card = item(exercises, R.id.rv_fragment_teacher_check_exercise_list, 0);
        assertEquals("·7天作业(2首曲目)", text(card, R.id.tv_item_teacher_check_exercise_list_title_name));
        LinearLayout papers = card.findViewById(R.id.ll_item_teacher_check_exercise_list);
        // One row per paper, seven in all, with the last labelled 作业7.
        assertEquals(7, papers.getChildCount());
        assertEquals("- 作业7 -", text(papers.getChildAt(6), R.id.ctv_item_teacher_check_exercise_list_item));

        // paper 1 lists each song's questions by kind; the whole song was answered twice
        papers.getChildAt(0).performClick();
        Fragment questions = opened(exercises.getActivity());
        assertEquals("作业1", text(questions.getView(), R.id.tv_title));
        RecyclerView list = view(questions, R.id.recycle);
        // Paper 1 lists eight questions across the two songs. Position 3 is the full performance
        // of 小星星.
        waitUntil(() -> list.getAdapter().getItemCount() == 8);
        View whole = item(questions, R.id.recycle, 3);
        assertEquals("全曲演奏", text(whole, R.id.tv_item_teacher_check_question_list_title));
        assertEquals("小星星", text(whole, R.id.tv_item_teacher_check_question_list_name));
        whole.findViewById(R.id.ll_item_teacher_check_question_list).performClick();
        Fragment answered = opened(questions.getActivity());
        View row0 = item(answered, R.id.rv_fragment_teacher_check_question_list_second, 0);
        // The answered row shows two attempts against one required pass, with a score of 85.
        assertEquals("2", text(row0, R.id.tv_item_teacher_check_question_list_second_done));
        assertEquals("/1遍", text(row0, R.id.tv_item_teacher_check_question_list_second_all));
        assertEquals("85.0分", text(row0, R.id.tv_item_fragment_teacher_check_question_list_second_score));

        // the answer's detail shows the score's pages and the recordings, newest first
        row0.findViewById(R.id.rl_item_fragment_teacher_check_question_list_second).performClick();
        Fragment detail = opened(answered.getActivity());
        ViewPager pages = view(detail, R.id.vp_fragment_teacher_check_question_detail);
        waitUntil(() -> pages.getAdapter() != null);
        // The pager has two pages. The recordings list puts the 85 answer at position 0 and the
        // earlier 62.5 answer at position 1.
        assertEquals(2, pages.getAdapter().getCount());
        View newest = item(detail, R.id.rv_fragment_teacher_check_question_detail, 1);
        assertEquals("62.5分", text(newest, R.id.tv_item_teacher_check_question_detail_score));
        newest = item(detail, R.id.rv_fragment_teacher_check_question_detail, 0);
        assertEquals("85.0分", text(newest, R.id.tv_item_teacher_check_question_detail_score));
        assertEquals("全曲演奏", text(newest, R.id.tv_item_teacher_check_question_detail_type));

        // tapping a recording plays it to its end
        newest.findViewById(R.id.cll_item_teacher_check_question_detail).performClick();
        // While the recording plays, its row shows the pause icon. Each poll looks the row up
        // again, and the play icon returns once the 1000 ms duration has run out.
        ImageView icon = item(detail, R.id.rv_fragment_teacher_check_question_detail, 0).findViewById(R.id.iv_item_teacher_check_question_detail);
        assertEquals(R.mipmap.ic_student_pause, drawnFrom(icon.getDrawable()));
        // Reads the icon's drawable on each poll, so a row rebound by the adapter is still
        // checked.
        waitUntil(() -> R.mipmap.ic_student_play == drawnFrom(((ImageView) item(detail, R.id.rv_fragment_teacher_check_question_detail, 0)
                .findViewById(R.id.iv_item_teacher_check_question_detail)).getDrawable()));

        // the teacher's comment is kept and shows when the answer is opened again
        view(detail, R.id.rl_fragment_teacher_check_question_detail_lott).performClick();
        EditText comment = view(detail, R.id.et_fragment_teacher_check_question_detail_comment);
        // Sending an empty comment is refused with a toast, and nothing is stored.
        comment.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals("请输入作业点评", ShadowToast.getTextOfLatestToast());
        comment.setText("节奏再稳一点");
        comment.onEditorAction(EditorInfo.IME_ACTION_SEND);
        View panel = view(detail, R.id.cll_fragment_teacher_check_question_detail_comment);
        // The comment panel hides once the comment is saved, and the Store keeps the text on the
        // paper's question 504.
        waitUntil(() -> panel.getVisibility() == View.GONE);
        assertEquals("节奏再稳一点", ExerciseApi.paperQuestion(paperId, "504").textContent);
        // Reopening the same answer from the list loads the saved comment into the field.
        item(answered, R.id.rv_fragment_teacher_check_question_list_second, 0)
                .findViewById(R.id.rl_item_fragment_teacher_check_question_list_second).performClick();
        Fragment again = opened(answered.getActivity());
        assertEquals("节奏再稳一点", ((EditText) view(again, R.id.et_fragment_teacher_check_question_detail_comment)).getText().toString());
    }
}
