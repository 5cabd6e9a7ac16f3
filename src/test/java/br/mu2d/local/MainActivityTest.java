/*
 * Launches MainActivity under Robolectric and checks its WebView setup, restoring state, back
 * handling, the pause event and hiding the system bars again. launch() and webOf() are
 * package-visible helpers that ErrorPagesTest also uses, and SHELL is the page a fresh launch
 * loads.
 */
package br.mu2d.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String SHELL = "file:///android_asset/www/migrate.html";
    /**
     * Compared by equality, so any missing or extra system UI flag fails the test.
     */
    static final int IMMERSIVE = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    /** Starts the activity that the manifest names for the launcher intent, as Android does. */
    static ActivityController<MainActivity> launch(Bundle saved) {
        // Resolving through the package manager checks that the manifest declares MainActivity for
        // the launcher intent, not only that the class can be built.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("br.mu2d.local");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        // setup() runs the activity up to resumed; with a bundle, that bundle is passed in as the
        // saved state.
        return saved == null ? controller.setup() : controller.setup(saved);
    }

    static WebView webOf(Activity activity) {
        // Relies on the WebView being the first child of the content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launcherStartsTheShellPageFullScreen() {
        MainActivity activity = launch(null).get();
        WebView web = webOf(activity);
        assertEquals(SHELL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" MU2DAndroid/25.3"));
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(IMMERSIVE, web.getSystemUiVisibility());
        assertEquals(activity.getResources().getIdentifier("AppTheme", "style", "br.mu2d.local"),
                (int) shadowOf(activity).callGetThemeResId());
    }

    @Test
    public void recreationRestoresThePageReached() {
        ActivityController<MainActivity> first = launch(null);
        // Adds a history entry without a real load, so the saved state holds this URL.
        shadowOf(webOf(first.get())).pushEntryToHistory("https://localhost/jogo");
        Bundle saved = new Bundle();
        first.saveInstanceState(saved);
        // The recreated activity loads the saved page instead of the shell.
        assertEquals("https://localhost/jogo", shadowOf(webOf(launch(saved).get())).getLastLoadedUrl());
    }

    @Test
    public void backClosesTheGameWindowsOrLeavesFromLogin() {
        MainActivity inGame = launch(null).get();
        // Back does not finish at once: the activity evaluates JavaScript and decides from the
        // page's answer, which arrives JSON-encoded.
        inGame.onBackPressed();
        shadowOf(webOf(inGame)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"jogo\"");
        assertFalse(inGame.isFinishing());

        // Both "login" and a null answer make the activity finish, while "jogo" above keeps it
        // open.
        for (String answer : new String[] {"\"login\"", null}) {
            MainActivity atLogin = launch(null).get();
            atLogin.onBackPressed();
            shadowOf(webOf(atLogin)).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
            assertTrue(atLogin.isFinishing());
        }
    }

    @Test
    public void pauseDispatchesBeforeUnload() {
        ActivityController<MainActivity> controller = launch(null);
        controller.pause();
        assertEquals("window.dispatchEvent(new Event('beforeunload'));",
                shadowOf(webOf(controller.get())).getLastEvaluatedJavascript());
    }

    @Test
    public void regainedFocusHidesTheSystemBarsAgain() {
        MainActivity activity = launch(null).get();
        WebView web = webOf(activity);
        // Simulates the system bars having been shown while the window lost focus.
        web.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, web.getSystemUiVisibility());
    }
}
