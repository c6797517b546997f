/*
 * Runs the app once under Robolectric against a PortalStub and prints what the version check did.
 * It also holds the helpers MainActivityTest uses: usePortal rewrites ConstantManager's static
 * URLs, idleUntil pumps the main looper, and awaitLoadedUrl waits for the first page load.
 */
package com.rentabex.ClientTerminalAppcan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.rentabex.ClientTerminalAppcan.util.ConstantManager;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import portal.PortalStub;

/**
 * Starts the app under Robolectric, its host here, against the portal stand-in:
 * mvn -q test -Dtest=StartApp -Dportal.version=1.6.0
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Points the app at the portal; the URLs keep their paths. */
    static void usePortal(PortalStub portal) {
        ConstantManager.webUrl = ConstantManager.webUrl.replaceFirst("^\\w+://[^/]+", portal.baseUrl());
        ConstantManager.getVerUrl = ConstantManager.getVerUrl.replaceFirst("^\\w+://[^/]+", portal.baseUrl());
    }

    /** Idles the main looper until done holds, for 5 seconds at most. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms give the 5-second cap. The sleep lets the background HTTP work
        // progress and idle runs whatever it posted to the main thread; on timeout it returns
        // silently and the caller's assertion fails.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the version check has loaded a page, and returns its URL. */
    static String awaitLoadedUrl(WebView webView) throws InterruptedException {
        ShadowWebView shadow = shadowOf(webView);
        // Returns null when no page loaded within the cap.
        idleUntil(() -> shadow.getLastLoadedUrl() != null);
        return shadow.getLastLoadedUrl();
    }

    @Test
    public void start() throws Exception {
        // -Dportal.version lets one run serve a version other than ConstantManager.curVersion to
        // see a cache clear.
        String version = System.getProperty("portal.version", ConstantManager.curVersion);
        PortalStub portal = PortalStub.start(0, version);
        // finally stops the server even when the launch throws, releasing the port.
        try {
            usePortal(portal);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView webView = activity.findViewById(R.id.webview_main);
            String loaded = awaitLoadedUrl(webView);
            System.out.println("portal version: " + version);
            System.out.println("stored paramVer: " + activity.getSharedPreferences(ConstantManager.param, Context.MODE_PRIVATE)
                    .getString(ConstantManager.paramVer, null));
            System.out.println("WebView cache cleared: " + shadowOf(webView).wasClearCacheCalled());
            System.out.println("loaded URL: " + loaded);
        } finally {
            portal.stop();
        }
    }
}
