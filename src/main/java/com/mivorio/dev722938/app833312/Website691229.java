/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, a saved
 * WebView state, or a start URL from resources, and keeps the WebView in step with the activity
 * lifecycle. AppWebViewClient tracks loading in the shared pageLoading and lastUrl fields, which
 * drive the refresh indicator, the refresh action and the connection error dialog. Each navigation
 * goes through handleUrl, which hands known non-web schemes to other apps through intents and lets
 * ordinary pages load in place. AppChromeClient answers geolocation prompts, parking the WebView
 * callback in pendingLocationCallback and pendingLocationOrigin until onRequestPermissionsResult
 * settles it under request code 1.
 */
package com.mivorio.dev722938.app833312;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website691229 extends MivorioActivity {

    /**
     * Requested together under request code 1; onRequestPermissionsResult counts the prompt as
     * granted only when every returned result is granted.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"};

    /**
     * Assigned in onCreate and set to null in onRenderProcessGone after the renderer dies, which
     * is why the lifecycle, key and menu handlers check it for null first.
     */
    WebView webView;
    /**
     * Null until onCreateOptionsMenu runs, so every expand or collapse of its action view checks
     * it first.
     */
    MenuItem refreshMenuItem;
    /**
     * Last URL whose load started, other than about:blank; it is what refresh and the error
     * dialog's Retry load, and handleLoadError ignores errors for any other URL.
     */
    private String lastUrl;
    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is true.
     */
    private boolean resumed;

    /**
     * -1 marks it as not yet set, so onCreate fills it from AppInfo only on the first pass.
     */
    int analyticsId = -1;

    private int pendingId = -1;

    /**
     * Static, so one checker serves every instance; isParentReachable queries it with the key
     * "material".
     */
    private static MivorioActivity.NavigationChecker parentHelper = new MivorioActivity.NavigationChecker();

    /**
     * When true, sms and smsto links skip their own branch in handleUrl and any link that is not
     * internal is opened outside the WebView instead of loading in place.
     */
    private boolean externalHandling = false;

    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a load
     * that began before the menu existed still shows the indicator.
     */
    private boolean pageLoading = false;
    /**
     * Read in onCreate to switch on WebView geolocation and in onGeolocationPermissionsShowPrompt;
     * while false every page request for location is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for five zoom and viewport settings applied together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds the WebView's geolocation callback while the runtime permission request is
     * outstanding; onRequestPermissionsResult answers it and then clears both pending fields.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView, so lifecycle
     * calls reach the WebView only when that method exists; a missing method, access failure or
     * exception inside it is swallowed and the call does nothing.
     */
    private void invokeWebViewMethod(String method) {
        if (webView != null) {
            try {
                Method targetMethod = WebView.class.getMethod(method);
                targetMethod.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Expands the refresh item's action view as a loading indicator; onPageFinished collapses it
     * again.
     */
    protected final void showRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website691229_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first onCreate of an instance fills the id; a later pass keeps the existing
        // value.
        if (analyticsId == -1)
            analyticsId = AppInfo.getAppNameRes(this);


        setToolbarTitle(R.string.Website691229_activity_title);
        // The cookie sync manager must exist before onResume, onPause and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(Website691229.this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppChromeClient());
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases live under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // Nasty hack: WebKit in Lollipop and above blocks content from non-secure
            // origin loaded inside a secure origin.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // From API 21 third-party cookies must also be allowed per WebView, not just globally.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Built-in zoom stays usable by gesture while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to another app as a view intent with the URL and MIME type; if no
        // activity matches, the bare URL goes to ExternalLinks.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // download/view via browser
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    ExternalLinks.openUrl(webView.getContext(), url);
                }
            }
        });

        String page = "";

        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, which the null check below covers
        // together with an empty value.
        if (intent != null)
            page = intent.getStringExtra("com.mivorio.dev722938.app833312.NAVIGATION_PAGE");

        if (page == null || page.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website691229_webview_content));
            }
        } else {
            String finalPath = "file:///android_asset/Website691229" + page;
            webView.loadUrl(finalPath);
        }

        // Add ad to the UI
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so page callbacks can expand and collapse this item's action view outside the menu
        // callbacks.
        refreshMenuItem = menu.findItem(R.id.refresh);

        // Replays the loading state for a page load that started before the menu was created.
        if (pageLoading)
            showRefreshIndicator();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Add ad to the UI
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPosition.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks back through the WebView history and only reaches the activity
        // when there is nothing left to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Loading lastUrl instead of reloading matters after an error: the WebView then
                // shows about:blank, which reload would just reload, while lastUrl still holds the
                // failed page.
                if (lastUrl != null)
                    webView.loadUrl(lastUrl);
                else
                    webView.reload();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing; clearing resumed keeps error dialogs from
        // appearing while the screen is not visible.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only settles our own geolocation request; any other request code, or a result with no
        // pending callback, goes to the base class.
        if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null) {
            boolean granted = false;
            // An empty result array, as when the request is interrupted, counts as denied;
            // otherwise any value other than 0 (PERMISSION_GRANTED) denies, so results {0, -1}
            // give false.
            if (grantResults.length > 0) {
                granted = true;
                for (int r : grantResults) {
                    if (r != 0) {
                        granted = false;
                        break;
                    }
                }
            }
            // The third argument false tells the WebView not to remember the decision, so the page
            // is asked again next time.
            pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
            // Cleared so a later result with code 1 cannot answer an already used callback.
            pendingLocationCallback = null;
            pendingLocationOrigin = null;
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Writes the WebView's history into the bundle that onCreate hands to restoreState.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    final class AppChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String origin, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Every quota overflow grants twice the estimated size, so an estimate of 5 MB yields
            // a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Three outcomes: already granted answers at once, otherwise the callback is parked
            // and permission requested, with a rationale dialog first when the system asks for
            // one.
            if (geolocationEnabled) {
                // Check to see if we have permission
                if (ContextCompat.checkSelfPermission(Website691229.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(Website691229.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Ask for permission
                    pendingLocationCallback = callback;
                    pendingLocationOrigin = origin;

                    // When a rationale is due for either permission, the system request starts
                    // only after the user presses OK.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website691229.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            || ActivityCompat.shouldShowRequestPermissionRationale(Website691229.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Show UI
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permissions
                                        ActivityCompat.requestPermissions(Website691229.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the page at once without asking the
                                        // system.
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog with back or outside touch also denies the page.
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Website691229.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create()
                                .show();
                    } else {
                        // Request permissions immediately
                        ActivityCompat.requestPermissions(Website691229.this, locationPermissions, 1);
                    }
                }
            } else {
                // With geolocation disabled the page is always refused and the refusal is not
                // retained.
                callback.invoke(origin, false, false);
            }
        }
    }

    final class AppWebViewClient extends WebViewClient {
        /**
         * Last address handleUrl routed or handed off, starting empty; the about:blank branch of
         * handleUrl reopens it.
         */
        String lastRequestedUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state set in onPageStarted and collapses the refresh indicator.
            pageLoading = false;
            if (refreshMenuItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

            // Flushes cookies gathered during the load to persistent storage.
            CookieSyncManager.getInstance().sync();

            // Wipe out history after loading the blank page
            if (url.equals("about:blank")) {
                // After the error placeholder loads, history is wiped so onKeyDown's back handling
                // cannot return to the failed page.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so the error placeholder never becomes the refresh or retry
            // target.
            if (!url.equals("about:blank"))
                lastUrl = url;
            pageLoading = true;
            showRefreshIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Older callback with a plain URL; both onReceivedError overloads end in
            // handleLoadError.
            handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(24)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request URL string is compared against lastUrl in handleLoadError.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Drops the dead WebView and nulls the shared field; the other handlers' null checks
            // then turn into no-ops.
            if(webView != null) {
                webView.destroy();
                webView = null;
            }

            // By returning true, we notify the system that we handled it and the app will not crash.
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both shouldOverrideUrlLoading overloads end in handleUrl, whose result decides
            // whether the WebView loads the URL itself.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading, and recorded as the last requested
            // address.
            if (url == null || url.equals("")) {
                lastRequestedUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Failures for sub-resources are ignored; only when the failing URL equals lastUrl, the
         * page being loaded, is it replaced by about:blank and the dialog offered, e.g. a failed
         * image on a loaded page changes nothing.
         */
        private void handleLoadError(final WebView view, String failingUrl) {
            // Only react when the failing URL is the page currently being loaded
            if (lastUrl != null && lastUrl.equals(failingUrl)) {
                // Clear back stack
                view.loadUrl("about:blank");

                // if our activity is still resumed, user is still looking at us
                if (resumed && !isFinishing()) {
                    // Show error dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website691229.this);
                    // The error dialog is only built while the activity is resumed and not
                    // finishing, so it never opens over a screen the user has left.
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    // Retry loads lastUrl, which onPageStarted set to the failing page before the
                    // error arrived.
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry URL immediately
                            if (lastUrl != null)
                                view.loadUrl(lastUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        /**
         * Returns true when the URL is consumed and the WebView must not load it, false to let it
         * load in place. Checks run in order: external URIs, then tel, sms and smsto (only while
         * externalHandling is off), mailto, geo, market and vnd.youtube, then the externalHandling
         * branch, then in-place loading. For example a tel link opens the dialer and returns true,
         * while an ordinary page link with externalHandling off is recorded and returns false.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            // In some cases, URL scheme will be null.
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // Handle the URL
            if (UriUtils.isExternal(uri)) {
                // A failed external open only shows a toast; the link is still consumed and
                // recorded.
                if (!ExternalLinks.openUri(Website691229.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastRequestedUrl = uri.toString();
                return true;

            } else if ("tel".equals(scheme)) {
                // Telephone link.
                launchIntent(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toTelUri(uri), 5432), R.string.dialer_not_available);
                // The result of launchIntent is ignored, so a missing dialer still consumes the
                // link after its toast.
                return true;

            } else if (! externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Send SMS
                launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                // Reached only while externalHandling is off; otherwise sms links fall to the
                // externalHandling branch below.
                return true;

            } else if ("mailto".equals(scheme)) {
                // Email link.
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;

            } else if ("geo".equals(scheme)) {
                // Map application--i.e., GPS location
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;

            } else if ("market".equals(scheme)) {
                // App in the market
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {
                // YouTube
                launchIntent(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;

            } else if (externalHandling) {
                // Kept outside the try so the catch can tell how far resolution got before the
                // exception.
                Uri resolvedUri = null;
                String resolvedUrl = null;
                try {
                    // Internal URIs stay in the WebView even while external handling is on.
                    if (UriUtils.isInternal(uri)) {
                        lastRequestedUrl = uri.toString();
                        return false;
                    }

                    resolvedUri = IntentFactory.resolveUri(uri);
                    resolvedUrl = resolvedUri.toString();

                    try {
                        // A missing handler for the resolved URL only produces a toast; the link
                        // is still consumed.
                        ExternalLinks.openUrl(view.getContext(), resolvedUrl);
                    } catch (ActivityNotFoundException e) {
                        // No application installed to handle the URL
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastRequestedUrl = resolvedUrl;
                    return true;

                } catch (Exception e) {
                    // Some invalid URI
                    if (UriUtils.isInternal(uri)) {
                        // The toast text depends on how far the attempt got: the formatted
                        // internal URI, the resolved URI when resolution succeeded, or the
                        // original URI.
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (resolvedUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(resolvedUri)), Toast.LENGTH_SHORT).show();
                        lastRequestedUrl = resolvedUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }

                    lastRequestedUrl = url;
                    return true;
                }

            } else {
                // This asset URL is always left to the WebView itself and is not recorded.
                if ("file:///android_asset/webkit/".equals(url)) {
                    // Let the WebView load its own asset page
                    return false;

                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // Reopen the previous URL: through its handler for app schemes, else in the WebView
                    Uri previousUri = Uri.parse(lastRequestedUrl);
                    // Navigating to about:blank reopens the last requested address: app schemes go
                    // back through handleUrl so their app launches again, anything else is loaded
                    // in the WebView, e.g. a previous mailto link reopens the mail app.
                    String previousScheme = (previousUri != null ? previousUri.getScheme() : null);
                    boolean reopenable = false;
                    if ("mivorio".equals(previousScheme))
                        reopenable = true;
                    else if ("tel".equals(previousScheme))
                        reopenable = true;
                    else if ("mailto".equals(previousScheme))
                        reopenable = true;
                    else if ("geo".equals(previousScheme))          // Map locations (GPS URLs)
                        reopenable = true;
                    else if ("market".equals(previousScheme))       // apps in the market
                        reopenable = true;
                    else if ("vnd.youtube".equals(previousScheme))  // youtube videos
                        reopenable = true;
                    else if ("sms".equals(previousScheme))          // sms
                        reopenable = true;
                    else if ("smsto".equals(previousScheme))        // sms
                        reopenable = true;

                    if (reopenable)
                        handleUrl(view, previousUri);
                    else
                        view.loadUrl(lastRequestedUrl);
                    return true;
                } else{
                    // Ordinary links are recorded and then loaded in place by the WebView.
                    lastRequestedUrl = url;
                    return false;
                }
            }
        }

        /**
         * Records the URI before launching so the about:blank handling reopens it even after a
         * failed launch; any failure while building or starting the intent shows a generic toast
         * and returns false.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            Intent i;

            lastRequestedUrl = uri.toString();

            try {
                i = ExternalLinks.createIntent(uri, scheme);
                startActivity(i);
            } catch (Exception err) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        /**
         * Records the URI first like launchUriIntent, then starts a plain intent with the given
         * action; on failure a message id of 0 suppresses the toast, and false is returned.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId) {
            Intent i;

            lastRequestedUrl = uri.toString();

            try {
                i = new Intent(action, uri);
                startActivity(i);
            } catch (Exception err) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }

            return true;
        }
    }
}
