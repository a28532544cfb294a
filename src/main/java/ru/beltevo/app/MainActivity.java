/*
 * Hosts the server's web app in a full-screen WebView and bridges it to native features. The
 * server address comes from preferences, falling back to the build default. Client keeps same-host
 * links inside the app, hands other links to external apps, and replaces failed main-frame loads
 * with a local page for editing the address. Bridge, exposed to pages as NCNative, saves a new
 * address and reloads, and starts the system speech recognizer. Recognized text comes back through
 * onActivityResult and is passed to the page's window.__voice callback.
 */
package ru.beltevo.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity {
    /**
     * The only WebView; Client, Bridge and the lifecycle methods all read it, so it must exist
     * before any of them run.
     */
    private WebView view;
    /**
     * Preferences file that holds the "server" key, written by Bridge.setServer and read by
     * server().
     */
    private static final String PREFS = "nc";

    /** Адрес сервера: сохранённый в настройках, иначе подставленный при сборке. */
    private String server() {
        // With no saved "server" key this yields null, so the build-time address is used.
        String s = getSharedPreferences(PREFS, MODE_PRIVATE).getString("server", null);
        return s != null ? s : BuildConfig.SERVER;
    }

    private String start() {
        return server() + "/";
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Remote debugging of page contents is enabled only when the build's DEBUG flag is true.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);

        view = new WebView(this);
        view.setBackgroundColor(getColor(R.color.bar));

        WebSettings s = view.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);          // localStorage страниц
        // Keeps the stock user agent and appends the app version, so the server can tell requests
        // come from this shell.
        s.setUserAgentString(s.getUserAgentString() + " BelteVo/" + BuildConfig.VERSION_NAME);

        CookieManager.getInstance().setAcceptCookie(true);

        view.setWebChromeClient(new WebChromeClient());
        view.setWebViewClient(new Client());
        // Pages, including the offline page's buttons, call these methods as NCNative.setServer
        // and so on.
        view.addJavascriptInterface(new Bridge(), "NCNative");
        // Скачивание/открытие файлов — в любом внешнем приложении.
        view.setDownloadListener((url, ua, cd, mime, len) -> {
            // Any download URL is handed to whatever app handles it; if none does, the download is
            // silently dropped.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (ActivityNotFoundException ignored) { }
        });

        // Корневой слой лежит под системными полосами; его padding-ом отступаем от них и
        // от выреза камеры; снизу — максимум из нижней полосы и клавиатуры.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getColor(R.color.bar));
        root.addView(view);
        // The inset listener is installed only on API 35 and later; older versions get no padding
        // from this code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            root.setOnApplyWindowInsetsListener((v, ins) -> {
                Insets bars = ins.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                Insets ime = ins.getInsets(WindowInsets.Type.ime());
                // The bottom padding covers whichever is taller: with a 48px navigation bar and a
                // 300px keyboard it is 300.
                v.setPadding(bars.left, bars.top, bars.right,
                        Math.max(bars.bottom, ime.bottom));
                // Returning CONSUMED stops the WebView from receiving the same insets a second
                // time.
                return WindowInsets.CONSUMED;
            });
        }
        setContentView(root);

        // After recreation the page history is restored instead of reloading the start page.
        if (saved != null) view.restoreState(saved);
        else view.loadUrl(start());
    }

    // ── Голос: штатный диалог распознавания ────────
    private static final int VOICE = 9;

    @Override
    protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        // Only results for the VOICE request are handled; others are ignored.
        if (req == VOICE) voiceResult(code, data);
    }

    private Intent speechIntent() {
        return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    }

    private void voiceResult(int code, Intent data) {
        // A cancelled recognizer or missing data leaves r null, so the page receives null.
        ArrayList<String> r = code == RESULT_OK && data != null
                ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
        // An empty error string marks "no result". A non-empty message is sent only when no
        // recognizer exists.
        replyVoice(r != null && !r.isEmpty() ? r.get(0) : null, "");
    }

    private void replyVoice(String text, String error) {
        // JSONObject.quote turns both values into JavaScript string literals. If the page has not
        // defined window.__voice, the call does nothing.
        view.evaluateJavascript("window.__voice && window.__voice("
                + (text == null ? "null" : JSONObject.quote(text)) + ","
                + JSONObject.quote(error) + ")", null);
    }

    /** Ссылки на хост сервера остаются в приложении, остальные открываются снаружи. */
    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
            Uri u = req.getUrl();
            // Only hosts are compared, so scheme and port may differ. A URL without a host always
            // goes to an external app.
            if (u.getHost() != null && u.getHost().equals(Uri.parse(server()).getHost()))
                return false;   // свой адрес — в приложении
            try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
            catch (ActivityNotFoundException ignored) { }
            // Returning true stops the WebView from loading the URL itself.
            return true;
        }

        @Override
        public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
            // Only failures of the page itself bring up the offline page; failed images or scripts
            // are ignored.
            if (req.isForMainFrame()) offline(v);
        }

        @Override
        public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse resp) {
            if (req.isForMainFrame() && resp.getStatusCode() >= 400) offline(v);
        }

        private void offline(WebView v) {
            String html =
                "<html><head><meta name=viewport content='width=device-width,initial-scale=1'></head>" +
                "<body style='font-family:sans-serif;background:#f5f3ff;color:#1f1b3a;padding:40px 20px;text-align:center'>" +
                "<div style='font-size:56px'>🤖</div>" +
                "<h2>Нет связи с сервером</h2>" +
                "<p style='color:#6b6788'>Проверьте интернет. Если сервер запущен на компьютере, " +
                "телефон должен быть в той же Wi-Fi сети.</p>" +
                "<p style='text-align:left;font-weight:bold;font-size:13px;color:#6b6788;margin:24px 0 6px'>Адрес сервера</p>" +
                "<input id=s value='" + TextUtils.htmlEncode(server()) + "' style='width:100%;box-sizing:border-box;font-size:16px;padding:12px;" +
                "border:2px solid #e4e0f5;border-radius:12px'>" +
                "<button onclick=\"NCNative.setServer(document.getElementById('s').value)\" " +
                "style='margin-top:14px;width:100%;background:#5b4bdb;color:#fff;border:0;border-radius:999px;" +
                "padding:14px;font-size:16px;font-weight:bold'>Подключиться</button>" +
                "<button onclick=\"NCNative.setServer('')\" style='margin-top:10px;width:100%;background:none;" +
                "color:#5b4bdb;border:2px solid #5b4bdb;border-radius:999px;padding:12px;font-size:15px'>Адрес по умолчанию</button>" +
                "</body></html>";
            // The history entry is recorded as OFFLINE, which lets onBackPressed recognize this
            // page.
            v.loadDataWithBaseURL(null, html, "text/html", "UTF-8", OFFLINE);
        }

        @Override
        public void onPageFinished(WebView v, String url) {
            // Writes cookies to storage after each page load, as onPause also does.
            CookieManager.getInstance().flush();   // сессия переживёт перезапуск приложения
        }
    }

    /** Мост к оболочке: адрес сервера и голосовой ввод. */
    private class Bridge {
        @JavascriptInterface
        public void setServer(String s) {
            String val = s == null ? "" : s.trim().replaceAll("/+$", "");
            SharedPreferences.Editor ed = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
            // An empty value removes the key, reverting to the default. A value that fails the
            // http(s) pattern returns early, with nothing saved and no reload.
            if (val.isEmpty()) ed.remove("server");
            else if (val.matches("^https?://[^\\s/]+(:\\d+)?(/[^\\s]*)?$")) ed.putString("server", val);
            else return;
            ed.apply();
            // JavascriptInterface methods run off the UI thread, so the reload is posted to it.
            runOnUiThread(() -> view.loadUrl(start()));
        }

        @JavascriptInterface
        public boolean voiceAvailable() {
            // Reports whether any installed activity can handle the speech intent.
            return speechIntent().resolveActivity(getPackageManager()) != null;
        }

        @JavascriptInterface
        public void voiceListen(String prompt) {
            runOnUiThread(() -> {
                Intent it = speechIntent();
                if (prompt != null && !prompt.isEmpty())
                    it.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
                // The result comes back through onActivityResult under the VOICE request code.
                try { startActivityForResult(it, VOICE); }
                catch (ActivityNotFoundException e) {
                    replyVoice(null, "На телефоне нет распознавания речи");
                }
            });
        }
    }

    /**
     * Stands in for the offline page in history; onBackPressed compares against it.
     */
    private static final String OFFLINE = "about:blank";

    @Override
    public void onBackPressed() {
        // назад по истории страниц, а не сразу выход; со страницы «нет связи» — мимо сбойного адреса
        int back = OFFLINE.equals(view.getUrl()) ? 2 : 1;
        // On the offline page at history index 3, back is 2, so it jumps to index 1, skipping the
        // failed address. Below index 2 the activity's default back handling runs.
        if (view.copyBackForwardList().getCurrentIndex() >= back) view.goBackOrForward(-back);
        else super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Paired with restoreState in onCreate so history survives recreation.
        view.saveState(out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieManager.getInstance().flush();
    }
}
