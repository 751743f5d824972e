package ltd.hyct.examaia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ltd.hyct.examaia.enums.SPEnum;
import ltd.hyct.examaia.util.SharePUtils;
import server.Backend;
import server.Store;

/**
 * Base of the tests: the stand-in backend on 127.0.0.1 (started before anything reads the root
 * url), the main looper run until replies arrive, and a seeded user signed in as LoginActivity
 * leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public static final String STUDENT = "13800000001";
    public static final String TEACHER = "13800000002";

    @Before
    public void startBackend() {
        Backend.start();
    }

    /**
     * The screens a test opened stay alive after it, on the event bus that the tests of one sandbox
     * share: take them off it, so that no later test's event reaches them.
     */
    @After
    public void leaveEventBus() throws Exception {
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) subscribers.get(EventBus.getDefault())).keySet())) {
            EventBus.getDefault().unregister(subscriber);
        }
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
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
}
