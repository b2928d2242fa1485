/*
 * Hosts one web page in a WebView inside a toolbar activity. It sends link clicks either into the
 * WebView or out to other apps by URI scheme, answers page geolocation prompts through the runtime
 * permission flow, and replaces failed main-page loads with a blank page and a retry dialog.
 * PageClient records the last started URL in currentUrl, which the refresh item and the offline
 * check both use. ChromeClient stores a pending geolocation prompt in geoCallback and geoOrigin,
 * and onRequestPermissionsResult answers it under request code 1. isPageLoading lets the refresh
 * spinner start whether the page or the menu comes first.
 */
package com.mivorio.dev710560.app928037;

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

public class Website704895 extends MivorioActivity {

    /**
     * Created once by the static initializer and shared by every instance of this activity.
     */
    private static ParentChecker reachabilityChecker;
    static {
        reachabilityChecker = new ParentChecker();
    }

    /**
     * Asks the shared checker about this activity, using the fixed key "material".
     */
    protected boolean isParentReachable() { return reachabilityChecker.isReachable(this, "material"); }
    protected boolean isToolbarEnabled() { return true; }
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * -1 means the theme has not been resolved yet; onCreate fills it in only in that case.
     */
    int appTheme = -1;
    WebView mWebView;
    MenuItem refreshItem;

    /**
     * Holds the last URL that started loading, other than about:blank. It feeds the refresh item,
     * the Retry button and the check for whether a failure was the main page.
     */
    private String currentUrl;
    /**
     * Set by onResume and cleared by onPause. showOfflineDialog reads it so no dialog opens while
     * the activity is paused.
     */
    private boolean isResumed;
    private int pendingFlag = -1;
    /**
     * While false, handleUrl sends sms and smsto links through its own branch and lets other http
     * links load in the WebView. While true, non-internal links open outside.
     */
    private boolean externalLinksEnabled = false;
    private boolean isPageLoading = false;
    /**
     * While false, ChromeClient denies every page request for location at once, and onCreate
     * leaves the WebView geolocation setting alone.
     */
    private boolean geolocationEnabled = false;
    /**
     * onCreate applies this to built-in zoom, zoom support, overview mode and wide viewport alike.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a pending geolocation prompt between ChromeClient and the dialog or permission result
     * that answers it. onRequestPermissionsResult resets both to null after answering.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Fine and coarse location are always requested together, so a grant needs both.
     */
    private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Expands the refresh item's action view as a loading indicator. Before the menu exists this
     * does nothing, and onCreateOptionsMenu starts it later if isPageLoading is still true.
     */
    protected final void startRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    protected boolean isDetailActivity() { return false; }

    protected String getActivityTitleForAnalytics() { return getString(R.string.Website704895_activity_title); }
    protected String getActivityTypeForAnalytics() { return "Website"; }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        // Leaves back handling to the superclass. WebView history navigation happens in onKeyDown,
        // which catches BACK before this runs.
        super.onBackPressed();
        return;
    }

    /**
     * Handles page requests for location and for more database storage.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            // The false retain argument means WebView asks again on the next request rather than
            // remembering the denial.
            if(!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Check permissions
            if(android.support.v4.content.ContextCompat.checkSelfPermission(Website704895.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Website704895.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                // Permissions are available, so continue
                callback.invoke(origin, true, false);
                return;
            }

            // Stored before any request is made, so the dialog listeners and
            // onRequestPermissionsResult can answer this same prompt later.
            geoCallback = callback;
            geoOrigin = origin;

            // Check if we need to request permissions again manually.
            if(ActivityCompat.shouldShowRequestPermissionRationale(Website704895.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Website704895.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                String prompt = getString(R.string.location_permission_request);

                // Display an explanation to the user; the positive button requests permissions again.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positive asks again with request code 1, and the answer arrives in
                        // onRequestPermissionsResult. Negative denies the page straight away.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Website704895.this,
                                        locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User denied location access.
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                        }
                    }
                };

                // Dismissing by back or an outside tap also denies, so the page is never left
                // waiting for an answer.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User closed or cancelled the dialog -- don't allow access.
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(Website704895.this).setMessage(prompt).setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create().show();
            } else {
                // Request permissions the first time.
                ActivityCompat.requestPermissions(Website704895.this,
                        locationPermissions, 1);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }
    }

    /**
     * Decides where each navigation goes and tracks loading state. lastUrl records the last URL
     * handled so that an about:blank request can be turned back into that URL.
     */
    final class PageClient extends WebViewClient {
        String lastUrl = "";

        /**
         * lastUrl is set before the attempt, so it records the URI even when the launch fails. Any
         * exception from building or starting the intent gives a toast and a false result.
         */
        private boolean launchIntentForUri(Uri uri, String uriScheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentUtils.createIntent(uri, uriScheme);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Passing 0 for errMsgId makes a failed launch silent; otherwise it shows that message as
         * a toast.
         */
        private boolean launchIntent(String action, Uri uri, int errMsgId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                if(errMsgId != 0) { Toast.makeText(getApplicationContext(), errMsgId, Toast.LENGTH_SHORT).show(); }
                return false;
            }
        }

        /**
         * Only a failure of currentUrl counts, so subresources such as images can fail without a
         * dialog. Loading about:blank replaces the error page, and because onPageStarted ignores
         * about:blank, currentUrl still holds the failed URL for Retry.
         */
        private void showOfflineDialog(final WebView view, String url) {

            // Only show the dialog if the url matches currentUrl
            // so that static content may fail.
            if(currentUrl != null && currentUrl.equals(url)) {
                // Make sure this is set to something benign.
                view.loadUrl("about:blank");

                // Showing a dialog on a paused or finishing activity is avoided; in that case the
                // page is just left blank.
                if(isResumed && !isFinishing()) {   // Only display if resumed
                    android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Website704895.this);
                    dialog.setTitle("No Internet connection");
                    dialog.setMessage("Please check your connection and try again.");
                    dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(currentUrl != null) { view.loadUrl(currentUrl); }
                        }
                    });
                    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    (dialog.create()).show();
                }
            }
        }

        /**
         * Returns true when the URI was dealt with here and the WebView must not load it, and
         * false to let the WebView load it. Action URIs are checked first, then the dedicated
         * schemes, then the external-links mode, and last the in-WebView case.
         */
        private boolean handleUrl(final WebView view, final Uri uri) {

            String scheme = uri.getScheme();
            String urlStr = uri.toString();

            // An action URI is always consumed, even when the launch fails and only a toast is
            // shown.
            if (UriChecks.isActionUri(uri)) {
                boolean launched = IntentUtils.launchAction(Website704895.this, uri);
                if(!launched) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayText(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // tel is checked before the external-links flag, so phone links always go to the
            // dialer.
            if("tel".equals(scheme)) {
                Uri newUri = IntentBuilder.prepare(UriChecks.getPhoneUri(uri), 5432);
                launchIntent(Intent.ACTION_DIAL, newUri, R.string.dialer_not_available);
                return true;
            } else if(!externalLinksEnabled &&
                    ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri newUri = IntentBuilder.prepare(uri, 5432);
                launchIntentForUri(newUri, scheme);
                return true;
            } else if("mailto".equals(scheme)) {
                Uri newUri = IntentBuilder.prepare(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, newUri, R.string.no_email_clients_configured);
                return true;
            } else if("geo".equals(scheme)) {
                Uri newUri = IntentBuilder.prepare(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if("market".equals(scheme)) {
                Uri newUri = IntentBuilder.prepare(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if("vnd.youtube".equals(scheme)) {
                Uri newUri = IntentBuilder.prepare(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_url);
                return true;
            } else if(externalLinksEnabled) {
                // Open the link outside of the webview unless it belongs in the webview.
                Uri newUri = null;
                String newUrlStr = null;
                try {
                    // Internal URIs stay in the WebView. Everything else is normalized and handed
                    // to another app, with a toast if no app can take it.
                    if (UriChecks.isInternalUri(uri)) {
                        lastUrl = urlStr;
                        return false;
                    }
                    newUri = IntentBuilder.normalize(uri);
                    newUrlStr = newUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), newUrlStr);
                    }
                    catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = newUrlStr;
                    return true;
                }
                catch (Exception ignored) {
                }
                String toastMsg;
                if(UriChecks.isInternalUri(uri)) {
                    toastMsg = getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.displayText(uri)));
                }
                else if(newUri != null) {
                    toastMsg = getString(R.string.failed_to_open_url, UriChecks.displayText(newUri));
                    Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
                    lastUrl = newUrlStr;
                    return true;
                }
                else {
                    toastMsg = getString(R.string.failed_to_open_url, UriChecks.displayText(uri));
                }
                Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT).show();
                lastUrl = urlStr;
                return true;
            } else {
                // This asset URL always loads inside the WebView.
                if("file:///android_asset/webkit/".equals(urlStr)) {
                    return false;
                }

                if ("about:blank".equalsIgnoreCase(urlStr)) {

                    // This could only happen if we previously saved about:blank as the
                    // lastUrl, implying that something went wrong.
                    // Try to recover by handling or loading the url in lastUrl.
                    Uri parsedUri = Uri.parse(lastUrl);
                    if (parsedUri != null) {
                        String lastScheme = parsedUri.getScheme();
                        // Accepts the schemes with dedicated branches above plus one more custom
                        // scheme. A URL with any of these must be routed through handleUrl again,
                        // because the WebView cannot load it.
                        boolean valid = "mivorio".equals(lastScheme)
                                || "tel".equals(lastScheme)
                                || "mailto".equals(lastScheme)
                                || "geo".equals(lastScheme)
                                || "market".equals(lastScheme)
                                || "vnd.youtube".equals(lastScheme)
                                || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                        if (valid) {
                            // The recursion ends because parsedUri is not about:blank.
                            handleUrl(view, parsedUri);
                            return true;
                        }
                    }
                    view.loadUrl(lastUrl);
                    return true;
                }
                lastUrl = urlStr;
                return false;
            }
        }

        /**
         * API 24+ entry point. Both overloads route through handleUrl, so routing is the same on
         * every version.
         */
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri resourceUri = request.getUrl();
            return handleUrl(view, resourceUri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String urlString) {
            // A null or empty URL is consumed without loading, and lastUrl records it.
            if(urlString != null && !urlString.equals("")) {
                Uri uri = Uri.parse(urlString);
                return handleUrl(view, uri);
            } else {
                lastUrl = urlString;
                return true;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Stops the loading state and the spinner, then writes cookies through the sync
            // manager.
            isPageLoading = false;
            if(refreshItem != null) { android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem); }
            CookieSyncManager.getInstance().sync();

            // If we loaded about:blank, make sure the history has been cleared.
            if(url.equals("about:blank")) {
                // Clearing history after the recovery page means onKeyDown's canGoBack check does
                // not step back into the failed or blank entries.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Only store the current url if we're not in a recovery state,
            // this will prevent leaving the current Url set to a bad url during
            // recovery operations such as handling 'about:blank'.
            if(!url.equals("about:blank")) {
                currentUrl = url;
            }

            // If the menu does not exist yet, onCreateOptionsMenu reads isPageLoading and starts
            // the spinner then.
            isPageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells WebView the app handled the lost renderer. With mWebView null,
            // the null checks in refresh, back, pause, resume and save skip the view.
            if(mWebView != null) {
                // Destroy the current web view.
                mWebView.destroy();
                mWebView = null;
            }

            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks pass the failing URL to showOfflineDialog, which decides
            // whether it was the main page.
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(24)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showOfflineDialog(view, request.getUrl().toString());
        }


        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on mWebView. A missing
     * method, an access failure or an exception thrown inside the call are all ignored, and
     * nothing happens when mWebView is null.
     */
    private void callWebViewMethod(String methodName) {
        if (mWebView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(mWebView);
            } catch (NoSuchMethodException ex) {
                // Method unavailable
            } catch (IllegalAccessException ex) {
                // Method unavailable
            } catch (InvocationTargetException ex) {
                // Method unavailable
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolves the theme only if it is still unset, keeping any value already assigned.
        if(appTheme == -1) {
            appTheme = ThemeUtils.getThemeId(this);
        }

        setToolbarTitle(R.string.Website704895_activity_title);

        // Allow the webview to manage cookies.
        CookieSyncManager.createInstance(this);

        mWebView = (WebView)findViewById(R.id.webView1);

        mWebView.setWebChromeClient(new ChromeClient());

        // Location is enabled in the WebView only when the flag is set; otherwise the settings
        // default stays.
        if(geolocationEnabled) { mWebView.getSettings().setGeolocationEnabled(true); }
        mWebView.setWebViewClient(new PageClient());

        // Always enable JavaScript!
        mWebView.getSettings().setJavaScriptEnabled(true);

        // Allow window.open() from JavaScript.
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        mWebView.getSettings().setLightTouchEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);

        // Builds the database path from the package name, e.g. package p gives
        // /data/data/p/databases/.
        mWebView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        mWebView.getSettings().setDomStorageEnabled(true);

        // Enable mixed-mode, which allows HTTPS-hosted pages to reference HTTP content.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(2); // 2 == MIXED_CONTENT_COMPATIBILITY_MODE
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }

        // Only over SDK 7
        if(Build.VERSION.SDK_INT > 7) {
            // Plugins are switched on for SDK levels above 7.
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom
        mWebView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Zoom gestures follow zoomEnabled, but the on-screen zoom buttons are always hidden.
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setSupportZoom(zoomEnabled);
        mWebView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        mWebView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hand downloads to another app, or open the url externally if none can take them
        mWebView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Sends the download as a view intent with its MIME type. If no activity accepts
                // it, the raw URL is opened through IntentUtils instead.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(mWebView.getContext(), url);
                }
            }
        });

        String optionFile = "";
        Intent intent = getIntent();
        if(intent != null) {
            optionFile = intent.getStringExtra("com.mivorio.dev710560.app928037.NAVIGATION_PAGE");
        }

        if (optionFile != null && ! optionFile.equals("")) {
            optionFile = "file:///android_asset/Website704895" + optionFile;
            mWebView.loadUrl(optionFile);
        } else if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        } else {
            String startUrl = getString(R.string.Website704895_webview_content);
            mWebView.loadUrl(startUrl);
        }

        // Show the ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads content into contentAdLayout here, and again from onDelayedAdLoad.
        AdManager.loadAd(this, layout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout, AdConfig.AdPosition.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The menu can be created after loading has started, so the spinner is started here if
        // isPageLoading is already true.
        refreshItem = menu.findItem(R.id.refresh);
        if(isPageLoading) { startRefreshAnimation(); }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh:
                // Loads currentUrl instead of calling reload. After an offline recovery to
                // about:blank this goes back to the failed page; reload is used only when no page
                // has started yet.
                if(mWebView != null) {
                    if(currentUrl != null) {
                        mWebView.loadUrl(currentUrl);
                    } else {
                        mWebView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the BACK key and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        // If it wasn't the BACK key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // Pause any webview activity e.g. audio/video
        super.onPause();
        // Forwards the pause to the WebView, stops cookie syncing, and clears isResumed so offline
        // dialogs are held back.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        isResumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the location request. The page is granted access only if every result is a
            // grant, and empty results count as a denial. The pending prompt is cleared so a later
            // result cannot answer it twice.
            case 1: {
                if (geoCallback != null && geoOrigin != null) {
                    boolean locationAllowed = false;
                    if (grantResults.length > 0) {
                        // Check to see if all of the permissions were granted.
                        locationAllowed = true;
                        for (int result : grantResults) {
                            if (result != PackageManager.PERMISSION_GRANTED) {
                                locationAllowed = false;
                                break;
                            }
                        }
                    }
                    geoCallback.invoke(geoOrigin, locationAllowed, false);
                    geoCallback = null;
                    geoOrigin = null;
                    return;
                }
                // With no pending prompt, the result goes to the superclass unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: resumes the WebView, restarts cookie syncing and allows offline dialogs
        // again.
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        isResumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mWebView != null) {
            // The saved WebView state comes back through onCreate's restoreState branch, but only
            // when no navigation extra is present.
            mWebView.saveState(outState);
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

}
