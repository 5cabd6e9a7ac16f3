/*
 * Hosts a full-screen WebView that opens a bundled shell page from the app assets and sends
 * failures of the main http/https page to a bundled error page. The WebViewClient callbacks share
 * two fields: netRetries lets transient network failures reload the shell page up to NET_RETRIES
 * times, and errorShown makes the error page load once until an https page finishes loading, which
 * resets both fields. The lifecycle methods flush cookies, hide the system bars again when focus
 * returns, and let the loaded page decide what the back button does.
 */
package br.mu2d.local;

import android.app.Activity;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MainActivity extends Activity {

    /**
     * Created in onCreate and used by every other method, so those methods rely on onCreate having
     * run first.
     */
    private WebView web;
    // evita mostrar a tela de erro mais de uma vez
    private boolean errorShown = false;
    // re-tentativas silenciosas para erros de REDE transitorios
    // (dns/conexao/timeout/io). so desistimos apos NET_RETRIES
    // falhas seguidas.
    private int netRetries = 0;
    /**
     * With the value 2, the first and second transient failures in a row each trigger a reload,
     * and the third shows the error page reporting 3 attempts.
     */
    private static final int NET_RETRIES = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);          // localStorage
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(false);
        s.setSupportZoom(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setCacheMode(WebSettings.LOAD_DEFAULT); // cache padrao
        // Keeps the platform's default agent string and appends the app token after it.
        s.setUserAgentString(s.getUserAgentString() + " MU2DAndroid/25.3");

        // cookies
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);

        // WebViewClient callbacks run on the main thread, as does the posted Runnable, so
        // errorShown and netRetries are only touched from that thread.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // persiste cookies no disco imediatamente
                CookieManager.getInstance().flush();
                // uma pagina https carregou: zera o estado de erro
                if (url != null && url.startsWith("https://")) {
                    errorShown = false;
                    netRetries = 0;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                if (req.isForMainFrame()) {
                    // so trata a pagina principal carregada por http/https
                    if (!req.getUrl().toString().startsWith("http")) return;
                    int code = err.getErrorCode();
                    // erros tipicos de OFFLINE/rede instavel.
                    // nao confundir com erro de certificado
                    boolean transitorio = code == ERROR_HOST_LOOKUP
                            || code == ERROR_CONNECT
                            || code == ERROR_TIMEOUT
                            || code == ERROR_IO;
                    // Trace: with netRetries at 0, the first DNS failure raises it to 1 and
                    // reloads, the second raises it to 2, and the third fails the check and
                    // reports 2 + 1 = 3 attempts. A non-transient code skips retrying at once.
                    if (transitorio && netRetries < NET_RETRIES) {
                        netRetries++;
                        // recarrega a pagina-casca depois de uma pausa
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public void run() {
                                web.loadUrl("file:///android_asset/www/migrate.html");
                            }
                        }, 1500);
                        return;
                    }
                    showError("erro de rede " + code + " (" + err.getDescription()
                            + ") apos " + (netRetries + 1) + " tentativas");
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse errResp) {
                if (req.isForMainFrame()) {
                    if (!req.getUrl().toString().startsWith("http")) return;
                    int st = errResp.getStatusCode();
                    // Only 4xx and 5xx statuses for the main frame show the error page. Lower
                    // statuses pass through untouched.
                    if (st >= 400) {
                        showError("HTTP " + st + " ao abrir o servidor oficial");
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError err) {
                // certificado invalido: cancela a carga
                handler.cancel();
                // The load has already been cancelled, so the error page replaces the blocked
                // page.
                showError("certificado HTTPS recusado (" + err.getPrimaryError() + ")");
            }
        });
        web.setWebChromeClient(new WebChromeClient());
        web.setBackgroundColor(0xFF0B0A12);
        setContentView(web);
        hideSystemUi();

        // abre a pagina casca
        if (savedInstanceState == null || web.restoreState(savedInstanceState) == null)
            web.loadUrl("file:///android_asset/www/migrate.html");
    }

    /**
     * Mostra a tela de erro do launcher existente, sob demanda.
     * Reaproveita o arquivo launcher.html que ja existe no assets,
     * passando o detalhe do erro como query string.
     */
    private void showError(final String detalhe) {
        // Later errors are dropped until onPageFinished sees an https page, which keeps a chain of
        // failures from reloading the error page repeatedly.
        if (errorShown) return;
        errorShown = true;
        String enc;
        try {
            // UTF-8 is always supported on the Java platform, so the Uri.encode branch is only a
            // fallback. URLEncoder turns spaces into '+'.
            enc = URLEncoder.encode(detalhe, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            enc = Uri.encode(detalhe);
        }
        web.loadUrl("file:///android_asset/www/launcher.html?erro=1&detalhe=" + enc);
    }

    private void hideSystemUi() {
        // Sticky immersive mode lets swiped-in bars hide again by themselves. onWindowFocusChanged
        // reapplies these flags when focus returns.
        web.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemUi();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the WebView's back/forward history into the bundle alongside the activity state.
        if (web != null) web.saveState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes in-memory cookies to disk before the app goes to the background, where it may be
        // killed.
        CookieManager.getInstance().flush();
        // dispara o evento beforeunload na pagina atual
        if (web != null) web.evaluateJavascript("window.dispatchEvent(new Event('beforeunload'));", null);
    }

    /**
     * evaluateJavascript hands the callback the script's result as a JSON-encoded string, e.g.
     * "\"jogo\"" with the quotes included, which is why the callback checks with contains.
     */
    @Override
    public void onBackPressed() {
        // com o jogo aberto, fecha as janelas em vez de fechar o app.
        web.evaluateJavascript(
                "(function(){var g=document.getElementById('gameScreen');"
                + "if(g&&!g.classList.contains('hidden')&&window.closeWindows){closeWindows();return 'jogo';}"
                + "return 'login';})()",
                value -> {
                    // A null result or anything other than "jogo" falls through to finish(), so
                    // the app closes whenever the game screen is absent, hidden, or closeWindows
                    // is undefined.
                    if (value != null && value.contains("jogo")) return; // ficou no jogo
                    finish();                                            // na tela de login: sai
                });
    }
}
