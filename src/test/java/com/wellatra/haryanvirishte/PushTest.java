/*
 * Checks the push side of the app: the bridge calls that save or drop the device token, the
 * WorkManager job that polls for new items, the poll made while the activity is visible,
 * notification taps and PollLogic.parse. Before each test a test WorkManager is set up,
 * notifications are allowed and the HTTPS notify server is started from stubs/devices.json; it is
 * stopped after each, since the next test binds the same port. Tests save a token with Push.save
 * or the bridge, run one poll path, then read what NotificationManager holds and the last seen id
 * under Push.K_LAST.
 */
package com.wellatra.haryanvirishte;

import static com.wellatra.haryanvirishte.MainActivityTest.bridge;
import static com.wellatra.haryanvirishte.MainActivityTest.idle;
import static com.wellatra.haryanvirishte.MainActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.NotifyServer;

/** Runs against the notification server stand-in, with the devices of stubs/devices.json. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Each 64-character token selects one device entry that answers differently; UNKNOWN has no
     * entry, so the server answers it with 401.
     */
    static final String A = "a".repeat(64), B = "b".repeat(64), C = "c".repeat(64), UNKNOWN = "d".repeat(64);
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    NotifyServer server;

    @Before
    public void start() throws Exception {
        // The test WorkManager runs work synchronously and lets the TestDriver below meet
        // constraints and period delays by hand.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        server = new NotifyServer(new JSONObject(Files.readString(Path.of("stubs/devices.json"))));
    }

    @After
    public void stop() { server.stop(); }

    /**
     * Push.WORK names unique work; tests read index 0 as the polling job.
     */
    List<WorkInfo> work() throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(Push.WORK).get();
    }
    /**
     * Runs NotifyWorker's doWork on the calling thread, outside WorkManager, so its Result can be
     * checked directly.
     */
    ListenableWorker.Result runWorker() {
        return TestWorkerBuilder.from(app, NotifyWorker.class, Runnable::run).build().doWork();
    }
    CharSequence shown(int id, String field) { return shadowOf(nm).getNotification(id).extras.getCharSequence(field); }
    long lastId() { return Push.prefs(app).getLong(Push.K_LAST, -1); }
    /**
     * Tries up to 100 times, 50 ms apart, about 5 s, for work done on other threads; on timeout it
     * returns quietly and the next assert fails.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
    }

    @Test
    public void setDeviceTokenSavesUserAndSchedulesPolling() throws Exception {
        // Notifications are denied first, so a saved token also has to ask for POST_NOTIFICATIONS,
        // checked at the end.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = MainActivityTest.launch();
        bridge(a, "setDeviceToken", "abc", "9");
        bridge(a, "setDeviceToken", A.toUpperCase(), "9");
        // A malformed token and the upper-case form of A are both refused: the token stays empty
        // and nothing is scheduled.
        assertEquals("", Push.token(app));
        assertTrue(work().isEmpty());

        bridge(a, "setDeviceToken", A, "101");
        assertEquals(A, Push.token(app));
        assertEquals("101", bridge(a, "getDeviceUser"));
        assertEquals(1, work().size());
        // The polling job runs only with a network connection.
        assertEquals(NetworkType.CONNECTED, work().get(0).getConstraints().getRequiredNetworkType());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void logoutWipesTheDeviceHereAndOnTheServer() throws Exception {
        MainActivity a = MainActivityTest.launch();
        bridge(a, "setDeviceToken", A, "101");
        bridge(a, "logout");
        assertEquals("", Push.token(app));
        assertEquals("", bridge(a, "getDeviceUser"));
        assertFalse(Push.prefs(app).contains(Push.K_LAST));
        assertEquals(WorkInfo.State.CANCELLED, work().get(0).getState());
        // The server is told on another thread, so the test waits until it has dropped A.
        await(() -> !server.knows(A));
        assertFalse(server.knows(A));
    }

    @Test
    public void workManagerPollsAndShowsNewItems() throws Exception {
        Push.save(app, A, "101");
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        WorkInfo w = work().get(0);
        driver.setAllConstraintsMet(w.getId());
        // Meeting constraints and the period delay makes the driver run NotifyWorker once,
        // synchronously.
        driver.setPeriodDelayMet(w.getId());
        // The worker makes the channel itself, since no activity ran in this test.
        assertNotNull(nm.getNotificationChannel(PollLogic.CHANNEL_ID));
        assertEquals(PollLogic.titleFor("chat"), shown(1007, Notification.EXTRA_TITLE));
        assertEquals(PollLogic.titleFor("interest"), shown(1005, Notification.EXTRA_TITLE));
        assertEquals("Video call 7 baje", shown(1009, Notification.EXTRA_TITLE));
        // The highest id seen, 9, is stored, so a later poll treats those items as old.
        assertEquals(9, lastId());

        nm.cancelAll();
        // The second run gets the same items, all at or below 9, so nothing is posted again.
        driver.setPeriodDelayMet(w.getId());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void pollBurstsErrorsAndForgottenDevices() throws Exception {
        Push.save(app, B, "102");
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals(1, shadowOf(nm).size());
        // Device B's items come as one notification, id 999, whose text is PollLogic.summary(5).
        assertEquals(PollLogic.summary(5), shown(999, Notification.EXTRA_TEXT));

        // A server error: retried later, and nothing is skipped.
        Push.save(app, C, "103");
        // lastId is set to 3 before the failing poll, so it can be seen to stay put.
        Push.prefs(app).edit().putLong(Push.K_LAST, 3).apply();
        assertEquals(ListenableWorker.Result.retry(), runWorker());
        assertEquals(3, lastId());

        // The server forgot the device (401): wiped, and polling stops.
        Push.save(app, UNKNOWN, "104");
        // A 401 clears the token and K_LAST, read as -1 once absent, and cancels the job, while
        // the run ends in success so WorkManager does not retry it.
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals("", Push.token(app));
        assertEquals(-1, lastId());
        assertEquals(WorkInfo.State.CANCELLED, work().get(0).getState());
    }

    @Test
    public void foregroundPollsOnlyWhileVisible() throws Exception {
        Push.save(app, A, "101");
        ActivityController<MainActivity> c = MainActivityTest.controller(null).setup();
        idle(3000);
        // The first foreground poll is due within 3 s of launch; its network work ends on another
        // thread, hence the await.
        await(() -> shadowOf(nm).size() == 3);
        assertEquals(3, shadowOf(nm).size());

        nm.cancelAll();
        // K_LAST reset to 0 makes the same three items new again, so the next timed poll, within
        // 60 s, posts them once more.
        Push.prefs(app).edit().putLong(Push.K_LAST, 0).apply();
        idle(60_000);
        await(() -> shadowOf(nm).size() == 3);
        assertEquals(3, shadowOf(nm).size());

        c.pause();
        nm.cancelAll();
        Push.prefs(app).edit().putLong(Push.K_LAST, 0).apply();
        idle(120_000);
        // After pause no poll is due even across 120 s; the real second of sleep gives any stray
        // background poll time to post before the count is checked.
        Thread.sleep(1000);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void notificationTapOpensItsLinkWithTheDevice() throws Exception {
        Push.save(app, A, "101");
        // pollOnce returns true here, and A's notifications already exist when it returns.
        assertTrue(Push.pollOnce(app));
        // The PendingIntent's saved Intent is what Android would deliver on a tap, so starting the
        // activity from it checks that the link reaches the WebView.
        Intent tap = shadowOf(shadowOf(nm).getNotification(1007).contentIntent).getSavedIntent();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals(MainActivity.BASE_URL + "index.php?p=app-open&nid=7", shadowOf(web(c.get())).getLastLoadedUrl());
        // The page is opened with the token in the X-HR-Device header, the same header the server
        // reads to find the device.
        assertEquals(A, shadowOf(web(c.get())).getLastAdditionalHttpHeaders().get("X-HR-Device"));

        c.newIntent(shadowOf(shadowOf(nm).getNotification(1005).contentIntent).getSavedIntent());
        assertEquals(MainActivity.BASE_URL + "index.php?p=app-open&nid=5", shadowOf(web(c.get())).getLastLoadedUrl());
        // A link off the site is not followed: the activity loads BASE_URL instead.
        c.newIntent(new Intent().putExtra(Push.EXTRA_OPEN, "https://evil.example/rishte/"));
        assertEquals(MainActivity.BASE_URL, shadowOf(web(c.get())).getLastLoadedUrl());
    }

    @Test
    public void parseKeepsOnlyNewItemsInOrder() throws Exception {
        // Items at or below last id 10 are dropped, so of 12, 11 and 9 only 11 and 12 remain,
        // oldest first, and lastId becomes 12; a poll hint of 30 comes back as 60, a missing one
        // as 900, and ok false or a non-JSON body throws.
        PollLogic.Result r = PollLogic.parse(
                "{\"ok\":true,\"poll\":30,\"items\":[{\"id\":12},{\"id\":11},{\"id\":9,\"kind\":\"chat\"}]}", 10);
        assertEquals(2, r.items.size());
        assertEquals(11, r.items.get(0).id);
        assertEquals(12, r.items.get(1).id);
        assertEquals(12, r.lastId);
        assertEquals(60, r.pollSec);
        assertEquals(10, PollLogic.parse("{\"ok\":true}", 10).lastId);
        assertEquals(900, PollLogic.parse("{\"ok\":true}", 10).pollSec);
        assertThrows(Exception.class, () -> PollLogic.parse("{\"ok\":false,\"items\":[{\"id\":20}]}", 0));
        assertThrows(Exception.class, () -> PollLogic.parse("<html>", 0));
    }
}
