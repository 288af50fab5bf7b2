/*
 * Robolectric tests drive the website screens through their WebView hooks: the client's link
 * override and error callbacks, the download listener, the chrome client's geolocation prompt, the
 * refresh menu item and saved state, plus Glide's manifest module lookup. Each test builds an
 * activity with setup() and reads the outcome from shadows: the next started intent, the latest
 * toast or dialog, or the WebView's last loaded URL. Calling checkActivities(true) makes
 * startActivity fail when no installed activity resolves the intent, which is how the toast
 * fallbacks are reached.
 */
package com.mivorio.dev722938.app833312;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes the MivorioActivity base type so the same helper serves both screen classes used
     * below.
     */
    private static WebView webView(MivorioActivity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(MivorioActivity activity) {
        // The client is read from the WebView's shadow, which records the client the activity
        // installed.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    @Test
    public void schemesGoToOtherAppsWithToastWhenNoneCan() {
        Website691227 activity = Robolectric.buildActivity(Website691227.class).setup().get();
        WebView view = webView(activity);
        WebViewClient client = client(activity);

        // A true result means the client handled the link itself, and the dial intent's number has
        // its dashes dropped, so "tel:+1-555-0100" becomes "tel:+15550100".
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:+1-555-0100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "smsto:5550100"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, "geo:0,0?q=x"));
        assertEquals(Uri.parse("geo:0,0?q=x"), shadowOf(activity).getNextStartedActivity().getData());
        // Web links return false, so the WebView goes on to load them normally.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/"));

        // From here no activity resolves any intent, so each handled scheme falls back to a toast
        // instead of starting an app.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:a@example.com"));
        assertEquals(app.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=x"));
        assertEquals(app.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());
        // The last handled link is replayed from about:blank
        assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
        assertEquals(app.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void appLinkOpensTheScreenAtItsPage() {
        Website691229 activity = Robolectric.buildActivity(Website691229.class).setup().get();
        // In the app's own scheme, the host names the screen and the path names the asset page to
        // open.
        assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "mivorio://Website691227/contact.html"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        Website691227 target = Robolectric.buildActivity(Website691227.class, next).setup().get();
        assertEquals("file:///android_asset/Website691227/contact.html", shadowOf(webView(target)).getLastLoadedUrl());

        shadowOf(app).checkActivities(true);
        // With nothing able to resolve the intent, an unknown screen name yields the failure toast
        // with the URL formatted into its text.
        client(activity).shouldOverrideUrlLoading(webView(activity), "mivorio://Nothing/x.html");
        assertEquals(app.getString(R.string.failed_to_open_url, "mivorio://Nothing/x.html"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageErrorOffersRetryAndRefreshReloadsRealPage() {
        Website691227 activity = Robolectric.buildActivity(Website691227.class).setup().get();
        WebView view = webView(activity);
        String page = "file:///android_asset/Website691227/index.html";
        client(activity).onPageStarted(view, page, null);
        // An error for a URL other than the started page leaves the loaded page unchanged.
        client(activity).onReceivedError(view, -2, "offline", "https://other.example/");
        assertEquals(page, shadowOf(view).getLastLoadedUrl());

        // An error for the page itself swaps in about:blank and shows a retry dialog.
        client(activity).onReceivedError(view, -2, "offline", page);
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Draining the main looper lets the retry's queued work run before the URL is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(view).getLastLoadedUrl());

        // Blanking the view first shows that refresh reloads the real page rather than whatever is
        // currently shown.
        view.loadUrl("about:blank");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void downloadsGeolocationAndRotation() {
        ActivityController<Website691229> controller = Robolectric.buildActivity(Website691229.class).setup();
        Website691229 activity = controller.get();
        shadowOf(webView(activity)).getDownloadListener()
                .onDownloadStart("https://example.com/a.pdf", "agent", "", "application/pdf", 10);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());

        // Starting at true means the test passes only if the callback is actually invoked with
        // allow set to false.
        final boolean[] allowed = {true};
        shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        allowed[0] = allow;
                    }
                });
        assertFalse(allowed[0]);

        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Website691229 restored = Robolectric.buildActivity(Website691229.class).setup(state).get();
        // A null last loaded URL shows the screen rebuilt from the bundle made no loadUrl call.
        assertEquals(null, shadowOf(webView(restored)).getLastLoadedUrl());
    }

    @Test
    public void glideFindsTheConfigurationInTheManifest() {
        boolean registered = false;
        // The |= keeps the flag set once any parsed module is a GlideConfiguration.
        for (GlideModule module : new ManifestParser(app).parse()) {
            registered |= module instanceof GlideConfiguration;
        }
        assertTrue(registered);
    }
}
