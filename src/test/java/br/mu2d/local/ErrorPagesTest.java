/*
 * Drives the WebViewClient that the launched MainActivity installs, feeding it fake network, HTTP
 * and certificate errors and checking which URL the WebView loads next. Each test starts from a
 * WebView already sent on to the server, as if past the shell page. Helpers build main-frame or
 * subframe requests and report failures through the client, and shown() reads the last loaded URL
 * from the Robolectric shadow. Retries are scheduled on the main looper, so tests advance its
 * clock to see the shell page return.
 */
package br.mu2d.local;

import static br.mu2d.local.MainActivityTest.SHELL;
import static br.mu2d.local.MainActivityTest.launch;
import static br.mu2d.local.MainActivityTest.webOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorPagesTest {

    private static final String SERVER = "https://localhost/";
    /**
     * The failure detail is appended URL-encoded, with spaces as '+' and parentheses as %28 and
     * %29, as the expected strings show.
     */
    private static final String ERROR_PAGE = "file:///android_asset/www/launcher.html?erro=1&detalhe=";

    private WebView web;
    private WebViewClient client;

    @Before
    public void start() {
        web = webOf(launch(null).get());
        client = shadowOf(web).getWebViewClient();
        // Makes SERVER the last loaded URL, so an assertion that shown() still equals SERVER means
        // the client loaded nothing new.
        web.loadUrl(SERVER); // the shell page has sent the WebView on to the server
    }

    /**
     * The mainFrame flag lets tests report a subframe failure, which must not trigger a retry.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private void fail(WebResourceRequest req, int code) {
        client.onReceivedError(web, req, new WebResourceError() {
            public int getErrorCode() { return code; }
            // This description reappears in the error page detail as "(x)".
            public CharSequence getDescription() { return "x"; }
        });
    }

    private void fail(int code) {
        fail(request(SERVER, true), code);
    }

    private void httpStatus(int status) {
        client.onReceivedHttpError(web, request(SERVER, true),
                new WebResourceResponse("text/html", "utf-8", status, "status", Map.of(), null));
    }

    private String shown() {
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Proves the retry waits exactly 1500 ms: at 1499 ms nothing has been reloaded, and one
     * millisecond later the shell page is loaded.
     */
    private void assertReloadsShellAfterPause() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertEquals(SERVER, shown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(SHELL, shown());
        // Mimics the shell page redirecting, so the next failure again comes from the server URL.
        web.loadUrl(SERVER); // the shell page sends it on again
    }

    @Test
    public void transientNetworkFailuresRetryTwiceThenShowTheErrorPage() {
        // Neither a subframe failure nor a main-frame failure on the shell URL schedules a reload,
        // even after five seconds.
        fail(request(SERVER, false), WebViewClient.ERROR_HOST_LOOKUP);
        fail(request(SHELL, true), WebViewClient.ERROR_HOST_LOOKUP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(SERVER, shown());

        fail(WebViewClient.ERROR_HOST_LOOKUP);
        assertReloadsShellAfterPause();
        fail(WebViewClient.ERROR_TIMEOUT);
        assertReloadsShellAfterPause();
        // The third failure in a row gives the error page; the count spans mixed codes, and the
        // detail uses the last code, -2 for ERROR_HOST_LOOKUP.
        fail(WebViewClient.ERROR_HOST_LOOKUP);
        assertEquals(ERROR_PAGE + "erro+de+rede+-2+%28x%29+apos+3+tentativas", shown());
    }

    @Test
    public void otherNetworkFailureShowsTheErrorPageAtOnce() {
        // ERROR_BAD_URL (-12) is not retried, so the error page reports a single attempt.
        fail(WebViewClient.ERROR_BAD_URL);
        assertEquals(ERROR_PAGE + "erro+de+rede+-12+%28x%29+apos+1+tentativas", shown());
    }

    @Test
    public void httpErrorStatusShowsTheErrorPage() {
        // A 200 status is not an error, so nothing new is loaded.
        httpStatus(200);
        assertEquals(SERVER, shown());
        httpStatus(404);
        assertEquals(ERROR_PAGE + "HTTP+404+ao+abrir+o+servidor+oficial", shown());
    }

    @Test
    public void refusedCertificateCancelsAndShowsTheErrorPage() {
        // An array, so the anonymous handler can record that cancel() was called.
        boolean[] cancelled = {false};
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() { cancelled[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", "c", "d"), SERVER));
        assertTrue(cancelled[0]);
        // The %283%29 part is the SslError primary error, SSL_UNTRUSTED being 3.
        assertEquals(ERROR_PAGE + "certificado+HTTPS+recusado+%283%29", shown());
    }

    @Test
    public void errorPageLoadsOnceUntilAnHttpsPageFinishes() {
        fail(WebViewClient.ERROR_CONNECT);
        assertReloadsShellAfterPause();
        fail(WebViewClient.ERROR_CONNECT);
        assertReloadsShellAfterPause();
        fail(WebViewClient.ERROR_CONNECT);
        String first = shown();
        assertTrue(first.startsWith(ERROR_PAGE));

        // Finishing the file error page does not re-arm it, so the HTTP 500 below loads nothing.
        client.onPageFinished(web, first); // the error page itself resets nothing
        web.loadUrl(SERVER);
        httpStatus(500);
        assertEquals(SERVER, shown());

        // Finishing an https page re-arms the error page and restarts the retry count, so one
        // CONNECT failure again only reloads the shell.
        client.onPageFinished(web, SERVER);
        fail(WebViewClient.ERROR_CONNECT);
        assertReloadsShellAfterPause();
        httpStatus(500);
        assertEquals(ERROR_PAGE + "HTTP+500+ao+abrir+o+servidor+oficial", shown());
    }

    @Test
    public void bothPagesArePackaged() throws IOException {
        // Both asset pages must be packaged, since the client and the activity load them by file
        // URL.
        for (String page : new String[] {"www/migrate.html", "www/launcher.html"}) {
            assertNotNull(web.getContext().getAssets().open(page));
        }
    }
}
