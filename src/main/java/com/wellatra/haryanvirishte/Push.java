/*
 * Keeps this device's subscription in private shared preferences and polls the server for unseen
 * notifications through one WorkManager periodic job. save stores the token and user id, resets
 * the last-seen id and schedules the job. clear and unregister remove those values and cancel the
 * job, and unregister also tells the server from a background thread. pollOnce sends the token as
 * a request header, passes the parsed items to show, and stores the returned id only after that.
 * show posts one notification per item, or a single summary when there are too many.
 */
package com.wellatra.haryanvirishte;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Polling push: the app checks the server for unseen notifications every ~15 minutes.
 */
public final class Push {

    static final String PREFS = "hr_push";
    /**
     * Unique work name shared by schedule and clear, so enqueueing and cancelling always target
     * the same periodic job.
     */
    static final String WORK  = "hr_notify_poll";
    /**
     * Intent extra that carries the page URL MainActivity should open when a notification is
     * tapped.
     */
    public static final String EXTRA_OPEN = "open_url";

    static final String K_TOKEN = "token";
    static final String K_UID   = "uid";
    static final String K_LAST  = "last_id";

    private Push() {}

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * An empty string means no subscription; schedule, pollOnce and unregister all treat it as
     * nothing to do.
     */
    static String token(Context ctx) {
        return prefs(ctx).getString(K_TOKEN, "");
    }

    /** Remember that this device is subscribed, then (re)schedule polling. */
    static void save(Context ctx, String token, String uid) {
        // last_id starts at 0: everything unseen is delivered on first connect
        prefs(ctx).edit().putString(K_TOKEN, token)
                         .putString(K_UID, uid)
                         .putLong(K_LAST, 0)
                         .apply();
        // apply updates the in-memory preferences at once, so the token check inside schedule
        // already sees the new token.
        schedule(ctx);
    }

    static void clear(Context ctx) {
        prefs(ctx).edit().remove(K_TOKEN).remove(K_UID).remove(K_LAST).apply();
        // Cancelling the job stops later polls, which would otherwise run with no token.
        WorkManager.getInstance(ctx).cancelUniqueWork(WORK);
    }

    static void channel(Context ctx) {
        // Notification channels exist only from Android 8.0; below that the channel id given to
        // the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    PollLogic.CHANNEL_ID, PollLogic.CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("पसंद, संदेश, मुलाकात अर आज के रिश्ते");
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    static void schedule(Context ctx) {
        if (token(ctx).isEmpty()) return;
        Constraints net = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                NotifyWorker.class, 15, TimeUnit.MINUTES).setConstraints(net).build();
        // With KEEP, an already enqueued job is left as it is, so repeated calls do not restart
        // the 15-minute period, which is WorkManager's minimum interval.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                WORK, ExistingPeriodicWorkPolicy.KEEP, req);
    }

    /**
     * One roundtrip: fetch unseen notifications and show them. Also the
     * place to notice the server forgot this device.
     * @return true when there was nothing more to do, false on failure.
     */
    static boolean pollOnce(Context ctx) {
        String token = token(ctx);
        // No token counts as nothing to do, not as a failure.
        if (token.isEmpty()) return true;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(PollLogic.apiUrl(MainActivity.BASE_URL)).openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setRequestProperty("X-HR-Device", token);
            c.setRequestProperty("Accept", "application/json");

            int code = c.getResponseCode();
            // The server no longer knows this token, so the local subscription is dropped and true
            // is returned because retrying cannot help.
            if (PollLogic.tokenDead(code)) { clear(ctx); return true; }
            if (code != 200) return false;

            String body = read(c.getInputStream());
            // The stored cursor defaults to 0 when none has been saved.
            PollLogic.Result r = PollLogic.parse(body, prefs(ctx).getLong(K_LAST, 0));
            show(ctx, r.items);
            // The cursor is saved only after show returns, so any exception before this line
            // leaves it unchanged and the same items are fetched again.
            prefs(ctx).edit().putLong(K_LAST, r.lastId).apply();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Forget this device on the server too.
     */
    static void unregister(Context ctx) {
        String token = token(ctx);
        // The token is read before clear removes it, and clearing first stops local polling even
        // if the server call below fails.
        clear(ctx);                                    // stop polling first, always
        if (token.isEmpty()) return;
        // Network work runs on a new thread because Android rejects network calls on the main
        // thread.
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(
                        PollLogic.unregisterUrl(MainActivity.BASE_URL)).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setConnectTimeout(10000);
                c.setReadTimeout(10000);
                c.setRequestProperty("X-HR-Device", token);
                c.getOutputStream().write(new byte[0]); // empty POST body
                c.getResponseCode();                    // best effort; nothing to do about failure
            } catch (Exception ignored) {
            } finally {
                if (c != null) c.disconnect();
            }
        }).start();
    }

    static boolean allowed(Context ctx) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions need no
        // grant.
        return Build.VERSION.SDK_INT < 33
            || ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
    }

    static void show(Context ctx, List<PollLogic.Item> items) {
        // pollOnce still advances the cursor in this case, so items skipped here are not fetched
        // again.
        if (items.isEmpty() || !allowed(ctx)) return;
        channel(ctx);
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        try {
            // A fixed id of 999 means each new summary replaces the earlier one instead of
            // stacking.
            if (items.size() > PollLogic.MAX_SINGLE) {
                // A burst is noise; point at the inbox instead.
                nm.notify(999, build(ctx, "हरियाणवी रिश्ते",
                        PollLogic.summary(items.size()),
                        "https://app.example/rishte/index.php?p=notifications", 999));
                return;
            }
            for (PollLogic.Item it : items) {
                // The same id serves as the notification id and the PendingIntent request code, so
                // an item with a repeated id replaces its earlier notification.
                int id = PollLogic.notifId(it);
                nm.notify(id, build(ctx, it.title, it.text,
                        PollLogic.openUrl(MainActivity.BASE_URL, it), id));
            }
        } catch (SecurityException ignored) {       // permission revoked mid-flight
        }
    }

    private static Notification build(Context ctx, String title, String text, String url, int id) {
        Intent open = new Intent(ctx, MainActivity.class)
                .putExtra(EXTRA_OPEN, url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Distinct request codes keep separate PendingIntents; with a shared code,
        // FLAG_UPDATE_CURRENT would overwrite the URL extra of an earlier notification.
        PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(ctx, PollLogic.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notify)
                .setColor(0xFF7A1F2B)                        // accent colour for the small icon
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build();
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at end of stream, which ends the loop; with a non-empty buffer it blocks
        // rather than returning 0.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        // The body is always decoded as UTF-8, whatever charset the response declares.
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
