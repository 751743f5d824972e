package ltd.hyct.examaia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.LongToDoubleFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import ltd.hyct.examaia.activity.StudentHomeActivity;
import ltd.hyct.examaia.activity.TeacherHomeActivity;
import ltd.hyct.examaia.core.BaseActivity;
import ltd.hyct.examaia.core.BaseFragment;
import ltd.hyct.examaia.core.FragmentHolderActivity;
import ltd.hyct.examaia.enums.SPEnum;
import ltd.hyct.examaia.moudle.request.RequestTeacherSendExer;
import ltd.hyct.examaia.network.BaseResultModel;
import ltd.hyct.examaia.network.HttpRequestUtil;
import ltd.hyct.examaia.network.HttpRequestUtilWithoutToken;
import ltd.hyct.examaia.util.SharePUtils;
import ltd.hyct.examaia.util.audio.AudioRecordManager;
import ltd.ityll.pianopre_school_education.R;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import server.Backend;
import server.ExerciseApi;
import server.PayApi;
import server.SongApi;
import server.Store;
import server.TeacherClassApi;

/**
 * Base of the tests: the stand-in backend on 127.0.0.1 (started before anything reads the root
 * url), the main looper run until replies arrive, a seeded user signed in as LoginActivity
 * leaves it, and what the tests of several screens share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public static final String STUDENT = "13800000001";
    public static final String TEACHER = "13800000002";

    private static final List<ActivityController<?>> built = new ArrayList<>();
    private static Voice voice;

    @Before
    public void startBackend() {
        Backend.start();
    }

    /**
     * Ends what the test opened, in the sandbox its tests share: the replies still on their way
     * reach its screens now (not the next test's start), the screens are destroyed, which stops
     * their recordings, and they are taken off the event bus.
     */
    @After
    public void closeScreens() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        do {
            while (callsOnTheirWay() > 0 && System.currentTimeMillis() < end) {
                sleep(5);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (callsOnTheirWay() > 0 && System.currentTimeMillis() < end);
        for (ActivityController<?> activity : built) {
            activity.pause().stop().destroy();
        }
        built.clear();
        if (voice != null) {
            voice.closed = true;
            voice = null;
        }
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) subscribers.get(EventBus.getDefault())).keySet())) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    private static int callsOnTheirWay() {
        int calls = 0;
        for (Object api : new Object[]{HttpRequestUtil.mRequestInterface, HttpRequestUtilWithoutToken.mRequestInterface}) {
            Retrofit retrofit = ReflectionHelpers.getField(Proxy.getInvocationHandler(api), "this$0");
            Dispatcher dispatcher = ((OkHttpClient) retrofit.callFactory()).dispatcher();
            calls += dispatcher.runningCallsCount() + dispatcher.queuedCallsCount();
        }
        return calls;
    }

    /**
     * Runs the main looper, 50 ms of its clock at a time, until the condition holds: Retrofit hands
     * each reply to the main looper from OkHttp's threads. Fails after 10 s.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle(50);
            sleep(5);
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Stores what LoginActivity stores after user/login and user/detail for this seeded user. */
    public static Store.User signIn(String phone) {
        Store.User user = Store.userByPhone(phone);
        SharePUtils sp = SharePUtils.getInstence();
        sp.putStringData(SPEnum.AUTHORIZATION, Store.newToken(user));
        sp.putStringData(SPEnum.USER_ID, user.id);
        sp.putStringData(SPEnum.USER_NAME, user.username);
        sp.putStringData(SPEnum.USER_ROLE, user.currentRole);
        sp.putBooleanData(SPEnum.USER_VIP, user.hasVip);
        return user;
    }

    /** A new user with this role, so each test starts from its own classes and messages. */
    static Store.User newUser(String role, String name) {
        synchronized (Store.class) {
            Store.User user = new Store.User();
            user.id = Store.newId();
            user.phone = "139" + user.id;
            user.password = "123456";
            user.username = name;
            user.currentRole = role;
            Store.users().add(user);
            return user;
        }
    }

    /** VIP for the user until an hour past that many days from now: a purchase, set by test code only. */
    static Store.User vip(Store.User user, int days) {
        PayApi.Vip vip = new PayApi.Vip();
        vip.userId = user.id;
        vip.endTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis() + (days * 24L + 1) * 3600000L);
        synchronized (Store.class) {
            user.hasVip = true;
            Store.table("vips", PayApi.Vip.class).add(vip);
        }
        return user;
    }

    /** Makes a call as another user (a student scanning), then puts the signed-in token back. */
    static BaseResultModel as(Store.User user, Supplier<Call<BaseResultModel>> call) throws Exception {
        SharePUtils sp = SharePUtils.getInstence();
        String token = sp.getStringData(SPEnum.AUTHORIZATION, "");
        sp.putStringData(SPEnum.AUTHORIZATION, Store.newToken(user));
        try {
            return call.get().execute().body();
        } finally {
            sp.putStringData(SPEnum.AUTHORIZATION, token);
        }
    }

    static TeacherClassApi.ClassRow newClass(Store.User teacher, String name, Store.User... students) {
        synchronized (Store.class) {
            TeacherClassApi.ClassRow row = new TeacherClassApi.ClassRow();
            row.id = Store.newId();
            row.teacherId = teacher.id;
            row.className = name;
            TeacherClassApi.classes().add(row);
            for (Store.User student : students) {
                TeacherClassApi.join(row.id, student);
            }
            return row;
        }
    }

    /** A class hour the student attended from into to leave (running while leave is null), with the teacher's comment. */
    static TeacherClassApi.ClassHour pastHour(TeacherClassApi.ClassRow row, Store.User student, String into, String leave, String comment) {
        synchronized (Store.class) {
            TeacherClassApi.ClassHour hour = new TeacherClassApi.ClassHour();
            hour.id = Store.newId();
            hour.classId = row.id;
            hour.createTime = into;
            hour.stopTime = leave;
            hour.txtContent = comment;
            TeacherClassApi.classHours().add(hour);
            TeacherClassApi.HourStudent in = new TeacherClassApi.HourStudent();
            in.classHourId = hour.id;
            in.studentId = student.id;
            in.intoClassTime = into;
            in.leaveClassTime = leave;
            TeacherClassApi.hourStudents().add(in);
            return hour;
        }
    }

    /** The teacher sends an exercise of these songs through the app's call. */
    static ExerciseApi.Problem send(Store.User teacher, TeacherClassApi.ClassRow row, Store.User student, int days, String... songIds) throws Exception {
        RequestTeacherSendExer request = new RequestTeacherSendExer();
        request.setClassId(row.id);
        request.setStudentId(student.id);
        request.setDays(days);
        for (String id : songIds) {
            SongApi.Song song = SongApi.songById(id);
            request.getSongMos().add(new RequestTeacherSendExer.SongMos(song.edition, id, song.song, song.volume));
        }
        assertEquals(200, as(teacher, () -> HttpRequestUtil.mRequestInterface.teacherSendExer(request)).getCode());
        return ExerciseApi.problemsOf(row.id, student.id).get(0);
    }

    /** The url of a file the stand-in now holds. */
    static String upload(String name, byte[] bytes) {
        return Backend.fileUrl(Store.saveFile(name, bytes));
    }

    /** Serves the question's zip with only its pages and tracks, as a song without score data, until closed. */
    static AutoCloseable withoutScoreData(String questionId) throws IOException {
        SongApi.Question question = SongApi.questions().stream().filter(q -> q.id.equals(questionId)).findFirst().get();
        String seeded = question.file;
        ByteArrayOutputStream bare = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(Store.file(seeded)));
             ZipOutputStream out = new ZipOutputStream(bare)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().startsWith("page_") || entry.getName().endsWith(".mp3")) {
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    in.transferTo(out);
                }
            }
        }
        question.file = Store.saveFile("bare.zip", bare.toByteArray());
        return () -> question.file = seeded;
    }

    /** The bytes the stand-in holds at the url. */
    static byte[] fileAt(String url) throws IOException {
        return Store.file(url.substring(url.lastIndexOf('/') + 1));
    }

    /** Builds the activity as the system would; it is destroyed after the test. */
    static <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();
        built.add(activity);
        return activity.get();
    }

    /** The activity the given one started (waiting for it), built as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            return (T) build(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity FragmentHolderActivity.startFragmentInNewActivity starts for the fragment. */
    static FragmentHolderActivity open(BaseFragment fragment) {
        FragmentHolderActivity from = build(FragmentHolderActivity.class, null);
        FragmentHolderActivity.startFragmentInNewActivity(from, fragment);
        return next(from);
    }

    static Fragment held(FragmentHolderActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.holder);
    }

    /** Builds the FragmentHolderActivity the app started from this one and returns the fragment it holds. */
    static Fragment opened(Activity from) {
        return held(next(from));
    }

    static TeacherHomeActivity teacherHome(Store.User teacher) {
        signIn(teacher.phone);
        return build(TeacherHomeActivity.class, null);
    }

    /** The student's home, signed in as them: its classes fragment. */
    static Fragment studentHome(Store.User student) {
        signIn(student.phone);
        return build(StudentHomeActivity.class, null).getSupportFragmentManager().findFragmentByTag("StudentHomeFragment");
    }

    /** The screen the student's home opens from the icon, once the home shows the classes. */
    static Fragment fromStudentHome(Store.User student, int icon) {
        Fragment home = studentHome(student);
        ViewPager classes = view(home, R.id.viewpager);
        waitUntil(() -> classes.getChildCount() > 0);
        view(home, icon).performClick();
        return opened(home.getActivity());
    }

    /**
     * A month's list of 12 exercises or redos shows 10 rows, then, loading more, all 12, with the
     * marker on row 0 alone where rows have one; the empty month before shows the no-data panel,
     * and this month again its first 10 rows.
     */
    static void loadsMoreBelow(Fragment month, boolean marked) {
        RecyclerView list = view(month, R.id.rv_fragment_teacher_check_exercise_list);
        waitUntil(() -> list.getAdapter().getItemCount() == 10);
        assertTrue(((SmartRefreshLayout) view(month, R.id.srl_fragment_teacher_check_exercise_list)).autoLoadMore());
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
        for (int position = 0; marked && position < 12; position++) {
            View marker = item(month, R.id.rv_fragment_teacher_check_exercise_list, position).findViewById(R.id.iv_item_teacher_check_exercise_list);
            assertEquals(position == 0 ? View.VISIBLE : View.INVISIBLE, marker.getVisibility());
        }
        view(month, R.id.iv_fragment_teacher_check_exercise_list_last).performClick();
        View noData = view(month, R.id.ll_fragment_teacher_check_exercise_list_no_data);
        waitUntil(() -> noData.getVisibility() == View.VISIBLE);
        view(month, R.id.iv_fragment_teacher_check_exercise_list_next).performClick();
        waitUntil(() -> noData.getVisibility() == View.GONE);
        assertEquals(10, list.getAdapter().getItemCount());
    }

    static Fragment tab(BaseActivity activity, int index) {
        String[] tags = {"TeacherHomeClassFragment", "TeacherHomeHelpFragment", "TeacherHomeMineFragment"};
        return activity.getSupportFragmentManager().findFragmentByTag(tags[index]);
    }

    static <T extends View> T view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The list's row at that position, scrolled to. */
    static View item(Fragment fragment, int list, int position) {
        RecyclerView rv = view(fragment, list);
        waitUntil(() -> {
            rv.scrollToPosition(position);
            return rv.findViewHolderForAdapterPosition(position) != null;
        });
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row of the list whose text view shows the text, scrolling down the list until it shows. */
    static View row(RecyclerView list, int textId, String text) {
        View[] found = new View[1];
        waitUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView view = list.getChildAt(i).findViewById(textId);
                if (view != null && text.contentEquals(view.getText())) {
                    found[0] = list.getChildAt(i);
                }
            }
            if (found[0] == null) {
                list.scrollBy(0, 100);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The shown view under root whose text is this, waiting for it to be shown. */
    static View withText(View root, String text) {
        View[] found = new View[1];
        waitUntil(() -> (found[0] = find(root, text)) != null);
        return found[0];
    }

    static View find(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void waitForText(Fragment fragment, int id, String text) {
        TextView view = view(fragment, id);
        waitUntil(() -> text.equals(view.getText().toString()));
    }

    static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The showing dialog that holds a view with this id, or null. */
    static Dialog shownDialog(int viewId) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    static Dialog dialogWith(int viewId) {
        waitUntil(() -> shownDialog(viewId) != null);
        return shownDialog(viewId);
    }

    static int drawnFrom(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** The score dialog of a practice or answering screen (its class's or its base's), or null while none shows. */
    static Dialog scoreShown(Fragment screen) {
        for (Object dialog : fields(screen, field -> field.getName().equals("scoreDialog"))) {
            if (dialog != null && ((Dialog) dialog).isShowing()) {
                return (Dialog) dialog;
            }
        }
        return null;
    }

    /** The stars the screen's score dialog shows. */
    static int stars(Fragment screen) {
        waitUntil(() -> scoreShown(screen) != null);
        return drawnFrom(((ImageView) scoreShown(screen).findViewById(R.id.iv)).getDrawable());
    }

    /** The screen's recorder. */
    static AudioRecordManager recorder(Object screen) {
        return (AudioRecordManager) fields(screen, field -> field.getType() == AudioRecordManager.class).get(0);
    }

    /** The values of the object's fields, of its class and its superclasses, that the test picks. */
    private static List<Object> fields(Object object, Predicate<Field> which) {
        List<Object> values = new ArrayList<>();
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (which.test(field)) {
                    field.setAccessible(true);
                    try {
                        values.add(field.get(object));
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        return values;
    }

    /** The wav of the screen's first recording. */
    static byte[] recorded(Object screen) throws Exception {
        return Files.readAllBytes(recorder(screen).getWavFileList().get(0).toPath());
    }

    /**
     * The microphone (16 kHz) of the tests that record, hearing at each sample the frequency the
     * tune gives, 0 for silence. A recording's read returns once the main looper's clock has
     * passed its samples, counted from the recording's first read (at once while the main thread
     * waits for the recording to end in stopRecord), so that however busy the machine, a
     * recording is as long as the looper played. Run the looper with playAlong while it records.
     */
    static class Voice implements ShadowAudioRecord.AudioRecordSourceProvider {
        private final LongToDoubleFunction tune;
        private double phase;
        /** Samples heard in all recordings. */
        volatile long heard;
        private volatile AudioRecord recording;
        private volatile long start;
        private volatile long samples;
        private volatile int waiting;
        private volatile boolean closed;

        Voice(LongToDoubleFunction tune) {
            this.tune = tune;
            voice = this;
            ShadowAudioRecord.setSourceProvider(this);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }

        @Override
        public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    return read(record, data, offset, size);
                }
            };
        }

        private int read(AudioRecord record, short[] data, int offset, int size) {
            if (record != recording) {
                start = SystemClock.uptimeMillis();
                samples = 0;
                recording = record;
            }
            waiting = size;
            // (a recording left running after its test waits for good: it would take the next test's samples)
            while (closed || needsClock() && Looper.getMainLooper().getThread().getState() != Thread.State.WAITING) {
                sleep(1);
            }
            waiting = 0;
            for (int i = 0; i < size; i++) {
                double frequency = tune.applyAsDouble(heard++);
                phase += 2 * Math.PI * frequency / 16000;
                data[offset + i] = (short) (frequency > 0 ? 8000 * Math.sin(phase) : 0);
            }
            samples += size;
            return size;
        }

        /** Whether a read waits for the looper's clock to pass its samples. */
        private boolean needsClock() {
            int size = waiting;
            return size > 0 && (samples + size) / 16 > SystemClock.uptimeMillis() - start;
        }

        /**
         * Runs the main looper until done; while the screen records, no further than the
         * microphone has heard, and from the recording's first read.
         */
        void playAlong(Object screen, BooleanSupplier done) {
            AudioRecordManager manager = recorder(screen);
            long end = System.currentTimeMillis() + 30000;
            while (!done.getAsBoolean()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                if (!manager.isRecord || needsClock() && recording == ReflectionHelpers.getField(manager, "audioRecord")) {
                    idle(20);
                } else {
                    sleep(1);
                }
            }
        }
    }
}
