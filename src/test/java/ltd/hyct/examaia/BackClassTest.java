package ltd.hyct.examaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ltd.hyct.examaia.activity.StudentHomeActivity;
import ltd.hyct.examaia.activity.TeacherHomeActivity;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.fragment.teacher.backclass.TeacherBackClassCreateHomeFragment;
import ltd.hyct.examaia.network.BaseResultModel;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.ityll.pianopre_school_education.R;
import server.BackClassApi;
import server.Store;
import server.TeacherClassApi;

/** Back class: content for a class hour, the whole song recorded, scored and assigned as a redo, the redo records. */
public class BackClassTest extends AppTest {

    /**
     * The same "yyyy-MM-dd HH:mm:ss" form the seeded hours and redos store, which the last test
     * cuts to its "yyyy-MM" month with substring(0, 7).
     */
    private static final SimpleDateFormat SERVER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /** Clicks the view or the nearest of its parents that listens for clicks. */
    private static void click(View view) {
        // Precondition: some ancestor listens for clicks, as withText returns the inner TextView
        // of a row or tab whose listener sits on a parent.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * The resource id the row's play image was created from, which the tests compare with the play
     * and pause mipmaps to follow playback through the Robolectric shadow.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.iv_item_teacher_check_question_detail)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Only year and month come from the calendar, so if subtracting months clamps the day (the
     * 31st moving into a 30-day month), the result still names the right month; monthsAgo 2 with
     * "01 10:00:00" gives the first of the month two months back at 10:00.
     */
    private static String time(int monthsAgo, String dayAndTime) {
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -monthsAgo);
        return new SimpleDateFormat("yyyy-MM-").format(month.getTime()) + dayAndTime;
    }

    /** A redo the teacher assigned the student in the class hour, with an uploaded recording. */
    private static void redo(TeacherClassApi.ClassHour hour, Store.User student, String songId, double score, String comment, String time) {
        // Takes the same Store lock as the seeding helpers in AppTest, so the row goes into the
        // table in one step.
        synchronized (Store.class) {
            BackClassApi.AnewProblem p = new BackClassApi.AnewProblem();
            p.id = Store.newId();
            p.classId = hour.classId;
            p.classHourId = hour.id;
            p.studentId = student.id;
            p.songId = songId;
            // The bytes begin with "RIFF" and end with the row's id, so each redo has its own
            // file; playback tests give the media player a fixed duration, so the content is never
            // decoded.
            p.audioUrl = upload("answer.wav", ("RIFF" + p.id).getBytes());
            p.score = score;
            p.txtContent = comment;
            p.voiceContent = "";
            p.createTime = time;
            BackClassApi.anewProblems().add(p);
        }
    }

    @Test
    public void classContentComesFromTheLastRedoOrABookAndOpensTheWholeSong() {
        Store.User teacher = newUser("TEACHER", "钱");
        Store.User student = newUser("STUDENT", "小雨");
        TeacherClassApi.ClassRow row = newClass(teacher, "五班", student);
        // The older hour, two months back, holds song 103; the last hour, one month back, holds
        // 101 and 201, so "上次布置" must show the later two and not 划船歌.
        TeacherClassApi.ClassHour older = pastHour(row, student, time(2, "01 10:00:00"), time(2, "01 11:00:00"), null);
        redo(older, student, "103", 50, "", time(2, "01 10:30:00"));
        TeacherClassApi.ClassHour last = pastHour(row, student, time(1, "01 10:00:00"), time(1, "01 11:00:00"), null);
        redo(last, student, "101", 70, "", time(1, "01 10:20:00"));
        redo(last, student, "201", 80, "", time(1, "01 10:40:00"));
        // No leave time keeps this hour running, which is what makes the teacher's home show the
        // student in its on-class panel awaited below.
        TeacherClassApi.ClassHour now = pastHour(row, student, SERVER.format(System.currentTimeMillis()), null, null);
        signIn(teacher.phone);
        TeacherHomeActivity home = build(TeacherHomeActivity.class, null);
        Fragment classes = tab(home, 0);
        waitForText(classes, R.id.tv_fragment_teacher_home_class_on_class_state_name, "小雨");

        // The back-class button opens the create screen for the running hour, whose id reappears
        // in the arguments checked further down.
        view(classes, R.id.ctv_fragment_teacher_home_class_on_class_state_huike).performClick();
        FragmentHolderActivity create = next(home);
        View page = held(create).getView();
        assertEquals("小雨", ((TextView) page.findViewById(R.id.tv_fragment_teacher_back_class_create_name)).getText().toString());
        // 上次布置: the songs of the newest redo record, by book and volume
        View exer = page.findViewById(R.id.rv_fragment_teacher_back_class_create_exer);
        withText(exer, "小星星");
        withText(exer, "欢乐颂");
        assertNull(find(exer, "划船歌"));

        // 自选: a book, its volumes and their songs
        ViewPager pager = page.findViewById(R.id.viewpager_fragment_teacher_back_class_create);
        // The tab text includes its padding spaces exactly as shown; after the click the pager
        // must be on page 1.
        click(withText(page.findViewById(R.id.indicator_fragment_teacher_back_class_create), "  自    选  "));
        assertEquals(1, pager.getCurrentItem());
        // The book tile shows its name and song count in one text, so the whole string must match.
        click(withText(page.findViewById(R.id.rv_fragment_teacher_back_class_create_book_edition), "小汤普森\n\n共3首"));
        FragmentHolderActivity book = next(create);
        View songs = book.findViewById(R.id.rv_fragment_teacher_back_class_create_book_song);
        withText(songs, "玛丽有只小羊羔");
        // Volume 2 holds 划船歌 and volume 1 holds 小星星, so switching back is needed before picking.
        click(withText(book.getWindow().getDecorView(), "第2册"));
        withText(songs, "划船歌");
        click(withText(book.getWindow().getDecorView(), "第1册"));
        click(withText(songs, "小星星"));
        Bundle args = held(next(book)).getArguments();
        // The five arguments are joined into one string so a single assert checks class, running
        // hour, student, song 101 and its edition together.
        assertEquals(row.id + now.id + student.id + "101EDITION_THOMPSON",
                args.getString("classId") + args.getString("classHourId") + args.getString("studentId") + args.getString("songId") + args.getString("edition"));
        // Picking a song finishes the book screen; choosing from "上次布置" finishes the create screen
        // in the same way.
        assertTrue(book.isFinishing());

        click(withText(page.findViewById(R.id.indicator_fragment_teacher_back_class_create), "上次布置"));
        click(withText(exer, "欢乐颂"));
        assertEquals("201", held(next(create)).getArguments().getString("songId"));
        assertTrue(create.isFinishing());
    }

    @Test
    public void theWholeSongIsRecordedScoredAndAssignedAsARedoWithAComment() throws Exception {
        Store.User teacher = newUser("TEACHER", "冯");
        Store.User student = newUser("STUDENT", "小雪");
        TeacherClassApi.ClassRow row = newClass(teacher, "六班", student);
        TeacherClassApi.ClassHour now = pastHour(row, student, SERVER.format(System.currentTimeMillis()), null, null);
        signIn(teacher.phone);
        // Opens the create screen directly for the running hour, without going through the
        // teacher's home.
        FragmentHolderActivity create = open(TeacherBackClassCreateHomeFragment.newInstance(row.id, now.id, student.id, "小雪", null));
        create.findViewById(R.id.ctv_fragment_teacher_back_class_create_book).performClick();
        FragmentHolderActivity search = next(create);
        EditText box = search.findViewById(R.id.et_fragment_teacher_back_class_create_book_song_search);
        box.setText("欢乐");
        // The search runs on the keyboard's search action, not on a button.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        click(withText(search.findViewById(R.id.rv_fragment_teacher_back_class_create_book_song_search), "欢乐颂"));
        // Set before the song screen is built, so its accompaniment reports 4000 ms and recording
        // runs to that end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        FragmentHolderActivity song = next(search);
        assertTrue(search.isFinishing());
        ViewPager pager = song.findViewById(R.id.viewpager_fragment_teacher_back_class_whole_song);
        waitUntil(() -> pager.getAdapter() != null);
        // The pager's adapter is only set once the song's data has loaded, hence the wait before
        // counting its two pages.
        assertEquals(2, pager.getAdapter().getCount());

        // recorded with the accompaniment to its end, uploaded and scored
        Voice voice = new Voice(n -> 440);
        song.findViewById(R.id.cll_fragment_teacher_back_class_whole_song_start_record).performClick();
        voice.playAlong(held(song), () -> shownDialog(R.id.tv_dialog_fragment_teacher_back_class_whole_song_score) != null);
        Dialog score = shownDialog(R.id.tv_dialog_fragment_teacher_back_class_whole_song_score);
        String shown = ((TextView) score.findViewById(R.id.tv_dialog_fragment_teacher_back_class_whole_song_score)).getText().toString();
        // The score must have one decimal followed by 分 and must not be zero, so the upload and
        // scoring both ran.
        assertTrue(shown, shown.matches("\\d+\\.\\d分") && !shown.equals("0.0分"));

        // the comment goes with the score; the screens of this back class close
        ((EditText) score.findViewById(R.id.et_dialog_fragment_teacher_back_class_whole_song_score)).setText("左手再轻一点");
        score.findViewById(R.id.ctv_dialog_fragment_teacher_back_class_whole_song_score).performClick();
        // Confirming the dialog closes the song screen and the create screen that led to it.
        waitUntil(song::isFinishing);
        assertTrue(create.isFinishing());
        // The student is new to this test, so the only redo row with their id is the one just
        // confirmed.
        BackClassApi.AnewProblem redo = BackClassApi.anewProblems().stream().filter(p -> p.studentId.equals(student.id)).findFirst().get();
        assertEquals(shown, redo.score + "分");
        assertEquals(now.id + "201左手再轻一点", redo.classHourId + redo.songId + redo.txtContent);
        // The stored upload must start with a wav's "RIFF" header, showing a real recording was
        // sent.
        assertTrue(new String(fileAt(redo.audioUrl), 0, 4).equals("RIFF"));
    }

    @Test
    public void theTeacherListsAStudentsRedosByMonthAndPlaysTheAnswersToASong() {
        Store.User teacher = newUser("TEACHER", "陈");
        Store.User student = newUser("STUDENT", "小林");
        TeacherClassApi.ClassRow row = newClass(teacher, "七班", student);
        // Last month's hour holds 欢乐颂 (201) and 101; this month's hour holds two answers to 101
        // scored 60 and 87.5, so each month shows different songs.
        TeacherClassApi.ClassHour before = pastHour(row, student, time(1, "15 10:00:00"), time(1, "15 11:00:00"), null);
        redo(before, student, "201", 66, "上个月", time(1, "15 10:10:00"));
        redo(before, student, "101", 40, "上个月", time(1, "15 10:20:00"));
        long now = System.currentTimeMillis();
        TeacherClassApi.ClassHour hour = pastHour(row, student, SERVER.format(now), SERVER.format(now), null);
        redo(hour, student, "101", 60, "再练练", SERVER.format(now));
        redo(hour, student, "101", 87.5, "好多了", SERVER.format(now));
        signIn(teacher.phone);
        TeacherHomeActivity home = build(TeacherHomeActivity.class, null);
        Fragment classes = tab(home, 0);
        item(classes, R.id.rv_fragment_teacher_home_class_stu_list, 0).findViewById(R.id.fl_item_teacher_classmate_list).performClick();
        FragmentHolderActivity info = next(home);
        info.findViewById(R.id.rl_fragment_teacher_check_student_info_backclass).performClick();
        FragmentHolderActivity list = next(info);
        View records = list.findViewById(R.id.rv_fragment_teacher_check_exercise_list);
        // The list opens on the current month, its record headed with the hour's time, and 欢乐颂
        // appears only after stepping back a month.
        withText(records, "回课时间：" + new SimpleDateFormat("MM.dd HH:mm").format(now));
        assertNull(find(records, "·欢乐颂"));
        list.findViewById(R.id.iv_fragment_teacher_check_exercise_list_last).performClick();
        withText(records, "·欢乐颂");
        list.findViewById(R.id.iv_fragment_teacher_check_exercise_list_next).performClick();
        waitUntil(() -> find(records, "·欢乐颂") == null);

        // the song's answers in that class hour, each played on tapping it
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        click(withText(records, "·小星星"));
        FragmentHolderActivity detail = next(list);
        View answers = detail.findViewById(R.id.rv_fragment_teacher_check_question_detail);
        // Only this hour's two answers to 101 are listed, not last month's 40, with the 60-point
        // answer and its comment in the first row.
        withText(answers, "60.0分");
        View first = ((RecyclerView) answers).getChildAt(0);
        withText(first, "再练练");
        assertEquals(2, ((RecyclerView) answers).getAdapter().getItemCount());
        first.findViewById(R.id.cll_item_teacher_check_question_detail).performClick();
        waitUntil(() -> icon(first) == R.mipmap.ic_student_pause);
        waitUntil(() -> icon(first) == R.mipmap.ic_student_play);
    }

    @Test
    public void moreRedosLoadBelowTheFirstPage() {
        Store.User teacher = newUser("TEACHER", "沈");
        Store.User student = newUser("STUDENT", "小杨");
        TeacherClassApi.ClassRow row = newClass(teacher, "十班", student);
        String now = SERVER.format(System.currentTimeMillis());
        // Twelve hours this month with one redo each give the 12 rows loadsMoreBelow needs, and
        // leave last month empty for its no-data check.
        for (int i = 0; i < 12; i++) {
            redo(pastHour(row, student, now, now, null), student, "101", 80, "", now);
        }
        TeacherHomeActivity home = teacherHome(teacher);
        item(tab(home, 0), R.id.rv_fragment_teacher_home_class_stu_list, 0).findViewById(R.id.fl_item_teacher_classmate_list).performClick();
        FragmentHolderActivity info = next(home);
        info.findViewById(R.id.rl_fragment_teacher_check_student_info_backclass).performClick();
        // Redo rows have no marker, so the marker check is turned off.
        loadsMoreBelow(opened(info), false);
    }

    @Test
    public void theStudentSeesTheirRedosWithTheTeachersCommentOnTheSongsScore() {
        Store.User teacher = newUser("TEACHER", "褚");
        Store.User student = newUser("STUDENT", "小卫");
        // A classmate with a redo on the same song in the same hour checks that the student sees
        // only their own answer.
        Store.User other = newUser("STUDENT", "小蒋");
        // The student is given VIP through the helper; the shown code does not read it further.
        vip(student, 100);
        TeacherClassApi.ClassRow row = newClass(teacher, "八班", student, other);
        String now = SERVER.format(System.currentTimeMillis());
        TeacherClassApi.ClassHour hour = pastHour(row, student, now, now, null);
        redo(hour, student, "101", 92, "很棒", now);
        redo(hour, other, "101", 30, "小蒋的", now);
        signIn(student.phone);
        StudentHomeActivity home = build(StudentHomeActivity.class, null);
        View classes = home.getSupportFragmentManager().findFragmentByTag("StudentHomeFragment").getView();
        withText(classes, "八班");

        classes.findViewById(R.id.iv_back_class).performClick();
        FragmentHolderActivity records = next(home);
        click(withText(records.findViewById(R.id.recycle), "·小星星"));
        FragmentHolderActivity detail = next(records);
        View answers = detail.findViewById(R.id.rv_fragment_teacher_check_question_detail);
        // The teacher's comment is shown prefixed with "老师点评:", and the list has one item because
        // the classmate's answer is left out.
        withText(answers, "老师点评:很棒");
        assertEquals(1, ((RecyclerView) answers).getAdapter().getItemCount());
        ViewPager score = detail.findViewById(R.id.vp_fragment_teacher_check_question_detail);
        assertEquals(2, score.getAdapter().getCount());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        View answer = ((RecyclerView) answers).getChildAt(0);
        answer.findViewById(R.id.cll_item_teacher_check_question_detail).performClick();
        waitUntil(() -> icon(answer) == R.mipmap.ic_student_pause);
        waitUntil(() -> icon(answer) == R.mipmap.ic_student_play);
    }

    @Test
    public void onlyTheClassTeacherAssignsRedosToItsStudentsAndOnlyTheyAndTheStudentReadThem() throws Exception {
        Store.User teacher = newUser("TEACHER", "卫");
        Store.User stranger = newUser("TEACHER", "蒋");
        Store.User student = newUser("STUDENT", "小沈");
        Store.User outsider = newUser("STUDENT", "小韩");
        TeacherClassApi.ClassRow row = newClass(teacher, "九班", student);
        TeacherClassApi.ClassHour hour = pastHour(row, student, SERVER.format(System.currentTimeMillis()), null, null);
        Map<String, String> redo = new HashMap<>();
        redo.put("classId", row.id);
        redo.put("classHourId", hour.id);
        redo.put("songId", "101");
        redo.put("studentId", student.id);
        redo.put("audioUrl", upload("a.wav", new byte[44]));
        redo.put("score", "75.0");
        signIn(teacher.phone);
        // Each call goes out as one user through as, which restores the signed-in teacher's token
        // afterwards; a teacher outside the class and a student outside it are each refused before
        // the valid call succeeds.
        assertEquals("不是您的班级", as(stranger, () -> HttpRequestUtil.mRequestInterface.teacherAddAnewProblem(redo)).getMsg());
        redo.put("studentId", outsider.id);
        assertEquals("该学生不在班级中", as(teacher, () -> HttpRequestUtil.mRequestInterface.teacherAddAnewProblem(redo)).getMsg());
        redo.put("studentId", student.id);
        assertEquals(200, as(teacher, () -> HttpRequestUtil.mRequestInterface.teacherAddAnewProblem(redo)).getCode());

        // The query copies the redo's fields, student and class included, and adds the hour's
        // "yyyy-MM" month.
        Map<String, String> query = new HashMap<>(redo);
        query.put("dateStr", hour.createTime.substring(0, 7));
        assertEquals("无权查看", as(outsider, () -> HttpRequestUtil.mRequestInterface.teacherQueryAnewProblemRecordTeacherList(query)).getMsg());
        BaseResultModel mine = as(student, () -> HttpRequestUtil.mRequestInterface.teacherQueryAnewProblemRecordTeacherList(query));
        // The check reads the count from the data's printed form, where the single record appears
        // as total=1.0.
        assertTrue(String.valueOf(mine.getData()).contains("total=1.0"));
    }
}
