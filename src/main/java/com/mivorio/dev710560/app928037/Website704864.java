/*
 * Hosts one WebView that opens either a bundled asset page named by an intent extra or a
 * configured start URL, restoring saved WebView state when there is some. A chrome client grows
 * the page database quota and handles page geolocation prompts through Android runtime
 * permissions. While a request is open it keeps the WebView callback and origin in fields until
 * onRequestPermissionsResult answers request code 1. A view client sends links with special
 * schemes to other apps through intents and lets the WebView load the rest. When the current page
 * fails, it swaps in about:blank and offers a retry dialog. Page start and finish drive the
 * pageLoading flag and the toolbar refresh spinner, and the lifecycle callbacks pause and resume
 * the WebView and cookie syncing.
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

public class Website704864 extends MivorioActivity 
{
	/**
	 * Both location permissions are requested together under request code 1, and
	 * onRequestPermissionsResult counts the request as granted only if every returned entry is
	 * granted.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	WebView webView;
	/**
	 * Stays null until onCreateOptionsMenu inflates the menu, so every spinner call checks it
	 * first.
	 */
	MenuItem refreshItem;	
	/**
	 * Last URL whose load started, never about:blank; refresh and retry reload it, and
	 * handleLoadError uses it to pick out failures of the main page.
	 */
	private String currentUrl;
	/**
	 * True between onResume and onPause; the no-connection dialog is only shown while it is true.
	 */
	private boolean resumed;	
	/**
	 * Filled from the theme id in onCreate only while it still holds -1.
	 */
	int adSlot = -1;
	private int lastValue = -1;
	/**
	 * When true, sms links skip their own branch in handleUrlScheme, and URLs that are not
	 * internal are opened in an outside app.
	 */
	private boolean openExternally = false;
	private boolean pageLoading = false;
	/**
	 * When false, onCreate leaves WebView geolocation off and the chrome client denies every page
	 * prompt at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives all five zoom settings in onCreate together.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Set together with pendingLocationOrigin when a permission request starts, then read and
	 * cleared in onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;		
	

	/**
	 * Looks up a public no-argument WebView method by name through reflection and invokes it. A
	 * missing method, an access failure or an exception thrown by the method is swallowed, and a
	 * null webView, for example after the render process is gone, makes it a no-op.
	 */
	private void callWebViewMethod(String name) 
	{
		if (webView == null)
			return;
		
		try 
		{
			final Method method = WebView.class.getMethod(name);
			method.invoke(webView);
		}
		catch (NoSuchMethodException e) {
		}
		catch (IllegalAccessException e) {
		}
		catch (InvocationTargetException e) {
		}
	}	
	
	
	/**
	 * Expands the refresh item's action view to show loading; before the menu exists nothing
	 * happens, and onCreateOptionsMenu starts the spinner later if a load is still running.
	 */
	protected final void startRefreshSpinner()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);		
	}
	
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Website704864_activity_title);
	}

	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	
	/**
	 * The candidate parent activities come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() 
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	
	@Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	}

	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		if (adSlot == -1)
			adSlot = ThemeUtils.getThemeId(this);
		
		setToolbarTitle(R.string.Website704864_activity_title);
		
        // onResume, onPause and onPageFinished all call CookieSyncManager.getInstance(), so the
        // instance has to be created here first.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        // Only turned on when the flag is set; the chrome client checks the same flag again for
        // each prompt.
        if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
        
        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        
		webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, so a package a.b gives /data/data/a.b/databases/.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);
		
        // The mixed content mode and third-party cookie calls are only made on API 21 and above.
        if ((Build.VERSION.SDK_INT >= 21))
        {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }        
        
        if (Build.VERSION.SDK_INT > 7) 
        {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // All zoom settings are controlled by the same property.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Pinch zoom stays on through the built-in controls, but the on-screen zoom buttons are
		// hidden.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is handed to any app that can view its MIME type; if none can, the bare URL
		// goes to IntentUtils.openUrl instead.
		webView.setDownloadListener(new DownloadListener() 
		{
			@Override
			public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) 
			{
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setDataAndType(Uri.parse(url), mimetype);
		        
		        try
		        {
                    startActivity(intent);
		        }
		        catch (ActivityNotFoundException e)
		        {
		        	IntentUtils.openUrl(webView.getContext(), url);
		        }
			}
		});	
        
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null)
			navigationPage = intent.getStringExtra("com.mivorio.dev710560.app928037.NAVIGATION_PAGE");
        
        if (navigationPage == null || navigationPage.equals(""))
        {
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
	        else
				webView.loadUrl(getString(R.string.Website704864_webview_content));
        }
        else
        {
        	String page = "file:///android_asset/Website704864".concat(navigationPage);
        	webView.loadUrl(page);
        }
        
        // The content ad is requested here and again when onDelayedAdLoad fires.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.webview_options_menu, menu);	    
	    // If a page started loading before the menu existed, the spinner is started now, because
	    // startRefreshSpinner could not reach the item earlier.
	    refreshItem = menu.findItem(R.id.refresh);
	    
	    if (pageLoading)
	    	startRefreshSpinner();

	    return super.onCreateOptionsMenu(menu);
	}	
	
	
	@Override
	public void onDelayedAdLoad() 
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}	

	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The back key walks WebView history first. Only when there is no history, or the WebView
		// is gone, does it fall to the default handling. onPageFinished clears history on
		// about:blank, so after a failed load back does not step through the blank page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) 
		{
			webView.goBack();
			
	        return true;
	    }
	    
		return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Only the refresh item is handled here; everything else goes to the superclass.
		if (item.getItemId() != R.id.refresh)
			return super.onOptionsItemSelected(item);
		
		// Loading currentUrl matters after an error: the WebView then shows about:blank, and
		// reload would only reload that blank page.
		if (webView != null) 
		{
			// Reload via the last started URL where one is known.
			if (currentUrl != null)
				webView.loadUrl(currentUrl);
			else
				webView.reload();
		}

		return true;
	}

	
	@Override
	public void onPause() 
	{
		super.onPause();
		// The WebView is paused through reflection, and with resumed set to false no error dialog
		// opens while the activity is in the background.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		// NOTE: Request code 1 is used in ChromeClient.onGeolocationPermissionsShowPrompt
	    switch (requestCode)
	    {
	        // The grant counts only if grantResults is non-empty and every entry is granted, so an
	        // empty result counts as denial. The callback is invoked with retain false, so the
	        // WebView does not remember the decision. Both fields are then cleared so the next
	        // prompt starts fresh.
	        case 1: 
	        {
	    		if ((pendingLocationCallback != null) && (pendingLocationOrigin != null))
	    		{
		    		boolean granted = false;
		    		if (grantResults.length > 0)
		    		{
		    			granted = true;
		    			
		    			for (int idx: grantResults)
		    				if (idx != PackageManager.PERMISSION_GRANTED)
		    					granted = false;
		    		}
		    	
		    		pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
		    		pendingLocationCallback = null;
		    		pendingLocationOrigin = null;
		    		// This break sits inside the if, so when no prompt is pending, control falls
		    		// through into the default case and the superclass gets the result.
		    		break;
	    		}
	        }
	        
	        default:
	        {
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
	        }
	    }
	}	
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Mirrors onPause: the WebView is resumed through reflection, cookie syncing restarts, and
		// error dialogs are allowed again.
		callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	
	/**
	 * Only the WebView back-forward state goes into the bundle; onCreate restores it when no
	 * navigation extra is given.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Deliberately not calling through to the super-class.
		if (webView != null)
			webView.saveState(outState);
	}

	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	

	@Override
	public void onStop()
	{
		super.onStop();
	}	
	
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}	
	
	
    final class ChromeClient extends WebChromeClient
    {  
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota,  WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size, so a database estimated at 5 MB gets a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }        
        
		/**
		 * The checks run in order: with the flag off the prompt is denied, with both permissions
		 * already held it is allowed, and otherwise the callback is parked and a permission
		 * request is started.
		 */
		@Override
    	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (!geolocationEnabled)
			{
	    		callback.invoke(origin, false, false);
	    		return;
			}
			else if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website704864.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && 
					 (android.support.v4.content.ContextCompat.checkSelfPermission(Website704864.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
			{
	    		callback.invoke(origin, true, false);
	    		return;
			}
				
			// A new prompt overwrites one that is still unanswered; the dialog listeners and
			// onRequestPermissionsResult read these fields.
			pendingLocationCallback = callback;
			pendingLocationOrigin = origin;

			// Show a warning to the user about why the dialog is being shown.
			// Basically a pass-through to the Permissions requests routines.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(Website704864.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
				!ActivityCompat.shouldShowRequestPermissionRationale(Website704864.this, Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				// When neither permission needs a rationale, the system request starts at once,
				// and its answer comes back in onRequestPermissionsResult under code 1.
				ActivityCompat.requestPermissions(Website704864.this, locationPermissions, 1);
			}
			else
			{
				// OK in the rationale dialog goes on to the system request; Cancel or dismissing
				// the dialog denies the page without asking the system.
				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() 
				{
		        	@Override
		            public void onClick(DialogInterface dialog, int button) 
			        {
		            	switch(button)
		            	{
		            		case DialogInterface.BUTTON_NEGATIVE:
		            		{
		            			pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
		            			break;
		            		}
		            		
		            		case DialogInterface.BUTTON_POSITIVE:
		            		{
		            			ActivityCompat.requestPermissions(Website704864.this, locationPermissions, 1);
		            			break;
		            		}
		            	}
		            }
		        };
		        
		        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() 
		        {
					@Override
					public void onCancel(DialogInterface dialog) 
					{
            			pendingLocationCallback.invoke(pendingLocationOrigin, false, false);						
					}
				};
					
		        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Website704864.this);
		        alert.setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
			}
		}
	}
	
	
    final class WebClient extends WebViewClient 
    {  
        /**
         * Last URL this client sent somewhere; when navigation reaches about:blank it is replayed,
         * either launched again or reloaded.
         */
        String lastNavigatedUrl = "";

        
        /**
         * Reacts only when the failing URL equals currentUrl, so failures of other URLs are
         * ignored. The page is replaced with about:blank, which onPageStarted does not record, so
         * currentUrl still holds the URL for Retry. The dialog is skipped when the activity is
         * paused or finishing.
         */
        private void handleLoadError(final WebView view, String failingUrl)
        {
			if ((currentUrl == null) || (!currentUrl.equals(failingUrl)))
				return;
				
			view.loadUrl("about:blank");
        	
			if (!resumed || isFinishing())
				return;

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website704864.this);
	        builder.setTitle("No Internet connection");
	        builder.setMessage("Please check your connection and try again.");	
	        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() 
	        {
	            @Override
	            public void onClick(DialogInterface dialog, int which) 
	            {
	    			// Retry loads currentUrl again rather than the blank page now shown.
	    			if (currentUrl != null)
	    				view.loadUrl(currentUrl);
	            } 
	        });
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
	        {
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) 
	        	{
	        		dialog.dismiss();
	        	}
	        });
	        
	        android.support.v7.app.AlertDialog dialog = builder.create();
	        dialog.show();
        }        
        
        /**
         * Records the URI as lastNavigatedUrl before trying. Any exception from building or
         * starting the intent shows a toast and returns false.
         */
        private boolean startExternalIntent(Uri uri, String scheme)
        {
    		lastNavigatedUrl = uri.toString();
    		
    		try
    		{
    			Intent intent = IntentUtils.createIntent(uri, scheme);
    			startActivity(intent);
    			return true;
    		}
    		catch (Exception e)
    		{
				Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
				toast.show();
    			return false;
    		}        	
        }
        
        /**
         * Returns true when the WebView must not load the URI itself, and false to let it load.
         * The checks run in order, so action URIs are tried before any scheme test, and the
         * openExternally branch comes before the about:blank case.
         */
        private boolean handleUrlScheme(WebView view, Uri uri)
        {
    		String scheme = uri.getScheme();
    		String stringUri = uri.toString();
    		
    		if (UriChecks.isActionUri(uri))
    		{
        		if (!IntentUtils.launchAction(Website704864.this, uri))
        		{
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,UriChecks.displayText(uri)), Toast.LENGTH_SHORT);
					toast.show();        			
        		}
        		
        		lastNavigatedUrl = uri.toString();
        		return true;
    		}
    		else if ("tel".equals(scheme))
    		{
    			// tel links open the dialer with the prepared phone URI instead of placing a call.
    			launchActivity(Intent.ACTION_DIAL, IntentBuilder.prepare(UriChecks.getPhoneUri(uri), 5432), R.string.dialer_not_available);
    			return true;
    		}
    		else if ((!openExternally) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
    		{
    			// Only reached while openExternally is false; with it true, sms links go to the
    			// openExternally branch.
    			startExternalIntent(IntentBuilder.prepare(uri, 5432), scheme);
    			return true;
    		}
    		else if (("mailto".equals(scheme)))
    		{
    			launchActivity(Intent.ACTION_VIEW, IntentBuilder.prepare(uri, 5418), R.string.no_email_clients_configured);
    			return true;
    		}
    		else if (("geo".equals(scheme)))
    		{
    			launchActivity(Intent.ACTION_VIEW, IntentBuilder.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
    			return true;
    		}
    		else if (("market".equals(scheme)))
    		{
    			launchActivity(Intent.ACTION_VIEW, IntentBuilder.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
    			return true;
    		}
    		else if (("vnd.youtube".equals(scheme)))
    		{
    			launchActivity(Intent.ACTION_VIEW, IntentBuilder.prepare(uri, 5383), R.string.no_app_found_to_open_url);
    			return true;
    		}
    		else if (openExternally)
    		{
    			// Internal URIs are recorded and loaded by the WebView. Others are normalized and
    			// opened outside. If no app can open them, a toast is shown, but the result is
    			// still true, so the WebView does not load them.
    			Uri internalUri = null;
    			String internalUrl = null;
    			
    			try
    			{
    				if (UriChecks.isInternalUri(uri))
    				{
    					lastNavigatedUrl = stringUri;
    					return false;
    				}
    				
    				internalUri = IntentBuilder.normalize(uri);
    				internalUrl = internalUri.toString();
    				
        			try
        			{
        				IntentUtils.openUrl(view.getContext(), internalUrl);
        			}
        			catch (ActivityNotFoundException e) 
        			{
    					Toast toast = Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT);
    					toast.show();
        			}
        			
    				lastNavigatedUrl = internalUrl;
    				return true;        				
    			}
    			catch (Exception e)
    			{
    				// The toast depends on how far the attempt got: internal URIs show their
    				// formatted text, and a URI that was already normalized shows and records the
    				// normalized form. Otherwise the raw URI is shown. Every branch returns true.
    				if (UriChecks.isInternalUri(uri))
    				{
    					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.displayText(uri))), Toast.LENGTH_SHORT);
    					toast.show();
    				}
    				else if (internalUri != null)
    				{
    					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,UriChecks.displayText(internalUri)), Toast.LENGTH_SHORT);
    					toast.show();
    					lastNavigatedUrl = internalUrl;
    					return true;
    				}
    				else
    				{
    					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayText(uri)), Toast.LENGTH_SHORT);
    					toast.show();
    				}				
    				
    				lastNavigatedUrl = stringUri;
    				return true;
    			}
    		}
    		else if ("file:///android_asset/webkit/".equals(stringUri))
    		{
    			// The bare asset webkit directory URL is loaded by the WebView.
    			return false;
    		}
			else if ("about:blank".equalsIgnoreCase(stringUri))
			{
				// On about:blank, replay the last launchable Uri, or reload the
				// last URL otherwise.
				Uri lastUri = Uri.parse(lastNavigatedUrl);
				// The last URI is launched again if its scheme is in a fixed list, so tel:123
				// opens the dialer again. Any other URI, such as an https page, is loaded again.
				// Either way true keeps the blank page from loading through this path.
				if (lastUri != null)
				{
					boolean launchableAction = false;
					String lastScheme = lastUri.getScheme();
	    			if ("mivorio".equals(lastScheme))	
						launchableAction = true;
	    			else if ("tel".equals(lastScheme))
						launchableAction = true;
	    			else if ("mailto".equals(lastScheme))
						launchableAction = true;
	    			else if ("geo".equals(lastScheme))
						launchableAction = true;
	    			else if ("market".equals(lastScheme))
						launchableAction = true;
	    			else if ("vnd.youtube".equals(lastScheme))
						launchableAction = true;		    		
	    			else if ("sms".equals(lastScheme))
						launchableAction = true;
	    			else if ("smsto".equals(lastScheme))
						launchableAction = true;
					
					if (launchableAction)
						handleUrlScheme(view, lastUri);
					else 
						view.loadUrl(lastNavigatedUrl);
				}					
				
				return true;
			}
			
			// Any other URL is recorded and left to the WebView.
			lastNavigatedUrl = stringUri;
			return false;        	
        }
        
        /**
         * Records the URI, then starts the intent. On any exception it shows the given message,
         * unless the resource id is 0, and returns false.
         */
        private boolean launchActivity(String action, Uri uri, int nullActivityMessageResource)
        {
    		lastNavigatedUrl = uri.toString();
    		
    		try
    		{
    			Intent intent = new Intent(action, uri);
    			startActivity(intent);
    			return true;
    		}
    		catch (Exception e)
    		{
    			if (nullActivityMessageResource != 0)
    			{
					Toast toast = Toast.makeText(getApplicationContext(), nullActivityMessageResource, Toast.LENGTH_SHORT);
					toast.show();
    			}
    			
    			return false;
    		}
        }        
        
        @Override
        public void onLoadResource(WebView view, String url) 
        {
        }
        
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			// Stops the spinner and flushes cookies. Clearing history on about:blank drops
			// everything before it, so back cannot return to the failed page.
			pageLoading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			
			CookieSyncManager.getInstance().sync();
			
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap icon) 
		{			
			// about:blank is not recorded, so refresh, retry and error matching keep pointing at
			// the last real URL.
			if (!url.equals("about:blank"))
				currentUrl = url;
			
			pageLoading = true;
			startRefreshSpinner();
		}		
		
		
		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) 
		{
			// Passes the failing URL on; handleLoadError decides whether it is the current page.
			handleLoadError(view, failingUrl);
		}
        
        
        /**
         * This newer callback can report failures for subresources too; handleLoadError drops
         * those because their URL differs from currentUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) 
		{
        	int errorCode = error.getErrorCode();
        	Uri url = request.getUrl();
        	handleLoadError(view, url.toString());
		}
        
		
		/**
		 * Destroys the WebView and clears the field. Returning true tells the framework the loss
		 * was handled, and the null checks elsewhere then turn later WebView calls into no-ops.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) 
		{					
			if (webView != null)
			{
				// Release the WebView whose render process has gone.
				webView.destroy();
				webView = null;
			}				
			
			return true;
		}
		
		
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) 
        {
            // The default implementation returns null, which lets the WebView fetch the resource
            // itself.
            WebResourceResponse response = super.shouldInterceptRequest(view, url);
            return response;
        }
        
        
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) 
        {
        	// Hands the request URL to the same scheme routing as the legacy overload.
        	Uri uri = request.getUrl();
        	return handleUrlScheme(view, uri);
        }
        

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
        	// A null or empty URL is recorded, and true is returned so nothing is loaded; any
        	// other URL goes through handleUrlScheme.
        	if ((url == null) || (url.equals("")))
        		lastNavigatedUrl = url;
        	else
        	{
        		Uri uri = Uri.parse(url);
                return handleUrlScheme(view, uri);
        	}
        	
        	return true;
        }
        
    }	
    
}
