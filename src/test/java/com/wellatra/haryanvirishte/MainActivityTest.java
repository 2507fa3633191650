/*
 * Drives MainActivity under Robolectric and checks the WebView shell around the site: the splash,
 * the offline page and retry, link routing, back navigation, camera and microphone requests, file
 * upload, and state kept across a pause and recreation. Every test builds the activity through
 * controller(), so it starts from the package's launch intent as it would on a device. The helpers
 * read the activity's WebView shadow and call the JavaScript bridge named Android by reflection.
 * Connectivity is set with online() before launch, because the first load already depends on it.
 */
package com.wellatra.haryanvirishte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.PermissionRequest;
import android.webkit.RoboCookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String BASE = MainActivity.BASE_URL;
    /**
     * The asset page shown when offline or after a main-frame error; tests compare loaded URLs
     * with it exactly.
     */
    static final String OFFLINE = "file:///android_asset/offline.html";
    static final String PROFILE = BASE + "index.php?p=profile";

    // ── How the app is joined: Android starts MainActivity from the manifest's launcher intent ──
    static ActivityController<MainActivity> controller(String openUrl) {
        Context ctx = RuntimeEnvironment.getApplication();
        // This is the package's launch intent rather than a bare one, so the activity gets what
        // Android would hand it on a launcher tap.
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // Push.EXTRA_OPEN carries a link to open on start; null leaves a plain launch.
        if (openUrl != null) i.putExtra(Push.EXTRA_OPEN, openUrl);
        // Only builds the controller; callers pick the lifecycle steps, such as setup() for create
        // through resume as launch() does, or pause() and recreate() later.
        return Robolectric.buildActivity(MainActivity.class, i);
    }
    static MainActivity launch() { return controller(null).setup().get(); }
    static WebView web(Activity a) { return a.findViewById(R.id.web); }
    static WebViewClient client(Activity a) { return shadowOf(web(a)).getWebViewClient(); }
    static WebChromeClient chrome(Activity a) { return shadowOf(web(a)).getWebChromeClient(); }
    static String loaded(Activity a) { return shadowOf(web(a)).getLastLoadedUrl(); }
    /** The WebView's part: two pages visited, the profile last. */
    static void visitTwoPages(Activity a) {
        // pushEntryToHistory only fills the shadow's back list and does not call loadUrl, so
        // loaded() still reports the start URL.
        shadowOf(web(a)).pushEntryToHistory(BASE);
        shadowOf(web(a)).pushEntryToHistory(PROFILE);
    }
    static void pullToRefresh(Activity a) {
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe);
        // SwipeRefreshLayout has no public way to fire its listener, so the private field
        // mListener is read by reflection and onRefresh() is called as a finished pull would; a
        // rename of that field inside the library breaks this helper.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }
    /**
     * Moves the main looper's clock forward by ms and runs every task due in that time, which
     * drives the splash timers and foreground polls without real waiting.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Calls a method of the "Android" bridge as the page's JavaScript would. */
    static Object bridge(Activity a, String name, Object... args) throws Exception {
        // If nothing is registered as Android this is null, and the loop below throws
        // NullPointerException.
        Object b = shadowOf(web(a)).getJavascriptInterface("Android");
        // The first public method with the name is used, whatever its parameters, so args must
        // match that method's types exactly; setAccessible lets the call go through when the
        // bridge's class itself is not public.
        for (Method m : b.getClass().getMethods())
            if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(b, args); }
        throw new NoSuchMethodException(name);
    }

    static void online(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Connected Wi-Fi makes the device count as online; a null active network is how the app
        // sees no connection.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // WebResourceRequest is an interface, so a dynamic proxy answers it: getUrl gives the
        // parsed url and every other method returns mainFrame boxed, so the code under test may
        // only ask for the URL and boolean getters such as isForMainFrame.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url) : (Object) mainFrame);
    }

    @Test
    public void launchOpensSplashAndLoadsTheSite() throws Exception {
        MainActivity a = launch();
        assertNull(a.getSupportActionBar());
        assertEquals(View.VISIBLE, a.findViewById(R.id.splash).getVisibility());
        assertEquals(Animation.INFINITE, a.findViewById(R.id.spin).getAnimation().getRepeatCount());
        assertEquals(Animation.INFINITE, a.findViewById(R.id.heart).getAnimation().getRepeatCount());
        WebView web = web(a);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        // The default user agent is kept and the app marker appended after a space; endsWith makes
        // this fail on any change to the version in the marker.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" HaryanviRishteApp/2.2"));
        assertNotNull(shadowOf(web).getJavascriptInterface("Android"));
        assertEquals(BASE, loaded(a));
        // The channel exists right after launch, before anything is posted, since on Android 8 and
        // later a notification on a missing channel is not shown.
        assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel(PollLogic.CHANNEL_ID));

        // 80 percent is the threshold: at 79 the splash stays, at 80 it goes, and idle(1000) after
        // each gives the hiding time to run.
        chrome(a).onProgressChanged(web, 79);
        idle(1000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.splash).getVisibility());
        chrome(a).onProgressChanged(web, 80);
        idle(1000);
        assertEquals(View.GONE, a.findViewById(R.id.splash).getVisibility());
        // Once hidden, the spinner's animation is cleared, so the infinite animations stop with
        // the splash.
        assertNull(a.findViewById(R.id.spin).getAnimation());

        // The splash also goes after 8 s, whatever the page does.
        MainActivity b = launch();
        // The two waits bracket the 8 s limit: still shown at 6 s, gone by 9 s.
        idle(6000);
        assertEquals(View.VISIBLE, b.findViewById(R.id.splash).getVisibility());
        idle(3000);
        assertEquals(View.GONE, b.findViewById(R.id.splash).getVisibility());
    }

    @Test
    public void offlinePageAndRetry() throws Exception {
        // Set before launch, so the very first load is the offline asset instead of BASE.
        online(false);
        MainActivity a = launch();
        assertEquals(OFFLINE, loaded(a));
        idle(1000);
        assertEquals(View.GONE, a.findViewById(R.id.splash).getVisibility());
        // The asset itself must call Android.retry(), tying the page to the bridge method
        // exercised below.
        try (InputStream in = a.getAssets().open("offline.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Android.retry()"));
        }
        bridge(a, "retry");
        // idle(0) runs whatever the bridge posted to the main looper without moving the clock.
        idle(0);
        assertEquals(OFFLINE, loaded(a));
        // Retry while still offline keeps the offline page and shows a toast.
        assertNotNull(ShadowToast.getLatestToast());

        online(true);
        bridge(a, "retry");
        idle(0);
        // Back online, retry loads BASE, the only web page started so far.
        assertEquals(BASE, loaded(a));
    }

    @Test
    public void mainFrameErrorShowsOfflineAndRetryLoadsTheLastWebPage() {
        MainActivity a = launch();
        WebView web = web(a);
        // onPageStarted records PROFILE as the page in progress, which is what a later retry goes
        // back to.
        client(a).onPageStarted(web, PROFILE, null);
        // An error on a subresource (mainFrame false) is ignored: the last load stays BASE.
        client(a).onReceivedError(web, request(PROFILE + "&img=1", false), null);
        assertEquals(BASE, loaded(a));
        client(a).onReceivedError(web, request(PROFILE, true), null);
        assertEquals(OFFLINE, loaded(a));
        // Starting the offline page must not replace the remembered web page, or the retry below
        // would reload the asset instead of PROFILE.
        client(a).onPageStarted(web, OFFLINE, null);
        // Pull-to-refresh on the offline page is a retry.
        pullToRefresh(a);
        assertEquals(PROFILE, loaded(a));
    }

    @Test
    public void pullToRefreshReloadsOnlyAtTheTop() {
        MainActivity a = launch();
        pullToRefresh(a);
        // On a normal page a pull reloads in place, counted as reload() rather than a loadUrl.
        assertEquals(1, shadowOf(web(a)).getReloadInvocations());
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe);
        assertFalse(swipe.canChildScrollUp());
        // At scrollY 0 the pull is allowed; at 200 the gesture must scroll the page instead, so
        // canChildScrollUp follows the WebView's scroll.
        web(a).scrollTo(0, 200);
        assertTrue(swipe.canChildScrollUp());
    }

    @Test
    public void linksStayOrGoOut() {
        MainActivity a = launch();
        WebView web = web(a);
        WebViewClient c = client(a);
        // A same-site main-frame link returns false, so the WebView loads it itself and no
        // activity starts.
        assertFalse(c.shouldOverrideUrlLoading(web, request(BASE + "index.php?p=search", true)));
        assertNull(shadowOf(a).getNextStartedActivity());
        // A frame from the site loads; one from another host is stopped and opens nothing.
        assertFalse(c.shouldOverrideUrlLoading(web, request(BASE + "index.php?p=chat", false)));
        assertTrue(c.shouldOverrideUrlLoading(web, request("https://wa.me/91", false)));
        assertNull(shadowOf(a).getNextStartedActivity());

        // Even on the site, app.apk leaves the WebView: it is handed out as ACTION_VIEW with the
        // same URL.
        assertTrue(c.shouldOverrideUrlLoading(web, request(BASE + "app.apk", true)));
        Intent apk = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, apk.getAction());
        assertEquals(BASE + "app.apk", apk.getDataString());
        // A main-frame link to another host is passed out with its URL unchanged.
        assertTrue(c.shouldOverrideUrlLoading(web, request("https://wa.me/91", true)));
        assertEquals("https://wa.me/91", shadowOf(a).getNextStartedActivity().getDataString());
        // tel: links open the dialler with ACTION_DIAL, which needs no call permission.
        assertTrue(c.shouldOverrideUrlLoading(web, request("tel:+911234", true)));
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
        // The intent: URI names an explicit component, yet it is started with the component
        // cleared and CATEGORY_BROWSABLE added, so a page can only reach activities that accept
        // browsable intents.
        assertTrue(c.shouldOverrideUrlLoading(web,
                request("intent://scan/#Intent;scheme=zxing;component=evil.app/.Steal;end", true)));
        Intent in = shadowOf(a).getNextStartedActivity();
        assertNull(in.getComponent());
        assertTrue(in.hasCategory(Intent.CATEGORY_BROWSABLE));

        // No app for the intent: its fallback opens. No app for a link: a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String fallback = "https://app.example/get";
        // A browser-like activity is registered for the fallback URL only, so the zxing intent
        // still finds no app while its fallback resolves.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)), browser);
        // The fallback is read from the browser_fallback_url parameter of the intent URI, encoded
        // here as a page would send it.
        assertTrue(c.shouldOverrideUrlLoading(web, request("intent://scan/?browser_fallback_url="
                + Uri.encode(fallback) + "#Intent;scheme=zxing;end", true)));
        assertEquals(fallback, shadowOf(a).getNextStartedActivity().getDataString());
        assertNull(ShadowToast.getLatestToast());
        // Nothing is registered for this host, so the start fails and the app shows a toast
        // instead of throwing.
        assertTrue(c.shouldOverrideUrlLoading(web, request("https://t.me/x", true)));
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void backStepsThroughHistoryElseLeaves() {
        MainActivity a = launch();
        visitTwoPages(a);
        // With history, back calls goBack on the WebView and the activity stays.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());
        // With nothing left to go back to, back finishes the activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
        // Android 12+ only moves the app to the back; on return, back walks the history again.
        visitTwoPages(a);
        a.getOnBackPressedDispatcher().onBackPressed();
        // The same activity still holds its back callback, so back goes through the WebView again
        // and the count rises to 2.
        assertEquals(2, shadowOf(web(a)).getGoBackInvocations());

        online(false);
        MainActivity off = launch();
        visitTwoPages(off);
        // Offline at launch, back ignores the WebView history and finishes at once, with no goBack
        // call.
        off.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, shadowOf(web(off)).getGoBackInvocations());
        assertTrue(off.isFinishing());
    }

    /**
     * A minimal PermissionRequest that records what the activity grants or denies; getOrigin
     * returns BASE, as a request from the site would.
     */
    static class Request extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;
        Request(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse(BASE); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void cameraAndMicrophoneAreAskedForThenGrantedAsHeld() {
        MainActivity a = launch();
        // The MIDI resource has no runtime permission behind it; only CAMERA and RECORD_AUDIO are
        // expected to be asked for, in that order.
        Request call = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                PermissionRequest.RESOURCE_AUDIO_CAPTURE, "android.webkit.resource.MIDI_SYSEX");
        chrome(a).onPermissionRequest(call);
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        assertArrayEquals(asked, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // The user allows the camera only.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The result is delivered directly with the activity's own request code; only resources
        // whose permission is now held are granted, here video capture, and the MIDI entry is
        // dropped.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, call.granted);

        // Held already: granted without asking.
        Request video = new Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome(a).onPermissionRequest(video);
        // The camera is already held, so this request is granted at once with its own resources
        // and no dialog.
        assertArrayEquals(video.resources, video.granted);

        // Nothing held after asking: denied.
        Request audio = new Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome(a).onPermissionRequest(audio);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        // With the one asked permission refused, the request is denied rather than granted an
        // empty array.
        assertTrue(audio.denied);
        assertNull(audio.granted);
    }

    /**
     * Fixed parameters for a single image pick; createIntent gives the GET_CONTENT intent, and the
     * test expects the activity to show it through ACTION_CHOOSER.
     */
    static class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    @Test
    public void photoUploadHandsThePickedFileToThePage() {
        // The WebView provider's part: reading the picker's result.
        Object statics = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebViewFactoryProvider.Statics.class}, (p, m, args) ->
                        (int) args[0] == Activity.RESULT_OK ? new Uri[] {((Intent) args[1]).getData()} : null);
        // FileChooserParams.parseResult reads the picker result through WebViewFactory's provider
        // and its statics, so the provider is replaced by a proxy whose every method returns the
        // statics proxy above, which gives the picked data URI for RESULT_OK and null otherwise.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WebViewFactoryProvider.class}, (p, m, args) -> statics));
        MainActivity a = launch();
        // One slot per callback, so each chooser's answer is checked on its own.
        Uri[][] got = new Uri[3][];
        ValueCallback<Uri[]> first = v -> got[0] = v, second = v -> got[1] = v, third = v -> got[2] = v;
        // true tells the WebView that the activity keeps the callback and will answer it.
        assertTrue(chrome(a).onShowFileChooser(web(a), first, new Params()));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri photo = Uri.parse("content://media/photo/1");
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, got[0]);

        // A second chooser first answers the open one with null; a cancel gives null.
        got[1] = new Uri[0];
        chrome(a).onShowFileChooser(web(a), second, new Params());
        // Opening the third chooser while the second is still pending answers the second with
        // null.
        chrome(a).onShowFileChooser(web(a), third, new Params());
        assertNull(got[1]);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[2]);

        // With activity checks on, nothing resolves the chooser, so onShowFileChooser returns
        // false, leaving the callback to the WebView, and shows a toast.
        shadowOf(a.getApplication()).checkActivities(true);
        assertFalse(chrome(a).onShowFileChooser(web(a), first, new Params()));
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void sessionKeepsCookiesAndHistory() {
        int[] flushed = {0};
        // The cookie manager the shadow hands out is swapped for one that counts flush() calls, so
        // the pause can be checked to write cookies out.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager",
                new RoboCookieManager() { @Override public void flush() { flushed[0]++; } });
        ActivityController<MainActivity> c = controller(null).setup();
        c.pause();
        // Exactly one flush per pause.
        assertEquals(1, flushed[0]);
        visitTwoPages(c.get());
        c.resume();
        c.recreate();
        // After recreate() the new WebView must report PROFILE with back history, so the saved
        // state has to be restored rather than BASE loaded fresh.
        assertEquals(PROFILE, web(c.get()).getUrl());
        assertTrue(web(c.get()).canGoBack());
    }
}
