/*
 * Robolectric tests start the app the way a launcher does, then drive the WebView it builds as the
 * page, the network or the system would. The shadow WebView exposes the client, the download
 * listener, the "NCNative" bridge and the history, so tests call these directly and check loaded
 * URLs, started intents and evaluated JavaScript. Launches share the "nc" preferences, whose
 * "server" key picks the address loaded on start. The helpers assume the content view's first
 * child is the root layout, and that the root's first child is the WebView. CountingCookies
 * replaces CookieManager for one test so flush calls can be counted.
 */
package ru.beltevo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Saved-server address used by most tests; the activity loads it with a trailing slash, so
     * checks compare against LOCAL + "/".
     */
    private static final String LOCAL = "http://localhost:8080/app";

    /** Как лаунчер: intent запуска пакета и названная в нём активность. */
    private static ActivityController<? extends Activity> start() throws Exception {
        // Resolved from the manifest's launcher entry; with no launcher activity this is null and
        // the next line fails with a NullPointerException.
        Intent it = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ru.beltevo.app");
        // Loading the class by its manifest name checks that the entry names a real Activity;
        // asSubclass throws ClassCastException if it does not.
        Class<? extends Activity> c = Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the lifecycle through resume, so the WebView exists and its first URL is
        // loaded before tests look at it.
        return Robolectric.buildActivity(c, it).setup();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("nc", Context.MODE_PRIVATE);
    }

    /** Запуск с сохранённым адресом сервера на этой машине. */
    private static Activity startLocal(String server) throws Exception {
        // commit() writes synchronously, so the address is already stored when the new activity
        // reads it during creation.
        prefs().edit().putString("server", server).commit();
        return start().get();
    }

    private static ViewGroup root(Activity a) {
        // android.R.id.content wraps the activity's own layout; its first child is the root whose
        // background and padding the tests check.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView web(Activity a) { return (WebView) root(a).getChildAt(0); }

    private static ShadowWebView sweb(Activity a) { return shadowOf(web(a)); }

    private static WebViewClient client(Activity a) { return sweb(a).getWebViewClient(); }

    /** Вызов метода моста NCNative, как из страницы. */
    private static Object js(Activity a, String name, String... args) throws Exception {
        // The shadow keeps objects passed to addJavascriptInterface under their name, so this is
        // the same object the page would call.
        Object b = sweb(a).getJavascriptInterface("NCNative");
        // Every bridge method reached here takes only String parameters, so the signature is
        // args.length Strings; no arguments finds the zero-parameter method, as with
        // voiceAvailable.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        java.lang.reflect.Method m = b.getClass().getMethod(name, types);
        // Lets invoke succeed even when the bridge's class is not public.
        m.setAccessible(true);
        // The result comes back boxed, for example a Boolean from voiceAvailable, or null from a
        // void method.
        return m.invoke(b, (Object[]) args);
    }

    private static WebResourceRequest req(String url, boolean main) {
        // Only the URL and the main-frame flag vary between tests; every request is a GET with a
        // gesture, no redirect and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void launch() throws Exception {
        // With no saved server, the activity must load BuildConfig.SERVER + "/".
        Activity a = start().get();
        assertTrue(a instanceof MainActivity);
        assertEquals(a.getColor(R.color.bar), ((ColorDrawable) root(a).getBackground()).getColor());
        assertTrue(web(a).getSettings().getJavaScriptEnabled());
        assertTrue(web(a).getSettings().getDomStorageEnabled());
        assertTrue(web(a).getSettings().getUserAgentString().endsWith(" BelteVo/" + BuildConfig.VERSION_NAME));
        assertNotNull(sweb(a).getJavascriptInterface("NCNative"));
        assertEquals(BuildConfig.SERVER + "/", sweb(a).getLastLoadedUrl());
    }

    @Test
    public void linksOfOtherHostsGoToTheSystem() throws Exception {
        Activity a = startLocal(LOCAL);
        // A URL on the saved server's host stays in the WebView (false) and starts no activity.
        assertFalse(client(a).shouldOverrideUrlLoading(web(a), req(LOCAL + "/page", true)));
        assertNull(shadowOf(a).getNextStartedActivity());
        // Any other host is claimed (true) and handed to the system as ACTION_VIEW with the same
        // URL.
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), req("https://example.org/x", true)));
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("https://example.org/x", it.getDataString());
        // Некому открыть — ссылка просто не открывается.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, starting an unresolved intent throws; the client must still
        // return true and not let the failure escape.
        assertTrue(client(a).shouldOverrideUrlLoading(web(a), req("https://example.org/y", true)));
    }

    @Test
    public void downloadGoesToTheSystem() throws Exception {
        Activity a = startLocal(LOCAL);
        // The arguments are the URL, user agent, content disposition, MIME type and length; only
        // the URL is expected in the intent.
        sweb(a).getDownloadListener().onDownloadStart(LOCAL + "/f.pdf", "ua", "", "application/pdf", 1);
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals(LOCAL + "/f.pdf", it.getDataString());
    }

    @Test
    public void offlinePageOnMainFrameErrors() throws Exception {
        // The address holds & and ' so the offline page's single-quoted value attribute must
        // escape them as &amp; and &#39;.
        Activity a = startLocal("http://localhost/?a=1&b='2'");
        WebResourceResponse ok = new WebResourceResponse("text/html", "UTF-8", 299, "x", Map.of(), null);
        WebResourceResponse bad = new WebResourceResponse("text/html", "UTF-8", 400, "x", Map.of(), null);
        // Errors on subresources, and a main-frame response of 299 (below 400), must not replace
        // the page; a null error is accepted.
        client(a).onReceivedError(web(a), req("http://localhost/x.js", false), null);
        client(a).onReceivedHttpError(web(a), req("http://localhost/x.js", false), bad);
        client(a).onReceivedHttpError(web(a), req("http://localhost/", true), ok);
        assertNull(sweb(a).getLastLoadDataWithBaseURL());

        // A network error on the main frame loads the offline page through loadDataWithBaseURL.
        client(a).onReceivedError(web(a), req("http://localhost/", true), null);
        ShadowWebView.LoadDataWithBaseURL page = sweb(a).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("Нет связи с сервером"));
        assertTrue(page.data.contains("value='http://localhost/?a=1&amp;b=&#39;2&#39;'"));
        assertTrue(page.data.contains("Подключиться") && page.data.contains("Адрес по умолчанию"));

        // A main-frame status of 400 also shows the page, as a new load record.
        client(a).onReceivedHttpError(web(a), req("http://localhost/", true), bad);
        assertNotSame(page, sweb(a).getLastLoadDataWithBaseURL());
    }

    @Test
    public void setServerSavesLoadsAndIsUsedNextLaunch() throws Exception {
        Activity a = start().get();
        js(a, "setServer", "  " + LOCAL + "// ");
        assertEquals(LOCAL, prefs().getString("server", null));
        assertEquals(LOCAL + "/", sweb(a).getLastLoadedUrl());
        // A fresh launch reads the saved address.
        assertEquals(LOCAL + "/", sweb(start().get()).getLastLoadedUrl());

        // Marks the last load, so the rejected address below can be seen to load nothing.
        web(a).loadUrl("about:blank");
        // A non-http scheme is rejected, leaving the preference and the page unchanged.
        js(a, "setServer", "ftp://localhost");
        assertEquals(LOCAL, prefs().getString("server", null));
        assertEquals("about:blank", sweb(a).getLastLoadedUrl());

        // An empty address removes the key and falls back to the built-in server.
        js(a, "setServer", "");
        assertFalse(prefs().contains("server"));
        assertEquals(BuildConfig.SERVER + "/", sweb(a).getLastLoadedUrl());
    }

    @Test
    public void voiceInput() throws Exception {
        Activity a = start().get();
        // No recognizer is registered yet, so nothing resolves the speech intent.
        assertEquals(false, js(a, "voiceAvailable"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        js(a, "voiceListen", "");
        // The result reaches the page as JSON strings through window.__voice; the && guard skips
        // the call when the page defines no handler.
        assertEquals("window.__voice && window.__voice(null,\"На телефоне нет распознавания речи\")",
                sweb(a).getLastEvaluatedJavascript());

        // Registering an activity for ACTION_RECOGNIZE_SPEECH makes the recognizer resolvable.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = ri.activityInfo.name = "localhost.speech";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), ri);
        assertEquals(true, js(a, "voiceAvailable"));
        js(a, "voiceListen", "Скажите");
        // The recognizer is started for a result, and its extras carry Russian, free-form speech,
        // one result and the prompt given.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, r.intent.getAction());
        assertEquals("ru-RU", r.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, r.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertEquals(1, r.intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        assertEquals("Скажите", r.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));

        ArrayList<String> said = new ArrayList<>(java.util.List.of("привет"));
        // On RESULT_OK the first recognized phrase is passed with an empty error; a cancel with
        // null data passes null text.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));
        assertEquals("window.__voice && window.__voice(\"привет\",\"\")", sweb(a).getLastEvaluatedJavascript());
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        assertEquals("window.__voice && window.__voice(null,\"\")", sweb(a).getLastEvaluatedJavascript());
    }

    @Test
    public void backGoesThroughHistoryThenLeaves() throws Exception {
        Activity a = startLocal(LOCAL);
        // Two entries give the WebView one step back, so the first back press calls goBack and the
        // activity stays.
        sweb(a).pushEntryToHistory(LOCAL + "/");
        sweb(a).pushEntryToHistory(LOCAL + "/page");
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        a.dispatchKeyEvent(down); a.dispatchKeyEvent(up);
        assertEquals(1, sweb(a).getGoBackInvocations());
        assertFalse(a.isFinishing());
        // The second press must leave, finishing the activity.
        a.dispatchKeyEvent(down); a.dispatchKeyEvent(up);
        assertTrue(a.isFinishing());

        // «Нет связи»: назад мимо сбойного адреса, с первой страницы — выход.
        a = startLocal(LOCAL);
        sweb(a).pushEntryToHistory(LOCAL + "/");
        sweb(a).pushEntryToHistory(LOCAL + "/page");
        // Each round fails the current main-frame page, records the failed URL as the WebView
        // would, then presses back. Round 0 skips the failed entry and lands on LOCAL + "/"; round
        // 1 starts on the first page, so back finishes.
        for (int i = 0; i < 2; i++) {
            client(a).onReceivedError(web(a), req(web(a).getUrl(), true), null);
            sweb(a).pushEntryToHistory(web(a).getUrl());   // WebView кладёт её в историю
            a.dispatchKeyEvent(down); a.dispatchKeyEvent(up);
            if (i == 0) assertEquals(LOCAL + "/", web(a).getUrl());
            assertEquals(i == 1, a.isFinishing());
        }
    }

    @Test
    public void recreationRestoresTheWebView() throws Exception {
        prefs().edit().putString("server", LOCAL).commit();
        ActivityController<? extends Activity> c = start();
        // The history entry is the page that the recreated activity must come back to, rather than
        // the server root.
        sweb(c.get()).pushEntryToHistory(LOCAL + "/page");
        Activity before = c.get();
        c.recreate();
        assertNotSame(before, c.get());
        assertEquals(LOCAL + "/page", sweb(c.get()).getLastLoadedUrl());
    }

    /** CookieManager, что считает flush(). */
    @Implements(CookieManager.class)
    public static class CountingCookies {
        /**
         * Static, so the count carries across launches; the test reads a baseline first and checks
         * only the increase.
         */
        static int flushes;
        /**
         * A single shared instance, so every getInstance call returns the jar whose flushes are
         * counted.
         */
        static final CookieManager JAR = new RoboCookieManager() {
            @Override public void flush() { flushes++; }
        };
        @Implementation protected static CookieManager getInstance() { return JAR; }
    }

    @Test
    @Config(shadows = CountingCookies.class)
    public void sessionCookiesAcceptedAndFlushed() throws Exception {
        ActivityController<? extends Activity> c = start();
        assertTrue(CookieManager.getInstance().acceptCookie());
        int n = CountingCookies.flushes;
        // Finishing a page flushes cookies once, and pausing the activity flushes them again.
        client(c.get()).onPageFinished(web(c.get()), LOCAL + "/");
        assertEquals(n + 1, CountingCookies.flushes);
        c.pause();
        assertEquals(n + 2, CountingCookies.flushes);
    }

    @Test
    public void edgeToEdgePaddingFromBarsCutoutAndKeyboard() throws Exception {
        ViewGroup root = root(start().get());
        // The builder is reused, so only the keyboard inset changes between the two dispatches.
        WindowInsets.Builder b = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(5, 0, 0, 0));
        // Each side takes the largest inset: left max(1,5)=5, top 2, right 3, bottom max(4,9)=9
        // while the keyboard is open.
        root.dispatchApplyWindowInsets(b.setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 9)).build());
        assertArrayEquals(new int[] {5, 2, 3, 9}, pad(root));
        // With the keyboard hidden, the bottom falls back to the system bar's 4.
        root.dispatchApplyWindowInsets(b.setInsets(WindowInsets.Type.ime(), Insets.NONE).build());
        assertArrayEquals(new int[] {5, 2, 3, 4}, pad(root));
    }

    /**
     * Same order as Insets.of: left, top, right, bottom.
     */
    private static int[] pad(ViewGroup v) {
        return new int[] {v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom()};
    }
}
