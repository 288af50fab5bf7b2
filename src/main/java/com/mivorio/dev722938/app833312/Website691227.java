/*
 * Hosts one WebView screen that loads a bundled asset page, a restored state or a default URL, and
 * decides for each navigation whether the WebView loads it or another app opens it through an
 * intent. WebPageClient handles the page callbacks: it records the current page, drives the
 * refresh menu item, and on a failed page shows about:blank with a Retry dialog. WebChromeHandler
 * answers geolocation prompts, requesting location permissions when needed and parking the WebView
 * callback until onRequestPermissionsResult settles it under request code 1. The fields loading,
 * currentUrl and resumed carry state between those callbacks, the menu and the lifecycle methods,
 * which also pause and resume the WebView and cookie syncing.
 */
package com.mivorio.dev722938.app833312;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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

public class Website691227 extends MivorioActivity {
	/**
	 * Looked up from the layout in onCreate; onRenderProcessGone destroys it and sets it to null,
	 * so the back key, refresh, save-state and reflective lifecycle calls check for null first.
	 */
	WebView webView;

	/**
	 * -1 marks it as unset, and onCreate then fills it from AppInfo.getAppNameRes(this).
	 */
	int colorValue = -1;
	private int pendingCode = -1;
	/**
	 * When true, handleUrl lets sms and smsto links skip their own branch and sends any URL that
	 * UriUtils.isInternal rejects to an outside app.
	 */
	private boolean externalHandling = false;
	/**
	 * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
	 * while a page is still loading starts with the refresh item expanded.
	 */
	private boolean loading = false;

	/**
	 * Null until onCreateOptionsMenu runs, which is why showRefreshIcon and onPageFinished check
	 * it.
	 */
	MenuItem refreshItem;
	/**
	 * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
	 * every site's location prompt is denied.
	 */
	private boolean geolocationEnabled = false;

	/**
	 * Requested with request code 1, which onRequestPermissionsResult matches to finish a pending
	 * location prompt.
	 */
	private static String[] locationPermissions = {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * One switch applied in onCreate to built-in zoom, zoom support, overview mode and wide
	 * viewport together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Holds the WebView's callback while a permission request or rationale dialog is open;
	 * onRequestPermissionsResult invokes it and then clears it together with pendingGeoOrigin.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	final class WebChromeHandler extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, ignoring the current quota: an estimate of 5 MB
			// yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(
				final String origin,
				final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				// Both fine and coarse location must already be granted; if either is missing the
				// callback is stored so the answer can be given after the asynchronous permission
				// result.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website691227.this,
						android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
						|| android.support.v4.content.ContextCompat
								.checkSelfPermission(Website691227.this,
										android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// We do not have the permission..
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// With no rationale to show for either permission the system request goes out
					// at once; otherwise the rationale dialog comes first and its OK button makes
					// the same request.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(
							Website691227.this,
							android.Manifest.permission.ACCESS_FINE_LOCATION)
							&& !ActivityCompat
									.shouldShowRequestPermissionRationale(
											Website691227.this,
											android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Website691227.this,
								locationPermissions, 1);
					} else {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Website691227.this,
											locationPermissions, 1);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									// Declining answers the prompt with denied and retain false,
									// so the WebView may ask again on a later prompt.
									pendingGeoCallback.invoke(pendingGeoOrigin,
											false, false);
									break;
								}
							}
						};

						android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
								Website691227.this);
						// Dismissing the dialog by back or outside tap is treated as a denial, so
						// the WebView is not left waiting for an answer.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin,
										false, false);
							}
						};

						// Rationale message with OK and Cancel buttons
						builder.setMessage(message)
								.setPositiveButton(android.R.string.ok,
										dialogClickListener)
								.setNegativeButton(android.R.string.cancel,
										dialogClickListener)
								.setOnCancelListener(cancelListener).create().show();
					}
				} else {
					// We already have the permission!
					callback.invoke(origin, true, false);
				}
			} else {
				// Geolocation is off for this screen, so every origin is refused without asking
				// the user.
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Static and shared by all instances; only isParentReachable uses it.
	 */
	private static MivorioActivity.NavigationChecker helper = new MivorioActivity.NavigationChecker();
	/**
	 * Last started URL other than about:blank; it is the target of Retry and Refresh and the
	 * filter that decides which load errors get the dialog.
	 */
	private String currentUrl;

	/**
	 * True between onResume and onPause, so the error dialog is never shown to a paused activity.
	 */
	private boolean resumed;

	final class WebPageClient extends WebViewClient {

		/**
		 * Last URL that handleUrl let the WebView load or handed to another app; the about:blank
		 * branch replays it.
		 */
		String lastUrl = "";

		/**
		 * Builds the intent through ExternalLinks.createIntent; any exception from building or
		 * starting it becomes a toast and a false result, which the SMS caller ignores.
		 */
		private boolean launchUriIntent(Uri originalUri, String scheme) {
			lastUrl = originalUri.toString();

			try {
				Intent i = ExternalLinks.createIntent(originalUri, scheme);

				startActivity(i);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(),
						R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT)
						.show();
				return false;
			}
		}

		/**
		 * Starts a plain action intent for the URI; passing 0 as errorMsgId suppresses the failure
		 * toast.
		 */
		private boolean launchIntent(String action, Uri originalUri,
				int errorMsgId) {
			lastUrl = originalUri.toString();

			try {
				Intent i = new Intent(action, originalUri);

				startActivity(i);
				return true;
			} catch (Exception e) {
				if (errorMsgId != 0) {
					Toast.makeText(getApplicationContext(), errorMsgId,
							Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

		@Override
		public void onLoadResource(final WebView view, final String url) {
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			loading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

			// Flushes cookies gathered during the page load to storage.
			CookieSyncManager.getInstance().sync();

			// The error handler swaps a failed page for about:blank; clearing history here leaves
			// canGoBack false, so the back key in onKeyDown falls through to the activity instead
			// of stepping back into the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(final WebView view, final String url,
				final Bitmap favicon) {
			// Remember the last real page for reloading and retrying
			if (!url.equals("about:blank")) {
				// Skipping about:blank keeps the error placeholder from overwriting the page that
				// Retry and Refresh must reload.
				currentUrl = url;
			}

			loading = true;
			showRefreshIcon();
		}

		/**
		 * Pre-API-23 error callback; it and the API 24 overload share handleErrorUrl.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(final WebView view, final int errorCode,
				final String description, final String failingUrl) {
			// handle refreshing network errors
			handleErrorUrl(view, failingUrl);
		}

		private void handleErrorUrl(final WebView view, final String failingUrl) {
			// Only errors of the current page are handled
			if (currentUrl == null || !currentUrl.equals(failingUrl)) {
				return;
			}

			// The blank page replaces the browser error page even when the activity is paused and
			// no dialog follows.
			view.loadUrl("about:blank");

			// Don't display the dialog if we are paused
			if (resumed && !isFinishing()) {
				android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(
						Website691227.this);
				alertDialogBuilder.setTitle("No Internet connection");
				alertDialogBuilder
						.setMessage("Please check your connection and try again.");
				alertDialogBuilder.setPositiveButton("Retry",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								// Reloads the remembered page rather than the blank placeholder
								// now shown.
								if (currentUrl != null) {
									view.loadUrl(currentUrl);
								}
							}
						});
				alertDialogBuilder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.dismiss();
							}
						});

				alertDialogBuilder.create().show();
			}
		}

		@TargetApi(24)
		@Override
		public void onReceivedError(final WebView view,
				final WebResourceRequest request, final WebResourceError error) {
			error.getErrorCode();

			// The API 24 callback passes its request URL to the same main-page check as the older
			// overload.
			handleErrorUrl(view, request.getUrl().toString());
		}

		/**
		 * Returning true tells the system the crash is handled so the app is not killed;
		 * afterwards webView is null and the other methods skip it.
		 */
		@Override
		public boolean onRenderProcessGone(final WebView view,
				final RenderProcessGoneDetail detail) {
			// Drop the crashed WebView and keep the app running
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		/**
		 * Returns true when the navigation is consumed and false to let the WebView load it; the
		 * checks run in order (external links, tel, SMS, mail, geo, market, YouTube, the
		 * externalHandling branch, the asset page, about:blank), and the first match wins.
		 */
		private boolean handleUrl(final WebView view, final Uri originalUri) {
			String scheme = originalUri.getScheme();

			// External links are opened outside the WebView
			if (UriUtils.isExternal(originalUri)) {
				// A failed open still consumes the URL, so the WebView never tries to render it
				// itself.
				boolean ok = ExternalLinks.openUri(Website691227.this,
						originalUri);
				if (ok == false) {
					Toast.makeText(
							getApplicationContext(),
							getString(
									R.string.failed_to_open_url,
									UriUtils
											.toDisplayString(originalUri)),
							Toast.LENGTH_SHORT).show();
				}

				lastUrl = originalUri.toString();

				return true;
			}

			if ("tel".equals(scheme)) {
				// Opens the dialer with the number taken by UriUtils.toTelUri; true is returned
				// even when no dialer exists, after a toast.
				launchIntent(Intent.ACTION_DIAL,
						IntentFactory.prepareUri(UriUtils
								.toTelUri(originalUri),
								5432),
						R.string.dialer_not_available);

				return true;
			}

			// SMS links are handled here only while externalHandling is false; otherwise they
			// reach the generic external branch below.
			if (externalHandling == false) {
				if ("sms".equals(scheme)
						|| "smsto".equals(scheme)) {
					launchUriIntent(
							IntentFactory
									.prepareUri(originalUri,
											5432),
							scheme);

					return true;
				}
			}

			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						IntentFactory.prepareUri(originalUri,
								5418),
						R.string.no_email_clients_configured);

				return true;
			}

			// map locations are opened in another app
			if ("geo".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						IntentFactory.prepareUri(originalUri,
								5418),
						R.string.no_app_found_to_open_map_location);

				return true;
			}

			// market links are opened in another app
			if ("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						IntentFactory.prepareUri(originalUri,
								5432),
						R.string.no_app_found_to_open_market_link);

				return true;
			}

			// for youtube
			if ("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW,
						IntentFactory.prepareUri(originalUri,
								5383),
						R.string.no_app_found_to_open_url);

				return true;
			}

			// Internal URLs go to the WebView; every other URL is resolved by
			// IntentFactory.resolveUri and opened outside, and a missing app only costs a toast.
			if (externalHandling) {
				Uri launchUri = null;
				String launchUrl = null;

				try {
					if (UriUtils.isInternal(originalUri)) {
						// Loaded by the WebView itself
						lastUrl = originalUri.toString();
						return false;
					}

					launchUri = IntentFactory.resolveUri(originalUri);
					launchUrl = launchUri.toString();

					try {
						ExternalLinks.openUrl(
								view.getContext(), launchUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(),
								R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}

					lastUrl = launchUrl;
					return true;
				} catch (Exception e) {
					// Any other exception picks its toast text by how far it got: a formatted
					// original URL if internal, the resolved URI if resolving succeeded, otherwise
					// the original URL; the navigation is consumed in each case.
					if (UriUtils.isInternal(originalUri)) {
						Toast.makeText(
								getApplicationContext(),
								getString(
										R.string.failed_to_open_url,
										UriUtils
												.formatUrl(UriUtils
														.toDisplayString(originalUri))),
								Toast.LENGTH_SHORT).show();
					} else if (launchUri != null) {
						Toast.makeText(
								getApplicationContext(),
								getString(
										R.string.failed_to_open_url,
										UriUtils
												.toDisplayString(launchUri)),
								Toast.LENGTH_SHORT).show();
						lastUrl = launchUrl;
						return true;
					} else {
						Toast.makeText(
								getApplicationContext(),
								getString(
										R.string.failed_to_open_url,
										UriUtils
												.toDisplayString(originalUri)),
								Toast.LENGTH_SHORT).show();
					}

					// Ended up here because the URL could not be opened
					lastUrl = originalUri.toString();
					return true;
				}
			}

			// This asset address is always left to the WebView.
			if ("file:///android_asset/webkit/".equals(originalUri.toString())) {
				return false;
			}

			// On about:blank, go back to the last URL
			if ("about:blank".equalsIgnoreCase(originalUri.toString())) {

				// Replays lastUrl: a link with one of the listed schemes goes back through
				// handleUrl and so to its app, e.g. a mailto link reopens the mail client, while
				// any other URL is loaded into the WebView.
				Uri lastUri = Uri.parse(lastUrl);

				boolean specialScheme = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					specialScheme = "mivorio"
							.equals(lastScheme)
							|| "tel"
									.equals(lastScheme)
							|| "mailto"
									.equals(lastScheme)
							|| "geo"
									.equals(lastScheme)
							|| "market"
									.equals(lastScheme)
							|| "vnd.youtube"
									.equals(lastScheme)
							|| "sms"
									.equals(lastScheme)
							|| "smsto"
									.equals(lastScheme);
				}

				if (specialScheme == true) {
					handleUrl(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}

				return true;
			}

			// Default case: the WebView loads the URL and it becomes the replay target for
			// about:blank.
			lastUrl = originalUri.toString();
			return false;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view,
				final String url) {
			// If returns null, let WebView load the URL normally (not consumed)
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				final WebResourceRequest request) {
			// The API 24 overload sends the request URI through the same handleUrl routing as the
			// string overload.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				final String url) {
			// Null or empty URLs are cancelled, and recorded as lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;

				// This cancels the loading of empty URLs...
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}
	}

	/**
	 * Expanding the refresh item's action view marks a load in progress; onPageFinished collapses
	 * it.
	 */
	protected final void showRefreshIcon() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (colorValue == -1) {
			colorValue = AppInfo.getAppNameRes(this);
		}

		setToolbarTitle(R.string.Website691227_activity_title);

		// Created before any page loads so the sync calls in onPageFinished, onPause and onResume
		// have an instance.
		CookieSyncManager.createInstance(this);

		// Both clients are attached before any loadUrl below, so the first page already passes
		// through the routing and error handling.
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new WebChromeHandler());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new WebPageClient());

		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		/* Support offline html5 storage */
		webView.getSettings().setDatabaseEnabled(true);
		// Storage path is built from this app's package name under its private data directory.
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);

		webView.getSettings().setDomStorageEnabled(true);

		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);

		// Mixed-content mode and third-party cookie settings exist only from Lollipop on, hence
		// the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(
					WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			// Third Party Cookies
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView,
					true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Zoom Enabled
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays available while the on-screen zoom buttons are hidden.
		webView.getSettings().setDisplayZoomControls(false);

		webView.getSettings().setSupportZoom(zoomEnabled);

		// Web Browser Support
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are handed to an app that views the URL with its MIME type; if none exists,
		// ExternalLinks.openUrl gets the bare URL.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				
				i.setDataAndType(Uri.parse(url), mimetype);
				
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					ExternalLinks.openUrl(webView.getContext(),
							url);
				}

				return;
			}
		});

		// Check for navigation
		String navigationPage = "";

		Intent i = getIntent();

		if (i != null) {
			navigationPage = i
					.getStringExtra("com.mivorio.dev722938.app833312.NAVIGATION_PAGE");
		}

		if (navigationPage != null && navigationPage.equals("") == false) {
			// Specific page to navigate to
			String fixedUrl = "file:///android_asset/Website691227"
					+ navigationPage;
			webView.loadUrl(fixedUrl);
		} else {
			// Saved state is restored only when no navigation extra was given.
			if (savedInstanceState != null) {
				/* Retain state on rotation */
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website691227_webview_content));
			}
		}

		// The same ad load runs again from onDelayedAdLoad.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout, AdSettings.AdPosition.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// The menu can be built after a load has started, so the current loading state is applied
		// to the newly found item.
		refreshItem = menu.findItem(R.id.refresh);

		if (loading) {
			showRefreshIcon();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout, AdSettings.AdPosition.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back walks the WebView history first and reaches the activity only when no earlier page
		// remains or the WebView is gone.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		// Loading currentUrl instead of calling reload matters after an error, when the WebView
		// shows about:blank and reload would only reload the blank page.
		case R.id.refresh:
			if (webView != null) {
				if (currentUrl != null) {
					/* Reload the last started page */
					webView.loadUrl(currentUrl);
				} else {
					/* Default reloading */
					webView.reload();
				}
			}

			/* Always handle this item */
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it; a missing or failing
	 * method is silently skipped, and nothing happens once webView is null.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView == null) {
			return;
		}

		try {
			Method m = WebView.class.getMethod(name);

			m.invoke(webView);
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		invokeWebViewMethod("onPause");

		// Cookie syncing stops while paused; onResume restarts it, and resumed = false keeps error
		// dialogs from appearing meanwhile.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		// Code 1 matches the location request; the result counts as granted only when the array is
		// non-empty and every entry is granted, so [GRANTED, DENIED] denies the origin.
		switch (requestCode) {
		case 1: {
			if (pendingGeoCallback != null && pendingGeoOrigin != null) {
				// If request is cancelled, the result arrays are empty.
				// Every requested permission has to be granted.
				boolean granted = grantResults.length > 0;
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}

				pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
				// Cleared so a later result cannot answer an already settled prompt; with nothing
				// pending the code falls through to the default handler.
				pendingGeoCallback = null;
				pendingGeoOrigin = null;

				return;
			}

			// No pending location request, fall through
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);

			break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Mirrors onPause: resumes the WebView, restarts cookie sync and re-enables error dialogs.
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Pairs with restoreState in onCreate, which restores this bundle on recreation when
			// no navigation extra is given.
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

	/**
	 * The layout must contain webView1 and contentAdLayout, which onCreate and onDelayedAdLoad
	 * look up.
	 */
	@Override
  	protected void setContentView() {
	  setContentView(R.layout.webview_main);
  	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website691227_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		// Parent class names come from a string array resource rather than code.
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		String style = "material";

		// Reachability of the parent screen is delegated to the shared helper with the fixed style
		// "material".
		boolean navigable = helper.isReachable(this, style);

		return navigable;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
