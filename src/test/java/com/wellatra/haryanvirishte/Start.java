/*
 * Runs the app once under Robolectric as a command-line entry rather than a check, printing the
 * loaded URL and splash state of whatever activity the launcher intent names. Given a token, it
 * hands it over through the bridge, allows notifications, runs the main looper for three seconds
 * and prints any notifications that appear.
 */
package com.wellatra.haryanvirishte;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: Robolectric plays Android. It runs the manifest's content providers,
 * starts the launcher activity from the manifest's launcher intent and prints what the screen
 * shows. With -Dtoken=HEX (and -Duser=ID) the page hands that token over through the bridge;
 * the foreground poll then asks the notification server and the notifications are printed.
 * Run: mvn -q test -Dtest=Start [-Dtoken=... -Duser=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The authority is the package name plus .androidx-startup, the one androidx.startup uses
        // for InitializationProvider, so the initializers declared in the manifest run as on a
        // device.
        Robolectric.setupContentProvider(InitializationProvider.class,
                ctx.getPackageName() + ".androidx-startup");
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // The class is looked up from the intent's component, so the manifest's launcher entry
        // decides which activity starts.
        Activity a = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        WebView web = a.findViewById(R.id.web);
        System.out.println("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Splash: " + (a.findViewById(R.id.splash).getVisibility() == View.VISIBLE ? "up" : "gone"));
        String token = System.getProperty("token");
        if (token == null) return;
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        // getMethod needs the exact (String, String) signature; without -Duser the user is an
        // empty string.
        bridge.getClass().getMethod("setDeviceToken", String.class, String.class)
                .invoke(bridge, token, System.getProperty("user", ""));
        // The user allows notifications in the dialog that the app asked for.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(3));
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Waits up to 50 times 100 ms, five seconds, for the background poll; if nothing arrives
        // the loop below prints nothing.
        for (int i = 0; i < 50 && shadowOf(nm).getAllNotifications().isEmpty(); i++) Thread.sleep(100);
        for (Notification n : shadowOf(nm).getAllNotifications())
            System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
