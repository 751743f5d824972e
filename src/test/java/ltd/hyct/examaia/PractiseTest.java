/*
 * Exercises the student self-practice screens under Robolectric: the book list on the home's
 * practice tab, paged song lists, song search, a song's tabs and demo video, its question groups,
 * and five recording screens that are scored and sent. Each test first calls student() to sign in
 * a new VIP account, then clicks views, waits for lists or pagers to fill, and checks texts,
 * images and stars. The recording tests set a Voice that gives a pitch for each sample index, let
 * it play along with the screen, and find the kept answer through SongApi by user id and recorded
 * bytes. Helpers chain one after another: questionTab opens the song screen, screen clicks a
 * group, and open picks a question from the second-level list by its index text.
 */
package ltd.hyct.examaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ltd.hyct.examaia.activity.StudentHomeActivity;
import ltd.hyct.examaia.activity.VideoPlayActivity;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.enums.QuestionResourceEnum;
import ltd.hyct.examaia.fragment.student.StudentPractiseFragment;
import ltd.hyct.examaia.fragment.student.exercise.self.StudentSelfQuestionListSecondFragment;
import ltd.hyct.examaia.moudle.StudentsSelfQuestionBean;
import ltd.hyct.examaia.moudle.result.student.ResultStudentSelfQuestionListBean;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.ityll.pianopre_school_education.R;
import server.Backend;
import server.SongApi;
import server.Store;

/** Student self-practice: books, search, a song's tabs and video, question lists, the five practice screens. */
public class PractiseTest extends AppTest {

    /** A new VIP student, signed in. */
    private static Store.User student() {
        // Each test gets a fresh account, so answer lookups that filter on user id never match
        // answers kept by earlier tests.
        Store.User user = vip(newUser("STUDENT", "学生"), 100);
        signIn(user.phone);
        return user;
    }

    /** The home, on its practice tab. */
    private StudentHomeActivity practiseTab() {
        StudentHomeActivity home = build(StudentHomeActivity.class, null);
        // Callers then look up the fragment tagged StudentPractiseFragment, so it must be attached
        // once this click returns.
        home.findViewById(R.id.ll_read_over).performClick();
        return home;
    }

    private static View view(FragmentActivity activity, String tag) {
        // Expects a fragment with this tag to be added and to have a view; otherwise this throws a
        // NullPointerException.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static List<String> texts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        // getChildCount counts only the rows the RecyclerView has laid out, not every adapter
        // item, so long lists give only their visible rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), textId));
        }
        return texts;
    }

    @Test
    public void practiseTabListsTheBooksAndABookItsVolumesSongsInPages() throws Exception {
        student();
        StudentHomeActivity home = practiseTab();
        RecyclerView books = view(home, "StudentPractiseFragment").findViewById(R.id.recycle);
        // The book list gives a song count for each book; these two books are used below with 3
        // and 11 songs.
        assertEquals("共3首", text(row(books, R.id.tv_name, "小汤普森"), R.id.tv_count));
        assertEquals("共11首", text(row(books, R.id.tv_name, "菲伯尔钢琴基础教程"), R.id.tv_count));

        // a volume tab lists that volume's songs
        row(books, R.id.tv_name, "小汤普森").performClick();
        Activity thompson = next(home);
        RecyclerView songs = thompson.findViewById(R.id.recycle_exe);
        // The songs arrive asynchronously, so the test waits for the first volume's two names
        // rather than asserting at once.
        waitUntil(() -> texts(songs, R.id.tv_name).equals(Arrays.asList("小星星", "玛丽有只小羊羔")));
        assertEquals("小汤普森", text(thompson, R.id.tv_book_name));
        // Choosing the second volume in the menu list swaps the song list for that volume's only
        // song and updates the total shown.
        row(thompson.findViewById(R.id.recycle_menu), R.id.tv_name, "第2册").performClick();
        waitUntil(() -> texts(songs, R.id.tv_name).equals(Arrays.asList("划船歌")));
        assertEquals("- 共1首 -", text(thompson, R.id.tv_sum));

        // ten songs a page: loading more adds the last one and ends loading more; refreshing starts again
        row(books, R.id.tv_name, "菲伯尔钢琴基础教程").performClick();
        Activity faber = next(home);
        RecyclerView pages = faber.findViewById(R.id.recycle_exe);
        SmartRefreshLayout refresh = faber.findViewById(R.id.refresh_layout);
        // This book has 11 songs at ten a page: the first page gives 10.
        waitUntil(() -> pages.getAdapter().getItemCount() == 10);
        assertEquals("- 共11首 -", text(faber, R.id.tv_sum));
        // autoLoadMore returns true when it starts a load; the second page adds only the 11th
        // song.
        assertTrue(refresh.autoLoadMore());
        waitUntil(() -> pages.getAdapter().getItemCount() == 11);
        row(pages, R.id.tv_name, "练习曲十一");
        // With all 11 loaded, loading more is disabled, so the call returns false.
        assertFalse(refresh.autoLoadMore());
        // A refresh reloads from the first page, back to 10 items, and turns loading more on
        // again.
        assertTrue(refresh.autoRefresh());
        waitUntil(() -> pages.getAdapter().getItemCount() == 10);
        assertTrue(refresh.autoLoadMore());
    }

    /** Types the text into the search box and presses the keyboard's search key. */
    private static void search(Activity search, String text) {
        EditText box = search.findViewById(R.id.et_search);
        box.setText(text);
        // Calling onEditorAction with the search action runs the box's editor action listener just
        // as the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchFindsSongsByNameAndAnEmptySearchListsEverySong() throws Exception {
        student();
        StudentHomeActivity home = practiseTab();
        view(home, "StudentPractiseFragment").findViewById(R.id.ll_search).performClick();
        Activity search = next(home);
        RecyclerView found = search.findViewById(R.id.recycle);
        // The surrounding spaces are expected to be ignored: " 星 " finds exactly one song, shown
        // with its volume and book.
        search(search, " 星 ");
        View song = row(found, R.id.tv_name, "小星星");
        assertEquals(1, found.getAdapter().getItemCount());
        assertEquals("第1册", text(song, R.id.tv_ce));
        assertEquals("小汤普森", text(song, R.id.tv_real_name));

        // An empty query lists every song, ten a page: 10 at first, 16 after one load more.
        search(search, "");
        waitUntil(() -> found.getAdapter().getItemCount() == 10);
        assertTrue(((SmartRefreshLayout) search.findViewById(R.id.refresh_layout)).autoLoadMore());
        waitUntil(() -> found.getAdapter().getItemCount() == 16);
        search(search, "没有这首歌");
        // A fixed 500 ms wait is used here, and then the list must have no items at all for a
        // query that matches nothing.
        long replied = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > replied);
        assertEquals(0, found.getAdapter().getItemCount());
        // The cancel view closes the search screen.
        search.findViewById(R.id.cancle).performClick();
        assertTrue(search.isFinishing());
    }

    @Test
    public void aSongHasThreeTabsAndPlaysItsDemoVideo() throws Exception {
        student();
        StudentHomeActivity home = practiseTab();
        view(home, "StudentPractiseFragment").findViewById(R.id.ll_search).performClick();
        Activity search = next(home);
        search(search, "小星星");
        // Opening a song from the search results starts the song's screen, titled with its book
        // name.
        row(search.findViewById(R.id.recycle), R.id.tv_name, "小星星").performClick();
        FragmentActivity song = (FragmentActivity) next(search);
        assertEquals("小汤普森", text(song, R.id.tv_title));

        // the tab titles switch the pages: 识 谱 and 演 奏 list the song's questions, 编 创 is the static page
        ViewPager pager = song.findViewById(R.id.viewpager);
        View indicator = song.findViewById(R.id.indicator);
        // The indicator's titles select pages by index: 编 创 is page 2, 识 谱 is page 0.
        withText(indicator, "编 创").performClick();
        assertEquals(2, pager.getCurrentItem());
        assertNotNull(withText(pager, "编创功能即将上线，敬请期待"));
        withText(indicator, "识 谱").performClick();
        assertEquals(0, pager.getCurrentItem());

        // the demo video plays the song's video url
        assertEquals(View.VISIBLE, song.findViewById(R.id.rl_anni).getVisibility());
        song.findViewById(R.id.rl_anni).performClick();
        Activity video = next(song);
        assertEquals(VideoPlayActivity.class, video.getClass());
        assertEquals("动画演示", text(video, R.id.tv_title));
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.vv_video_play));
        // The player is given the url of this song's file s101_demo.mp4, and its START state shows
        // start() was called.
        assertEquals(Backend.fileUrl("s101_demo.mp4"), player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        // a song without a video hides the button
        search(search, "划船歌");
        row(search.findViewById(R.id.recycle), R.id.tv_name, "划船歌").performClick();
        assertEquals(View.INVISIBLE, next(search).findViewById(R.id.rl_anni).getVisibility());
    }

    /** The song's practice screen (StudentPractiseFragment, as a book or the search opens it) on the tab of that resource type. */
    private Fragment questionTab(String resourceType) throws Exception {
        // Song 101 of book EDITION_THOMPSON is opened in a holder activity, the same screen a book
        // or the search opens.
        FragmentHolderActivity song = open(StudentPractiseFragment.newInstance("101", "EDITION_THOMPSON", "小星星", null));
        ((ViewPager) song.findViewById(R.id.viewpager)).setCurrentItem("recite".equals(resourceType) ? 1 : 0);
        // The pager's tabs are child fragments of the practice fragment; the one whose DATA4
        // argument equals the resource type is returned, and an AssertionError naming the type is
        // thrown if none matches.
        for (Fragment tab : song.getSupportFragmentManager().findFragmentByTag("StudentPractiseFragment").getChildFragmentManager().getFragments()) {
            if (resourceType.equals(tab.getArguments().getString("DATA4"))) {
                return tab;
            }
        }
        throw new AssertionError(resourceType);
    }

    @Test
    public void questionListsGroupTheSongsQuestionsByKindWithTheirPictures() throws Exception {
        student();
        Fragment reading = questionTab("reading_music");
        RecyclerView groups = reading.getView().findViewById(R.id.recycle);
        // row finds the melody row by name, so the groups have loaded before their order is
        // compared.
        View melody = row(groups, R.id.tv_name, "唱旋律");
        assertEquals(Arrays.asList("唱音高", "唱旋律", "弹音高"), texts(groups, R.id.tv_name));
        assertEquals("小星星", text(melody, R.id.tv_title));
        // Each group is drawn on the picture of its kind, checked through the drawable's resource
        // id.
        assertEquals(R.mipmap.ic_changxuanlv, drawnFrom(melody.findViewById(R.id.rl_content).getBackground()));

        Fragment recite = questionTab("recite");
        RecyclerView kinds = recite.getView().findViewById(R.id.recycle);
        // The recite tab lists six kinds, from 左手分句演奏 at position 0 to 全曲演奏 at position 5.
        assertEquals(0, kinds.getChildAdapterPosition(row(kinds, R.id.tv_name, "左手分句演奏")));
        assertEquals(5, kinds.getChildAdapterPosition(row(kinds, R.id.tv_name, "全曲演奏")));
        assertEquals(6, kinds.getAdapter().getItemCount());

        // a group opens its questions, numbered as phrases, under the kind's picture
        melody.performClick();
        // The click replaces the view with the second-level list; idle(100) lets that transaction
        // run before it is looked up by tag.
        idle(100);
        View second = view((FragmentActivity) reading.getActivity(), "StudentSelfQuestionListSecondFragment");
        assertEquals("小星星", text(second, R.id.tv_title));
        assertEquals("唱旋律", text(second, R.id.tv_type));
        assertEquals(R.mipmap.ic_changxuanlv1, drawnFrom(((ImageView) second.findViewById(R.id.iv_type)).getDrawable()));
        RecyclerView questions = second.findViewById(R.id.recycle);
        // The group's one question is numbered as a phrase, 第一乐句, in the tv_index text.
        row(questions, R.id.tv_index, "第一乐句");
        assertEquals(1, questions.getAdapter().getItemCount());
    }

    /** The practice screen that the named question of the group opens, from the song's tab of that resource type. */
    private Fragment screen(String resourceType, String group, String question, String tag) throws Exception {
        Fragment tab = questionTab(resourceType);
        // Clicks the named group on the tab, then lets the second-level list fragment be added
        // before a question is picked from it.
        row(tab.getView().findViewById(R.id.recycle), R.id.tv_name, group).performClick();
        idle(100);
        return open(tab.getActivity(), question, tag);
    }

    private static Fragment open(FragmentActivity activity, String question, String tag) {
        View list = view(activity, "StudentSelfQuestionListSecondFragment");
        // The question row is found by its tv_index text, and the screen it opens is waited for by
        // tag since it is added asynchronously.
        row(list.findViewById(R.id.recycle), R.id.tv_index, question).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The answer the stand-in keeps for the screen's recording. */
    private static SongApi.Answer answer(Store.User user, Fragment screen) throws Exception {
        // Matches on both the user id and the exact recorded bytes, so the answer comes from this
        // screen's recording; the first match wins and an AssertionError is thrown when none is
        // kept.
        byte[] wav = recorded(screen);
        for (SongApi.Answer answer : SongApi.answers()) {
            if (answer.userId.equals(user.id) && Arrays.equals(wav, fileAt(answer.audioUrl))) {
                return answer;
            }
        }
        throw new AssertionError("no answer kept");
    }

    @Test
    public void wholeSongIsScoredOnHowLongAndHowMuchOfItIsPlayed() throws Exception {
        Store.User user = student();
        // The media player reports a 4000 ms duration, the same as the song's 4 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        // the song is 8 beats at 120 (4 s): played for its first 2 s, then silent
        Voice voice = new Voice(n -> n < 32000 ? 440 : 0);
        // Score data and a pager must be ready before recording starts, hence the wait on the
        // adapter.
        Fragment song = screen("recite", "全曲演奏", "乐曲", "StudentSelfPlayingWholeSongFragment");
        waitUntil(() -> ((ViewPager) song.getView().findViewById(R.id.viewpager)).getAdapter() != null);
        song.getView().findViewById(R.id.ll_start_record).performClick();
        voice.playAlong(song, () -> scoreShown(song) != null);
        // Half the song played gives a score from 40 up to below 60, shown as three stars, and the
        // answer records question 504, its code, rate 120 and a musicxml url.
        assertEquals(R.mipmap.ic_score_star3, stars(song));
        SongApi.Answer answer = answer(user, song);
        assertEquals("504", answer.questionId);
        assertEquals("FULL_PERFORMANCE", answer.questionCode);
        assertEquals("120", answer.rate);
        assertTrue(answer.score >= 40 && answer.score < 60);
        assertTrue(answer.xmlUrl.endsWith(".musicxml"));
    }

    @Test
    public void aWholeSongWithoutScoreDataIsStillRecordedAndSentUnscored() throws Exception {
        Store.User user = student();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Voice voice = new Voice(n -> 440);
        // withoutScoreData takes question 504's score data away for the try block and puts it back
        // on close, even when an assertion fails.
        try (AutoCloseable bare = withoutScoreData("504")) {
            Fragment song = screen("recite", "全曲演奏", "乐曲", "StudentSelfPlayingWholeSongFragment");
            waitUntil(() -> ((ViewPager) song.getView().findViewById(R.id.viewpager)).getAdapter() != null);
            song.getView().findViewById(R.id.ll_start_record).performClick();
            voice.playAlong(song, () -> scoreShown(song) != null);
            // Without score data the recording is still sent, with score -1 and the no-score
            // image.
            assertEquals(R.mipmap.ic_no_score, stars(song));
            assertEquals(-1, answer(user, song).score, 0);
        }
    }

    @Test
    public void clauseCountsInRecordsWithTheOtherHandAndIsScored() throws Exception {
        Store.User user = student();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // A steady 330 Hz for the whole 2 s clause scores above 90, five stars, on question 501.
        Voice voice = new Voice(n -> 330);
        Fragment clause = screen("recite", "双手分句演奏", "第一乐句", "StudentSelfClausePlayingFragment");
        waitUntil(() -> ((ViewPager) clause.getView().findViewById(R.id.viewpager)).getAdapter() != null);
        clause.getView().findViewById(R.id.ll_start_record).performClick();
        voice.playAlong(clause, () -> scoreShown(clause) != null);
        assertEquals(R.mipmap.ic_score_star5, stars(clause));
        SongApi.Answer answer = answer(user, clause);
        assertEquals("501", answer.questionId);
        assertTrue(answer.score > 90);
    }

    @Test
    public void pitchIsHeardNoteByNoteAndTheMeanScoreIsKept() throws Exception {
        Store.User user = student();
        // A one-element array lets the test change the pitch the Voice lambda gives between notes.
        double[] sung = new double[1];
        Voice voice = new Voice(n -> sung[0]);
        Fragment pitch = screen("reading_music", "弹音高", "音高", "StudentSelfPlayingPitchFragment");
        ImageView note = pitch.getView().findViewById(R.id.iv_book);
        waitUntil(() -> note.getDrawable() != null);
        // The key view is shown for this pitch screen.
        assertEquals(View.VISIBLE, pitch.getView().findViewById(R.id.ll_key).getVisibility());
        // the notes are 60, 67 and 48: the second is sung two semitones sharp, the last a little flat (100, 70, 100)
        int[] heard = {60, 69, 48};
        for (int midi : heard) {
            // Each midi note is sung 0.3 semitones off: 60.3, then 69.3 for the expected 67 (2.3
            // sharp), then 47.7 for 48.
            sung[0] = 440 * Math.pow(2, (midi + (midi == 48 ? -0.3 : 0.3) - 69) / 12);
            long from = voice.heard;
            pitch.getView().findViewById(R.id.round_process).performClick();
            // Each note waits for 4096 more samples heard, 0.256 s at 16000 a second; idle(5100)
            // then lets time pass before the next note.
            voice.playAlong(pitch, () -> voice.heard >= from + 4096);
            idle(5100);
        }
        assertEquals(R.mipmap.ic_score_star4, stars(pitch));
        SongApi.Answer answer = SongApi.answers().stream().filter(a -> a.userId.equals(user.id)).findFirst().get();
        assertEquals("508", answer.questionId);
        // The mean of 100, 70 and 100 is 90, four stars, kept for question 508; the first answer
        // by this user is taken.
        assertEquals(90, answer.score, 0.01);
    }

    @Test
    public void singingTheFingeringOfTheChosenHandIsScoredOnTheNotesSung() throws Exception {
        Store.User user = student();
        // fingering questions get no group on the song's tab: their list is opened with them as a group
        Gson gson = new Gson();
        List<ResultStudentSelfQuestionListBean> fingering = new ArrayList<>();
        // The song's reading_music questions are fetched and round-tripped through Gson to give
        // them the typed bean list, then filtered by the SINGING_FINGERING key.
        for (ResultStudentSelfQuestionListBean question : gson.<List<ResultStudentSelfQuestionListBean>>fromJson(gson.toJson(HttpRequestUtil.mRequestInterface
                .bookQuestions("101", "reading_music").execute().body().getData()), new TypeToken<List<ResultStudentSelfQuestionListBean>>() {
        }.getType())) {
            if (QuestionResourceEnum.SINGING_FINGERING.getKey().equals(question.getType())) {
                fingering.add(question);
            }
        }
        FragmentHolderActivity list = open(StudentSelfQuestionListSecondFragment.newInstance("101", "EDITION_THOMPSON", "小星星", "reading_music",
                new StudentsSelfQuestionBean(QuestionResourceEnum.SINGING_FINGERING, fingering)));
        // three notes, 0.75 s apart
        Voice voice = new Voice(n -> n % 12000 < 3000 ? 392 : 0);
        Fragment finger = open(list, "第一乐句", "StudentSelfSingingFingerFragment");
        waitUntil(() -> ((ViewPager) finger.getView().findViewById(R.id.viewpager)).getAdapter() != null);
        // ll_left picks the left hand; the first round_process click starts recording and the
        // second stops it.
        finger.getView().findViewById(R.id.ll_left).performClick();
        finger.getView().findViewById(R.id.round_process).performClick();
        voice.playAlong(finger, () -> voice.heard >= 28000);
        finger.getView().findViewById(R.id.round_process).performClick();
        // the left hand's fingering is "5 3": three notes sung for two
        assertEquals(R.mipmap.ic_score_star4, stars(finger));
        SongApi.Answer answer = answer(user, finger);
        assertEquals("510", answer.questionId);
        // Two expected notes with three sung scores 2/3, 66.7, four stars, on question 510.
        assertEquals(66.7, answer.score, 0.01);
    }

    @Test
    public void melodyIsSungWithTheAccompanimentAndScored() throws Exception {
        Store.User user = student();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // the phrase is 4 beats at 120 (2 s): sung for its first 1.1 s
        Voice voice = new Voice(n -> n < 17600 ? 262 : 0);
        Fragment melody = screen("reading_music", "唱旋律", "第一乐句", "StudentSelfSingingMelodyFragment");
        waitUntil(() -> ((ViewPager) melody.getView().findViewById(R.id.viewpager)).getAdapter() != null);
        melody.getView().findViewById(R.id.round_process).performClick();
        voice.playAlong(melody, () -> scoreShown(melody) != null);
        assertEquals(R.mipmap.ic_score_star3, stars(melody));
        SongApi.Answer answer = answer(user, melody);
        assertEquals("509", answer.questionId);
        assertTrue(answer.score >= 40 && answer.score < 60);
    }
}
