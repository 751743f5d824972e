/*
 * Robolectric tests for the student's homework, from today's exercise list to scoring each kind of
 * answer and the history. A teacher sends a multi-day exercise of song 101 to a VIP student, and
 * chosen questions are answered in advance straight on ExerciseApi. The tests then open the list,
 * a day's question kinds, a kind's item list and an answering screen. Voice feeds synthetic sung
 * audio, and the tests check the star image, the kept answer's score and code, and that the
 * uploaded audio matches what the screen recorded. paper() stores the student in an instance field
 * for the same test's later steps, and added() finds screens by fragment tag.
 */
package ltd.hyct.examaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ltd.hyct.examaia.activity.VideoPlayActivity;
import ltd.hyct.examaia.enums.QuestionResourceEnum;
import ltd.hyct.examaia.fragment.student.exercise.DataChangeAble;
import ltd.hyct.examaia.fragment.student.exercise.StudentExeQuestionSecondListFragment;
import ltd.hyct.examaia.moudle.StudentsExeQuestionBean;
import ltd.hyct.examaia.moudle.result.student.ResultStudentQuestionListBean;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.weiget.RateIngView;
import ltd.ityll.pianopre_school_education.R;
import server.Backend;
import server.ExerciseApi;
import server.Store;
import server.TeacherClassApi;

/** The student's homework — today's exercises, answering each kind, the history and an answer's detail. */
public class HomeworkTest extends AppTest {

    /** A new student with VIP, which is a purchase: set here by test code only. */
    static Store.User student(String name) {
        return vip(newUser("STUDENT", name), 100);
    }

    /** The exercise list, opened from the student's home. */
    private static Fragment exercises(Store.User student) {
        return fromStudentHome(student, R.id.iv_class);
    }

    static Fragment added(FragmentActivity activity, String tag) {
        // Screens after the list are added to the activity's fragment manager under their class
        // name, so they are looked up by tag. The wait ends only once the tag is present.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        // The fragment has just been found, and 100 ms more of clock runs before it is handed to
        // the caller.
        idle(100);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void todaysExercisesOpenDayAfterDayAndAPapersQuestionsKindAfterKind() throws Exception {
        Store.User teacher = newUser("TEACHER", "周");
        Store.User student = student("小林");
        TeacherClassApi.ClassRow row = newClass(teacher, "七班", student);
        Fragment list = exercises(student);
        // nothing sent yet: the empty view, which loads again when tapped
        View empty = view(list, R.id.ll_no_data);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        // the newest exercise shows
        send(teacher, row, student, 7, "102");
        ExerciseApi.Problem problem = send(teacher, row, student, 3, "101");
        // The 2-byte upload is never played for real. The MediaInfo duration of 6500 ms is what
        // the dialog shows, as "6s".
        problem.voiceUrl = upload("voice.wav", new byte[]{1, 2});
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6500, 0));
        empty.performClick();
        waitForText(list, R.id.tv_sum, "3天的作业");
        assertEquals("布置时间：" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(list.getView(), R.id.tv_time));
        // the teacher's voice plays once it is fetched
        waitUntil(() -> {
            // The comment is tapped again on every poll because the voice is fetched
            // asynchronously, so an early tap may open nothing.
            view(list, R.id.tv_comment).performClick();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        Dialog voice = ShadowDialog.getLatestDialog();
        assertEquals("6s", text(voice.getWindow().getDecorView(), R.id.tv_time));
        voice.findViewById(R.id.rl_content).performClick();
        // The list's private mediaPlayer shows that the dialog starts playback and that closing
        // the dialog stops it.
        MediaPlayer player = ReflectionHelpers.getField(list, "mediaPlayer");
        assertTrue(player.isPlaying());
        voice.findViewById(R.id.iv_close).performClick();
        assertFalse(player.isPlaying());
        View day1 = item(list, R.id.recycle, 0);
        assertEquals("第1天", text(day1, R.id.tv_name));
        // Day 1 of 7 questions has 0 answered.
        assertEquals("已做0道/共7道", text(day1, R.id.tv_sum));
        assertEquals("去完成", text(day1, R.id.tv_go));
        // a later day opens only once the day before is done
        View day2 = item(list, R.id.recycle, 1);
        // Day 2 hides its button, and tapping it starts no activity, because day 1 is not
        // finished.
        assertEquals(View.GONE, day2.findViewById(R.id.tv_go).getVisibility());
        day2.performClick();
        assertNull(shadowOf(list.getActivity()).getNextStartedActivity());

        // pulling down shows what was answered meanwhile
        String paperId = ExerciseApi.papersOf(problem.id).get(0).id;
        // A score-only answer to 507 (唱音高) is shown by pulling down: 1 of 7, and the button reads
        // 继续完成.
        ExerciseApi.answer(student.id, paperId, "507", 90, null);
        ((SmartRefreshLayout) view(list, R.id.refresh_layout)).autoRefresh();
        waitUntil(() -> "已做1道/共7道".equals(text(item(list, R.id.recycle, 0), R.id.tv_sum)));
        assertEquals("继续完成", text(item(list, R.id.recycle, 0), R.id.tv_go));

        // the day's questions come by kind; only the first kind not done opens
        item(list, R.id.recycle, 0).performClick();
        Fragment questions = opened(list.getActivity());
        assertEquals("第1天", text(questions.getView(), R.id.tv_title));
        RecyclerView kinds = view(questions, R.id.recycle);
        waitUntil(() -> kinds.getAdapter().getItemCount() == 7);
        String[] names = {"唱音高", "唱旋律", "弹音高", "左手分句演奏", "右手分句演奏", "双手分句演奏", "全曲演奏"};
        for (int i = 0; i < names.length; i++) {
            View kind = item(questions, R.id.recycle, i);
            assertEquals(names[i], text(kind, R.id.tv_name));
            assertEquals("小星星", text(kind, R.id.tv_title));
            // Kind 0 is done, so kind 1 is the first undone kind and the only one at full alpha;
            // every other kind is at 0.5.
            assertEquals(i == 1 ? 1f : 0.5f, kind.getAlpha(), 0);
        }

        // the song's demo video
        view(questions, R.id.rl_anni).performClick();
        Intent video = shadowOf(questions.getActivity()).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), video.getComponent().getClassName());
        // DATA2 carries the demo video's file URL.
        assertEquals(Backend.fileUrl("s101_demo.mp4"), video.getStringExtra("DATA2"));

        // Tapping dimmed kind 2 opens nothing. The back-stack count of 1 below shows that only
        // kind 1 did.
        item(questions, R.id.recycle, 2).performClick();
        item(questions, R.id.recycle, 1).performClick();
        Fragment melody = added(questions.getActivity(), "StudentExeQuestionSecondListFragment");
        assertEquals("唱旋律", text(melody.getView(), R.id.tv_type));
        View phrase = item(melody, R.id.recycle, 0);
        assertEquals("第一乐句", text(phrase, R.id.tv_index));
        assertEquals("0", text(phrase, R.id.tv_done));
        // The phrase is asked once ("1遍") and has been done 0 times.
        assertEquals("1遍", text(phrase, R.id.tv_all));
        assertEquals(1, questions.getActivity().getSupportFragmentManager().getBackStackEntryCount());
    }

    /**
     * This is set by paper() and read later in the same test.
     */
    private Store.User student;

    /** Paper 1 of an exercise of 小星星 over that many days, sent to a new student, with these questions answered already. */
    private ExerciseApi.Paper paper(int days, String... answered) throws Exception {
        Store.User teacher = newUser("TEACHER", "吴");
        student = student("小安");
        ExerciseApi.Problem problem = send(teacher, newClass(teacher, "八班", student), student, days, "101");
        ExerciseApi.Paper paper = ExerciseApi.papersOf(problem.id).get(0);
        for (String questionId : answered) {
            ExerciseApi.answer(student.id, paper.id, questionId, 100, null);
        }
        return paper;
    }

    /** Day 1's questions, opened from the exercise list. */
    private Fragment questions(Fragment list) {
        item(list, R.id.recycle, 0).performClick();
        return opened(list.getActivity());
    }

    /** The answering screen of the first question of that kind (its place in the day's list). */
    private static Fragment answering(Fragment questions, int kind, String tag) {
        RecyclerView kinds = view(questions, R.id.recycle);
        // The kinds load asynchronously; the wait ends once the list reaches the requested place.
        waitUntil(() -> kinds.getAdapter().getItemCount() > kind);
        item(questions, R.id.recycle, kind).performClick();
        Fragment second = added(questions.getActivity(), "StudentExeQuestionSecondListFragment");
        // The answering screen opens from the first item of the kind's list.
        item(second, R.id.recycle, 0).performClick();
        return added(questions.getActivity(), tag);
    }

    /** The answer the stand-in kept for the question. */
    private ExerciseApi.Answer kept(ExerciseApi.Paper paper, String questionId) {
        for (ExerciseApi.Answer answer : ExerciseApi.answers()) {
            // Only answers with a recording count, which skips those seeded by paper(); the first
            // match in answers() order is returned.
            if (answer.paperId.equals(paper.id) && answer.questionId.equals(questionId) && answer.audioUrl != null) {
                return answer;
            }
        }
        // An AssertionError, not null, so a test fails right here when the screen sent no recorded
        // answer.
        throw new AssertionError("no answer kept");
    }

    /** The recording the screen made is the one kept with the answer. */
    private static void recordingKept(Fragment screen, ExerciseApi.Answer answer) throws Exception {
        // The bytes the screen recorded must equal those of the file at the answer's audioUrl.
        assertTrue(Arrays.equals(recorded(screen), fileAt(answer.audioUrl)));
    }

    @Test
    public void theLastWholeSongOfADayIsRecordedScoredAndSubmittedAndTheDayIsDone() throws Exception {
        // Six of the seven are answered in advance, leaving only 504, the whole song at place 6.
        ExerciseApi.Paper paper = paper(3, "507", "509", "508", "502", "503", "501");
        // The accompaniment runs 4000 ms; voice.playAlong feeds 440 Hz until the score dialog
        // shows.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        Voice voice = new Voice(n -> 440);
        Fragment list = exercises(student);
        // Six answers on a seven-question day read 6 of 7.
        assertEquals("已做6道/共7道", text(item(list, R.id.recycle, 0), R.id.tv_sum));
        Fragment questions = questions(list);
        Fragment song = answering(questions, 6, "StudentPlayingWholeSongFragment");
        waitUntil(() -> ((ViewPager) view(song, R.id.viewpager)).getAdapter() != null);
        view(song, R.id.ll_start_record).performClick();
        voice.playAlong(song, () -> scoreShown(song) != null);

        // the 4 s song played through: five stars, and the day is complete
        Dialog score = scoreShown(song);
        assertEquals(R.mipmap.ic_score_star5, stars(song));
        // With the last question answered, the dialog reports the whole of 作业1 done.
        assertEquals("恭喜你，已完成了作业1的全部练习", text(score.getWindow().getDecorView(), R.id.tv_tip));
        ExerciseApi.Answer answer = kept(paper, "504");
        assertEquals("FULL_PERFORMANCE", answer.questionCode);
        assertTrue(answer.score > 85);
        recordingKept(song, answer);
        // With the day complete, all seven kinds are dimmed to 0.5.
        for (int i = 0; i < 7; i++) {
            assertEquals(0.5f, item(questions, R.id.recycle, i).getAlpha(), 0);
        }
        // the exercise list below shows the day done and opens the next
        waitUntil(() -> "已做7道/共7道".equals(text(item(list, R.id.recycle, 0), R.id.tv_sum)));
        // Day 1 shows its done mark, and day 2 now offers 去完成.
        assertEquals(View.VISIBLE, item(list, R.id.recycle, 0).findViewById(R.id.tv_done).getVisibility());
        assertEquals("去完成", text(item(list, R.id.recycle, 1), R.id.tv_go));
        score.findViewById(R.id.tv_main).performClick();
        // The dialog's main button finishes the question activity.
        assertTrue(questions.getActivity().isFinishing());
    }

    @Test
    public void aWholeSongWithoutScoreDataIsStillRecordedAndSentUnscored() throws Exception {
        // The try-with-resources closes the handle, which ends the missing score data for 504 when
        // the block exits, even on failure.
        try (AutoCloseable bare = withoutScoreData("504")) {
            ExerciseApi.Paper paper = paper(3, "507", "509", "508", "502", "503", "501");
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
            Voice voice = new Voice(n -> 440);
            Fragment song = answering(questions(exercises(student)), 6, "StudentPlayingWholeSongFragment");
            waitUntil(() -> ((ViewPager) view(song, R.id.viewpager)).getAdapter() != null);
            view(song, R.id.ll_start_record).performClick();
            voice.playAlong(song, () -> scoreShown(song) != null);
            assertEquals(R.mipmap.ic_no_score, stars(song));
            ExerciseApi.Answer answer = kept(paper, "504");
            // With no score data, the answer is still sent with its recording, its score is −1,
            // and the screen shows ic_no_score.
            assertEquals(-1, answer.score, 0);
            recordingKept(song, answer);
        }
    }

    @Test
    public void aClauseIsCountedInRecordedWithItsAccompanimentAndScored() throws Exception {
        // 501 is left as the first undone kind, 双手分句演奏 at place 5.
        ExerciseApi.Paper paper = paper(3, "507", "509", "508", "502", "503");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Voice voice = new Voice(n -> 330);
        Fragment questions = questions(exercises(student));
        Fragment clause = answering(questions, 5, "StudentClausePlayingFragment");
        waitUntil(() -> ((ViewPager) view(clause, R.id.viewpager)).getAdapter() != null);
        view(clause, R.id.ll_start_record).performClick();
        voice.playAlong(clause, () -> scoreShown(clause) != null);
        Dialog score = scoreShown(clause);
        assertEquals(R.mipmap.ic_score_star5, stars(clause));
        assertTrue(kept(paper, "501").score > 85);
        recordingKept(clause, kept(paper, "501"));

        // one time asked: on to the next question, the whole song, which now opens
        assertEquals("下一题", text(score.getWindow().getDecorView(), R.id.tv_main));
        score.findViewById(R.id.tv_main).performClick();
        // The main looper is drained so the question list rebinds before its alphas are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.5f, item(questions, R.id.recycle, 5).getAlpha(), 0);
        // Kind 5 is now dimmed, and the whole song at 6 becomes the open kind.
        assertEquals(1f, item(questions, R.id.recycle, 6).getAlpha(), 0);
    }

    @Test
    public void pitchSingsTheNotesOfItsDayAndTheMeanScoreIsSubmitted() throws Exception {
        // two days share the three notes (60, 67, 48): day 1 sings 60 and 67
        ExerciseApi.Paper paper = paper(2);
        // A one-element array lets the lambda read the frequency the loop sets for each note.
        double[] sung = new double[1];
        Voice voice = new Voice(n -> sung[0]);
        Fragment pitch = answering(questions(exercises(student)), 0, "StudentPlayingPitchFragment");
        assertEquals(View.GONE, view(pitch, R.id.ll_key).getVisibility());
        ImageView note = view(pitch, R.id.iv_book);
        waitUntil(() -> note.getDrawable() != null);
        // the first note is sung a little flat, the second two semitones sharp: 100 and 70
        for (int midi : new int[]{60, 69}) {
            // For 60 this gives 440·2^(−9.3/12) ≈ 257 Hz. For 69 it gives 440·2^(0.3/12) ≈ 448 Hz,
            // 2.3 semitones above day 1's 67.
            sung[0] = 440 * Math.pow(2, (midi + (midi == 60 ? -0.3 : 0.3) - 69) / 12);
            long from = voice.heard;
            view(pitch, R.id.round_process).performClick();
            // After each tap at least 4096 more samples are fed from the count before it.
            voice.playAlong(pitch, () -> voice.heard >= from + 4096);
            // 5100 ms of clock passes before the next note's tap.
            idle(5100);
        }
        assertEquals(R.mipmap.ic_score_star5, stars(pitch));
        ExerciseApi.Answer answer = kept(paper, "507");
        // The submitted score is the mean of 100 and 70: (100 + 70) / 2 = 85.
        assertEquals(85, answer.score, 0.01);
        assertEquals("SINGING_PITCH", answer.questionCode);
    }

    @Test
    public void theMelodyIsSungWithTheAccompanimentAndScored() throws Exception {
        ExerciseApi.Paper paper = paper(3, "507");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // the phrase is 4 beats at 120 (2 s): sung for its first 1.1 s
        Voice voice = new Voice(n -> n < 17600 ? 262 : 0);
        Fragment melody = answering(questions(exercises(student)), 1, "StudentSingingMelodyFragment");
        waitUntil(() -> ((ViewPager) view(melody, R.id.viewpager)).getAdapter() != null);
        view(melody, R.id.round_process).performClick();
        voice.playAlong(melody, () -> scoreShown(melody) != null);
        assertEquals(R.mipmap.ic_score_star3, stars(melody));
        ExerciseApi.Answer answer = kept(paper, "509");
        // Half the phrase sung gives 3 stars and a score from 40 up to but not including 60.
        assertTrue(answer.score >= 40 && answer.score < 60);
        recordingKept(melody, answer);
    }

    @Test
    public void singingTheFingeringIsScoredOnTheNotesSungForTheChosenHand() throws Exception {
        ExerciseApi.Paper paper = paper(3);
        // fingering questions get no group of their own on the day's list: one on the paper is
        // opened as a group the way the list opens one
        ExerciseApi.PaperQuestion on = new ExerciseApi.PaperQuestion();
        on.paperId = paper.id;
        on.questionId = "510";
        on.times = 1;
        // A PaperQuestion for 510, asked once, is put on the paper.
        ExerciseApi.paperQuestions().add(on);
        Fragment questions = questions(exercises(student));
        // The day still shows seven kinds, with none for fingering.
        waitUntil(() -> ((RecyclerView) view(questions, R.id.recycle)).getAdapter().getItemCount() == 7);
        Map<String, String> ids = new HashMap<>();
        ids.put("paperId", paper.id);
        Gson gson = new Gson();
        List<ResultStudentQuestionListBean> fingering = new ArrayList<>();
        // The paper's student question list is fetched through the app's own request interface. It
        // is re-serialized with Gson to turn the generic data into ResultStudentQuestionListBean,
        // and only SINGING_FINGERING entries are kept.
        for (ResultStudentQuestionListBean bean : gson.<List<ResultStudentQuestionListBean>>fromJson(gson.toJson(HttpRequestUtil.mRequestInterface
                .queryPaperQuestionStudentList(ids).execute().body().getData()), new TypeToken<List<ResultStudentQuestionListBean>>() {
        }.getType())) {
            if ("SINGING_FINGERING".equals(bean.getQuestionCode())) {
                fingering.add(bean);
            }
        }
        StudentExeQuestionSecondListFragment group = StudentExeQuestionSecondListFragment.newInstance(paper.id, paper.problemId, "第1天", 3,
                new StudentsExeQuestionBean(QuestionResourceEnum.SINGING_FINGERING, fingering));
        // The parent is set so the group can report changes back to the question list.
        group.setParentFragment((DataChangeAble) questions);
        // The group is added over R.id.holder with a back-stack entry, and the looper is then
        // drained so its rows bind.
        questions.getParentFragmentManager().beginTransaction().add(R.id.holder, group).addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("第一乐句", text(item(group, R.id.recycle, 0), R.id.tv_index));
        // three notes, 0.75 s apart, for the left hand's "5 3"
        Voice voice = new Voice(n -> n % 12000 < 3000 ? 392 : 0);
        item(group, R.id.recycle, 0).performClick();
        Fragment finger = added(questions.getActivity(), "StudentSingingFingerFragment");
        waitUntil(() -> ((ViewPager) view(finger, R.id.viewpager)).getAdapter() != null);
        // The left hand is chosen before recording starts.
        view(finger, R.id.ll_left).performClick();
        view(finger, R.id.round_process).performClick();
        voice.playAlong(finger, () -> voice.heard >= 28000);
        // A second tap on the record control stops recording and gives the score.
        view(finger, R.id.round_process).performClick();
        assertEquals(R.mipmap.ic_score_star4, stars(finger));
        // The score is 66.7, within 0.01, and shows 4 stars.
        assertEquals(66.7, kept(paper, "510").score, 0.01);
        recordingKept(finger, kept(paper, "510"));
    }

    @Test
    public void moreOfTheHistoryLoadsBelowTheFirstPage() throws Exception {
        Store.User teacher = newUser("TEACHER", "郑");
        Store.User student = student("小月");
        TeacherClassApi.ClassRow row = newClass(teacher, "十班", student);
        // Twelve 3-day exercises, enough that the history is expected to load more below its first
        // page.
        for (int i = 0; i < 12; i++) {
            send(teacher, row, student, 3, "101");
        }
        Fragment list = exercises(student);
        view(list, R.id.tv_history).performClick();
        loadsMoreBelow(opened(list.getActivity()), true);
    }

    @Test
    public void theHistoryListsPapersTheirAnswersStarsAndEachAnswersRecordingsOnTheScore() throws Exception {
        ExerciseApi.Paper paper = paper(3);
        // 504 gets two answers, 62.5 then 85; 501 gets 45, and 503 gets 0. Each has a distinct
        // one-byte recording.
        ExerciseApi.answer(student.id, paper.id, "504", 62.5, upload("a.wav", new byte[]{1}));
        ExerciseApi.answer(student.id, paper.id, "504", 85, upload("b.wav", new byte[]{2}));
        ExerciseApi.answer(student.id, paper.id, "501", 45, upload("c.wav", new byte[]{3}));
        ExerciseApi.answer(student.id, paper.id, "503", 0, upload("d.wav", new byte[]{4}));
        // A teacher's comment is set on the paper's 504 question.
        ExerciseApi.paperQuestion(paper.id, "504").textContent = "节奏再稳一点";
        // Each recording runs 1000 ms, so playback ends and its icon flips back.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Fragment list = exercises(student);
        view(list, R.id.tv_history).performClick();
        Fragment history = opened(list.getActivity());
        View exercise = item(history, R.id.rv_fragment_teacher_check_exercise_list, 0);
        assertEquals("·3天作业", text(exercise, R.id.tv_item_teacher_check_exercise_list_title_name));
        LinearLayout papers = exercise.findViewById(R.id.ll_item_teacher_check_exercise_list);
        // A 3-day exercise lists three papers.
        assertEquals(3, papers.getChildCount());
        papers.getChildAt(0).performClick();
        Fragment kinds = opened(history.getActivity());
        assertEquals("作业1", text(kinds.getView(), R.id.tv_title));
        waitUntil(() -> ((RecyclerView) view(kinds, R.id.recycle)).getAdapter().getItemCount() == 7);

        // a kind not answered shows undone; the whole song its times and best stars
        item(kinds, R.id.recycle, 3).performClick();
        View left = item(opened(kinds.getActivity()), R.id.recycle, 0);
        // Place 3 is 502, which was not answered, so it shows undone.
        assertEquals(View.VISIBLE, left.findViewById(R.id.tv_undo).getVisibility());
        // a kind answered without a score still counts its times, without stars
        item(kinds, R.id.recycle, 4).performClick();
        View right = item(opened(kinds.getActivity()), R.id.recycle, 0);
        assertEquals("1", text(right, R.id.tv_done));
        // Place 4 is 503, answered once at 0: it counts 1 but hides its stars.
        assertEquals(View.INVISIBLE, right.findViewById(R.id.rate).getVisibility());
        item(kinds, R.id.recycle, 6).performClick();
        Fragment whole = opened(kinds.getActivity());
        View song = item(whole, R.id.recycle, 0);
        assertEquals("乐曲", text(song, R.id.tv_index));
        assertEquals("2", text(song, R.id.tv_done));
        // 504 counts its 2 answers, and the best, 85, shows 5 stars.
        assertEquals(5, (int) ReflectionHelpers.getField(song.findViewById(R.id.rate), "star"));

        // its detail: the score's pages, the answers newest first, the teacher's comment
        song.performClick();
        Fragment detail = opened(whole.getActivity());
        ViewPager pages = view(detail, R.id.vp_fragment_teacher_check_question_detail);
        waitUntil(() -> pages.getAdapter() != null);
        assertEquals(2, pages.getAdapter().getCount());
        View newest = item(detail, R.id.rv_fragment_teacher_check_question_detail, 0);
        // Newest first: the 85 shows 5 stars and the 62.5 below it shows 4.
        assertEquals(5, ((RateIngView) newest.findViewById(R.id.rating)).getStar());
        assertEquals("全曲演奏", text(newest, R.id.tv_item_teacher_check_question_detail_type));
        assertEquals(4, ((RateIngView) item(detail, R.id.rv_fragment_teacher_check_question_detail, 1).findViewById(R.id.rating)).getStar());
        view(detail, R.id.rl_comment).performClick();
        assertEquals("节奏再稳一点", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_comment));
        // a recording plays to its end
        newest.findViewById(R.id.cll_item_teacher_check_question_detail).performClick();
        // Tapping the recording switches its icon to pause; after the 1000 ms duration it returns
        // to play.
        assertEquals(R.mipmap.ic_student_pause, icon(detail));
        waitUntil(() -> icon(detail) == R.mipmap.ic_student_play);

        // a clause's detail
        item(kinds, R.id.recycle, 5).performClick();
        Fragment clauses = opened(kinds.getActivity());
        item(clauses, R.id.recycle, 0).performClick();
        Fragment clause = opened(clauses.getActivity());
        ViewPager clausePages = view(clause, R.id.vp_fragment_teacher_check_question_detail);
        waitUntil(() -> clausePages.getAdapter() != null && clausePages.getAdapter().getCount() > 0);
        // 501's single answer, 45, shows 3 stars. With no comment on that question, the comment
        // bar is gone.
        assertEquals(3, ((RateIngView) item(clause, R.id.rv_fragment_teacher_check_question_detail, 0).findViewById(R.id.rating)).getStar());
        assertEquals(1, ((RecyclerView) view(clause, R.id.rv_fragment_teacher_check_question_detail)).getAdapter().getItemCount());
        assertEquals(View.GONE, view(clause, R.id.rl_comment).getVisibility());

        // the month before holds none
        view(history, R.id.iv_fragment_teacher_check_exercise_list_last).performClick();
        waitUntil(() -> view(history, R.id.ll_fragment_teacher_check_exercise_list_no_data).getVisibility() == View.VISIBLE);
    }

    private static int icon(Fragment detail) {
        // The icon of the first answer's play control, given as its resource id through drawnFrom.
        return drawnFrom(((ImageView) item(detail, R.id.rv_fragment_teacher_check_question_detail, 0).findViewById(R.id.iv_item_teacher_check_question_detail)).getDrawable());
    }
}
