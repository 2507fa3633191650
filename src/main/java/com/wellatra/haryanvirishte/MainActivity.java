package com.wellatra.haryanvirishte;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ═══════════════════════════════════════════════════════════
 *  Haryanvi Rishte — Android App
 *  Native top-bar-free shell around the rishte site
 * ═══════════════════════════════════════════════════════════
 *
 * Features:
 *  • Fullscreen WebView with cookie / localStorage persistence
 *  • Pull-to-refresh (SwipeRefreshLayout)
 *  • Top progress bar + animated splash
 *  • Offline screen with retry
 *  • Camera + microphone + file-chooser support (WebRTC video calls,
 *    photo uploads)
 *  • External links (wa.me, intents, etc.) open in their own app/tab
 *  • Hardware / gesture back navigates inside WebView history
 */
public class MainActivity extends AppCompatActivity {

    /** The site we wrap. Only links on this host stay inside the WebView. */
    public static final String BASE_URL = "https://app.example/rishte/";

    private WebView web;
    private SwipeRefreshLayout swipe;
    private ProgressBar progress;
    private View splash;

    private ValueCallback<Uri[]> fileCallback;
    private String lastUrl = BASE_URL;
    private boolean offlineShown = false;
    private PermissionRequest pendingPermission;

    // While the app is visible, also poll every minute for a
    // snappier feel. Background polling is handled by Push.schedule().
    private final Handler fg = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs foreground polls one at a time and keeps network work off the main
     * thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Runnable fgPoll = new Runnable() {
        public void run() {
            // Polls only once the page has handed over a push token. The loop re-posts itself
            // every 60 s whether or not it polled, until onPause removes it.
            if (!Push.token(MainActivity.this).isEmpty())
                io.execute(() -> Push.pollOnce(getApplicationContext()));
            fg.postDelayed(this, 60_000);
        }
    };

    private final ActivityResultLauncher<String> notifPerm =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), g -> { });

    private final ActivityResultLauncher<Intent> filePicker =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), res -> {
                // A null callback means this chooser was already answered, so the result is
                // dropped.
                if (fileCallback == null) return;
                // parseResult gives null on cancel. The WebView takes null as "no file" and resets
                // the input.
                Uri[] out = WebChromeClient.FileChooserParams.parseResult(res.getResultCode(), res.getData());
                fileCallback.onReceiveValue(out);
                // Cleared so the next onShowFileChooser does not answer this callback a second
                // time.
                fileCallback = null;
            });

    /**
     * The result map is ignored. grantPending re-checks the actual permission state, so a partial
     * grant still passes on what was allowed.
     */
    private final ActivityResultLauncher<String[]> permLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    r -> grantPending());

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_main);

        web = findViewById(R.id.web);
        swipe = findViewById(R.id.swipe);
        progress = findViewById(R.id.progress);
        splash = findViewById(R.id.splash);

        // Splash animations
        findViewById(R.id.spin).startAnimation(AnimationUtils.loadAnimation(this, R.anim.spin));
        findViewById(R.id.heart).startAnimation(AnimationUtils.loadAnimation(this, R.anim.beat));

        // ── WebView settings ───────────────────────────────────
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);               // localStorage
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false); // WebRTC can autoplay
        s.setAllowFileAccess(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setUserAgentString(s.getUserAgentString() + " HaryanviRishteApp/2.2");
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);
        // Native bridge: lets the page hand over this phone's push token
        // and read the saved user id.
        web.addJavascriptInterface(new Bridge(), "Android");

        // ── WebViewClient: navigation handling + errors ────────
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // Only top-level loads can be handed off. A sub-frame loads only from the site's
                // own host, so no frame from another host can reach the bridge.
                if (!req.isForMainFrame())
                    return !Uri.parse(BASE_URL).getHost().equalsIgnoreCase(req.getUrl().getHost());
                return handleUrl(req.getUrl());
            }
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
                // Only http(s) URLs are recorded, so the file: offline page never becomes the
                // retry target.
                if (url != null && url.startsWith("http")) lastUrl = url;
                progress.setVisibility(View.VISIBLE);
            }
            @Override public void onPageFinished(WebView v, String url) {
                progress.setVisibility(View.GONE);
                swipe.setRefreshing(false);
                hideSplash();
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest req, android.webkit.WebResourceError err) {
                // Failed sub-resources such as images or scripts do not switch to the offline
                // page.
                if (req.isForMainFrame()) showOffline();
            }
        });

        // ── WebChromeClient: progress, permissions, file picker ─
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int p) {
                progress.setProgress(p);
                // The splash can fade at 80 % progress rather than waiting for onPageFinished.
                if (p >= 80) hideSplash();
            }
            // Camera / microphone (WebRTC video calls)
            @Override public void onPermissionRequest(PermissionRequest req) {
                // Only one request is held at a time. A new request replaces the reference to an
                // earlier one that has not been answered yet.
                runOnUiThread(() -> {
                    pendingPermission = req;
                    List<String> need = new ArrayList<>();
                    for (String r : req.getResources()) {
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) && !has(Manifest.permission.CAMERA))
                            need.add(Manifest.permission.CAMERA);
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r) && !has(Manifest.permission.RECORD_AUDIO))
                            need.add(Manifest.permission.RECORD_AUDIO);
                    }
                    if (need.isEmpty()) grantPending();
                    else permLauncher.launch(need.toArray(new String[0]));
                });
            }
            // <input type="file"> — photo uploads
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                                       FileChooserParams params) {
                // Every callback must be answered. The previous one gets null before being
                // replaced, otherwise its input would stay waiting.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                try {
                    Intent i = params.createIntent();
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    filePicker.launch(Intent.createChooser(i, "फोटो चुनो"));
                    return true;
                } catch (ActivityNotFoundException e) {
                    // With false returned the WebView treats the chooser as not shown, so the
                    // callback must not be answered later.
                    fileCallback = null;
                    Toast.makeText(MainActivity.this, "फोटो चुनण की ऐप कोन्या मिली", Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        });

        // ── Swipe-to-refresh (only when WebView is at the top) ─
        swipe.setColorSchemeColors(0xFF7A1F2B, 0xFFE8A317);
        swipe.setOnRefreshListener(() -> {
            if (offlineShown) retryLoad(); else web.reload();
        });
        // While the page is scrolled down this returns true, so a downward swipe scrolls the page
        // instead of refreshing.
        swipe.setOnChildScrollUpCallback((parent, child) -> web.getScrollY() > 0);

        // ── Back button → web history ──────────────────────────
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // On the offline page, back leaves instead of stepping through history. Disabling
                // this callback and re-dispatching lets the default back handling run; it is
                // enabled again for when the app, only moved to the back, returns.
                if (web.canGoBack() && !offlineShown) web.goBack();
                else { setEnabled(false); getOnBackPressedDispatcher().onBackPressed(); setEnabled(true); }
            }
        });

        // ── Notification channel ───────────────────────────────
        Push.channel(this);
        // ── Background notification polling
        Push.schedule(this);
        // ── Open instantly if the app was launched from a push tap
        String cold = getIntent() != null ? getIntent().getStringExtra(Push.EXTRA_OPEN) : null;
        // A push link on cold start wins over restored state. When offline it falls through to
        // restore, base load or the offline page.
        if (cold != null && online()) openFromNotification(cold);
        // ── Load (or restore) ──────────────────────────────────
        else if (saved != null) web.restoreState(saved);
        else if (online()) web.loadUrl(BASE_URL);
        else showOffline();

        // Safety: hide splash after 8 s no matter what
        new Handler(Looper.getMainLooper()).postDelayed(this::hideSplash, 8000);
    }

    /**
     * Open a notification's deep link in the WebView. Links outside
     * BASE_URL fall back to BASE_URL. The phone identifies itself via
     * an X-HR-Device header carrying its push token.
     */
    private void openFromNotification(String target) {
        // Any link not starting with BASE_URL is replaced, so the device-token header is only sent
        // with loads under BASE_URL.
        if (target == null || !target.startsWith(BASE_URL)) target = BASE_URL;
        Map<String, String> h = new HashMap<>();
        String t = Push.token(this);
        if (!t.isEmpty()) h.put("X-HR-Device", t);
        // Resets offline mode so back and pull-to-refresh act on the new page.
        offlineShown = false;
        web.loadUrl(target, h);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent() calls see the newest launch intent rather than the one from onCreate.
        setIntent(intent);
        String url = intent.getStringExtra(Push.EXTRA_OPEN);
        if (url != null) openFromNotification(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removes any queued run first, so repeated resumes never stack two poll loops. The first
        // poll comes 3 s after resume.
        fg.removeCallbacks(fgPoll);
        fg.postDelayed(fgPoll, 3000);
    }

    // Notification permission is not asked on launch, only after the
    // page hands over a device token.
    private void askNotifPermission() {
        // The notification permission is only a runtime permission from API 33. Below that nothing
        // is asked.
        if (Build.VERSION.SDK_INT >= 33 &&
                !has(Manifest.permission.POST_NOTIFICATIONS))
            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    // ── Helpers ──────────────────────────────────────────────
    private boolean has(String perm) {
        return ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED;
    }

    private void grantPending() {
        // Null when the request was already granted or denied.
        if (pendingPermission == null) return;
        String[] res = pendingPermission.getResources();
        List<String> ok = new ArrayList<>();
        // A resource is granted only when its OS permission is held. Other resource types are
        // never granted, and if none qualify the request is denied.
        for (String r : res) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r) && has(Manifest.permission.CAMERA)) ok.add(r);
            else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r) && has(Manifest.permission.RECORD_AUDIO)) ok.add(r);
        }
        if (ok.isEmpty()) pendingPermission.deny();
        else pendingPermission.grant(ok.toArray(new String[0]));
        // Cleared so a later permission result cannot answer the same request twice.
        pendingPermission = null;
    }

    /** Returns true if we consumed the URL (handed it to an external app). */
    private boolean handleUrl(Uri uri) {
        // Missing scheme or host become "" so the comparisons below need no null checks.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
        String baseHost = Uri.parse(BASE_URL).getHost();

        boolean isHttp = scheme.equals("http") || scheme.equals("https");
        // The host must match exactly, ignoring case. Subdomains and other ports' hosts count as
        // outside the site.
        boolean inSite = isHttp && baseHost != null && host.equals(baseHost.toLowerCase());

        if (inSite) {
            // APK in our own site → always hand off to the system
            String path = uri.getPath() == null ? "" : uri.getPath();
            if (path.endsWith(".apk")) { openExternal(uri); return true; }
            return false; // keep navigating inside WebView
        }

        // intent:// scheme (Android intents)
        if (scheme.equals("intent")) {
            try {
                // The component and selector are cleared so the parsed intent cannot name its own
                // target. Android resolves it by action, data and categories.
                Intent i = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                // Only let web links reach browsable activities
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setComponent(null);
                i.setSelector(null);
                startActivity(i);
                return true;
            } catch (Exception e) {
                // Returns true even on failure, so the WebView itself never tries to load the
                // intent: URL.
                String fallback = uri.getQueryParameter("browser_fallback_url");
                if (fallback != null) openExternal(Uri.parse(fallback));
                return true;
            }
        }
        // tel:
        if (scheme.equals("tel")) {
            // ACTION_DIAL only fills in the dialer and needs no call permission.
            safeStart(new Intent(Intent.ACTION_DIAL, uri));
            return true;
        }
        // Everything else (wa.me, t.me, mailto, etc.) → external app/browser
        openExternal(uri);
        // Every non-site link is consumed and never loads in the WebView.
        return true;
    }

    private void openExternal(Uri uri) {
        safeStart(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void safeStart(Intent i) {
        try { startActivity(i); }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, "इसकी ऐप फोन म्ह कोन्या", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean online() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // With no connectivity service the app assumes it is online and lets the load attempt
        // decide.
        if (cm == null) return true;
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    private void showOffline() {
        offlineShown = true;
        // The asset page loads with no network. Since onPageStarted skips file: URLs, lastUrl
        // still points at the page that failed.
        web.loadUrl("file:///android_asset/offline.html");
        swipe.setRefreshing(false);
        hideSplash();
    }

    private void retryLoad() {
        if (!online()) { swipe.setRefreshing(false);
            Toast.makeText(this, "अभी भी नेट कोन्या", Toast.LENGTH_SHORT).show(); return; }
        offlineShown = false;
        web.loadUrl(lastUrl == null ? BASE_URL : lastUrl);
    }

    /**
     * JavaScript interface exposed to the page as "Android": retry after
     * going offline, read the saved user id, hand over the push token
     * and unregister on logout.
     */
    private class Bridge {
        @JavascriptInterface
        public String getDeviceUser() {
            // User id saved alongside the push token
            return Push.prefs(MainActivity.this).getString(Push.K_UID, "");
        }
        @JavascriptInterface
        public void setDeviceToken(String hex, String userId) {
            // Only exactly 64 lowercase hex characters are accepted. Anything else is ignored
            // silently.
            if (hex == null || !hex.matches("[a-f0-9]{64}")) return;
            Push.save(getApplicationContext(), hex, userId == null ? "" : userId);
            // Bridge calls arrive off the main thread, so the permission launcher is started on
            // the UI thread.
            runOnUiThread(() -> askNotifPermission());
        }
        @JavascriptInterface
        public void logout() {
            Push.unregister(getApplicationContext());
        }
        // Called from the offline page's retry button
        @JavascriptInterface
        public void retry() { runOnUiThread(MainActivity.this::retryLoad); }
    }

    private void hideSplash() {
        // Several triggers call this: 80 % progress, page finished, offline and the 8 s timer.
        // Once the splash is hidden, later calls do nothing.
        if (splash.getVisibility() != View.VISIBLE) return;
        splash.animate().alpha(0f).setDuration(350).withEndAction(() -> {
            splash.setVisibility(View.GONE);
            findViewById(R.id.spin).clearAnimation();
            findViewById(R.id.heart).clearAnimation();
        }).start();
    }

    // ── Lifecycle ──────────────────────────────────────────────
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Paired with restoreState in onCreate so history survives recreation.
        web.saveState(out);
    }
    @Override protected void onPause() {
        super.onPause();
        fg.removeCallbacks(fgPoll);
        // Writes cookies to disk so the login survives if the process is killed in the background.
        CookieManager.getInstance().flush();
    }
    @Override protected void onDestroy() {
        super.onDestroy();
        io.shutdown();
    }
}
