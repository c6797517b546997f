/*
 * Robolectric tests of MainActivity against a local PortalStub. Before each test a fresh stub
 * serving version 1.6.0 starts on a free port, and usePortal points ConstantManager's URLs at it,
 * so the URLs are redirected before launch builds the activity. launch then waits until the
 * version check has loaded the start page. The tests cover WebView settings, cache clearing and
 * the stored version, tel: and alipays: routing, the loading gif and the exit dialog.
 */
package com.rentabex.ClientTerminalAppcan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.rentabex.ClientTerminalAppcan.util.ConstantManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private PortalStub portal;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void startPortal() throws Exception {
        // Port 0 lets the OS choose a free port; "1.6.0" is the portal version that every
        // expectation below compares against.
        portal = PortalStub.start(0, "1.6.0");
        StartApp.usePortal(portal);
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /**
     * This is the preferences file in which the app keeps the last seen portal version under
     * ConstantManager.paramVer.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(ConstantManager.param, Context.MODE_PRIVATE);
    }

    /** Starts the app and waits until the version check has loaded the start page. */
    private ShadowWebView launch() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview_main);
        // If nothing loads within idleUntil's 5-second budget, awaitLoadedUrl returns null and the
        // launch fails here.
        assertEquals(ConstantManager.webUrl, StartApp.awaitLoadedUrl(webView));
        return shadowOf(webView);
    }

    /**
     * Calls the client's shouldOverrideUrlLoading the way WebView would on navigation; true means
     * the client handled the URL itself.
     */
    private boolean routes(String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void startShowsWebViewAndLoadingGif() throws Exception {
        launch();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        ImageView loadingImg = activity.findViewById(R.id.loadingImg);
        // Glide delivers the gif asynchronously, so the main looper is pumped until the drawable
        // arrives.
        StartApp.idleUntil(() -> loadingImg.getDrawable() instanceof GifDrawable);
        assertTrue(loadingImg.getDrawable() instanceof GifDrawable);
    }

    @Test
    public void newVersionClearsCacheAndIsStored() throws Exception {
        // The stored 1.5.0 differs from the stub's 1.6.0, so launch is expected to clear the cache
        // including disk files and overwrite the stored value.
        prefs().edit().putString(ConstantManager.paramVer, "1.5.0").commit();
        ShadowWebView shadow = launch();
        assertTrue(shadow.wasClearCacheCalled());
        assertTrue(shadow.didClearCacheIncludeDiskFiles());
        assertEquals("1.6.0", prefs().getString(ConstantManager.paramVer, null));
    }

    @Test
    public void sameVersionKeepsCache() throws Exception {
        prefs().edit().putString(ConstantManager.paramVer, "1.6.0").commit();
        assertFalse(launch().wasClearCacheCalled());
    }

    @Test
    public void unreachablePortalStillLoadsStartPage() throws Exception {
        prefs().edit().putString(ConstantManager.paramVer, "1.6.0").commit();
        // With the stub stopped the version request fails, yet the start page must still load, and
        // the stored "1.6.0" is expected to become "".
        portal.stop();
        launch();
        assertEquals("", prefs().getString(ConstantManager.paramVer, null));
    }

    @Test
    public void telDialsAndOtherLinksLoadInWebView() throws Exception {
        ShadowWebView shadow = launch();
        assertTrue(routes("tel:10086"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        // A non-tel URL is loaded into the same WebView and starts no activity.
        assertTrue(routes("https://example.org/page"));
        assertEquals("https://example.org/page", shadow.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // No dialer installed: the link is dropped instead of crashing the app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes Robolectric check that an activity resolves each started
        // intent; none resolves tel: here, and routes must still return true.
        assertTrue(routes("tel:10086"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void alipayLinksOpenOnlyWhenAnAppResolvesThem() throws Exception {
        ShadowWebView shadow = launch();
        String pay = "alipays://platformapi/startapp?appId=20000067";
        // Nothing resolves the alipays scheme yet, so the link is swallowed: routes returns true,
        // no activity starts and the WebView stays on the start page.
        assertFalse(MainActivity.checkAliPayInstalled(activity));
        assertTrue(routes(pay));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(ConstantManager.webUrl, shadow.getLastLoadedUrl());

        // Registering one activity with a VIEW/DEFAULT filter for the alipays scheme is enough for
        // checkAliPayInstalled to find a handler.
        ComponentName wallet = new ComponentName("com.example.wallet", "com.example.wallet.Pay");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("alipays");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(wallet);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(wallet, filter);
        assertTrue(MainActivity.checkAliPayInstalled(activity));
        assertTrue(routes(pay));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(pay, view.getDataString());
    }

    @Test
    public void pageFinishedHidesLoadingGif() throws Exception {
        ShadowWebView shadow = launch();
        // Robolectric's WebView never fetches pages, so the page-finished callback is invoked by
        // hand.
        shadow.getWebViewClient().onPageFinished(webView, ConstantManager.webUrl);
        assertEquals(View.GONE, activity.findViewById(R.id.loadingImg).getVisibility());
    }

    @Test
    public void backAsksBeforeExiting() throws Exception {
        launch();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认退出吗？", shadowOf(dialog).getTitle().toString());
        // The looper is idled after each click so that work posted by the click runs before
        // isFinishing is checked; negative keeps the activity, positive finishes it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
