package com.mivorio.dev710560.app928037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteScreensTest {
    /**
     * Class simple names of the screens; each also names a string resource <screen>_activity_title
     * and an asset folder <screen>/ holding index.html.
     */
    private static final String[] SCREENS = {"Website704864", "Website704895"};

    /** Opens the home screen, taps the row with the screen's title and opens what that starts. */
    private static MivorioActivity openFromHome(String screen) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.screen_list);
        // The resource name is built at run time, for example "Website704864_activity_title";
        // getIdentifier gives 0 when it is absent, and getString then throws.
        String title = home.getString(home.getResources().getIdentifier(screen + "_activity_title", "string", home.getPackageName()));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i))) {
                // Clicking the row should start the screen; that started intent is taken from the
                // home shadow and built into a live activity.
                list.performItemClick(list.getChildAt(i), i, i);
                return start(shadowOf(home).getNextStartedActivity());
            }
        }
        throw new AssertionError("home does not list " + title);
    }

    @SuppressWarnings("unchecked")
    private static MivorioActivity start(Intent intent) throws Exception {
        // Resolves the class from the intent's component, so the same helper opens screens started
        // by home or by a "mivorio:" link.
        Class<? extends MivorioActivity> cls = (Class<? extends MivorioActivity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, resume and visible, so the WebView and its client exist when
        // the caller gets the activity.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity activity) {
        // The client the screen installed on its WebView; tests invoke its callbacks directly
        // instead of loading real pages.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    @Test
    public void homeListsBothScreensAndOpensTheOneTapped() throws Exception {
        for (String screen : SCREENS) {
            Activity opened = openFromHome(screen);
            assertEquals(screen, opened.getClass().getSimpleName());
            assertEquals(opened.getString(opened.getResources().getIdentifier(screen + "_activity_title", "string",
                    opened.getPackageName())), opened.getTitle().toString());
        }
    }

    @Test
    public void upReturnsHome() throws Exception {
        for (String screen : SCREENS) {
            MivorioActivity activity = openFromHome(screen);
            ActionBar bar = activity.getSupportActionBar();
            // The up arrow must be enabled in the action bar.
            assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

            // android.R.id.home is the menu id that the up arrow sends.
            shadowOf(activity).clickMenuItem(android.R.id.home);

            Intent up = shadowOf(activity).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
            // CLEAR_TOP brings back the existing home instead of stacking a new one, and the
            // screen itself must finish.
            assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void loadsItsPageAndTheAppLinksPage() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = openFromHome(screen);
            String page = "file:///android_asset/" + screen + "/index.html";
            assertEquals(page, shadowOf(webView(activity)).getLastLoadedUrl());
            // Opening and closing the asset throws if the file is absent, proving the loaded url
            // points at a real page.
            activity.getAssets().open(screen + "/index.html").close();

            // a "mivorio:" link opens the named screen at the page it gives (NAVIGATION_PAGE)
            assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "mivorio://" + screen + "/contact.html"));
            Activity linked = start(shadowOf(activity).getNextStartedActivity());
            assertEquals("file:///android_asset/" + screen + "/contact.html", shadowOf(webView(linked)).getLastLoadedUrl());

            // An unknown screen name starts nothing; the toast repeats the whole link through
            // failed_to_open_url.
            client(activity).shouldOverrideUrlLoading(webView(activity), "mivorio://NoSuchScreen/x.html");
            assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen/x.html"),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refreshShowsTheSpinnerAndReloadsTheCurrentPage() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = openFromHome(screen);
            WebView web = webView(activity);
            String contact = "file:///android_asset/" + screen + "/contact.html";
            // Builds the options menu and drains the looper so the refresh item exists before page
            // events arrive.
            activity.invalidateOptionsMenu();
            ShadowLooper.idleMainLooper();

            // the page's own link: the WebView loads it itself and reports it
            assertFalse(client(activity).shouldOverrideUrlLoading(web, contact));
            // Page start expands the refresh item's action view (the spinner); page finish
            // collapses it.
            client(activity).onPageStarted(web, contact, null);
            // refreshItem is read from each screen class separately, hence one cast per class.
            android.view.MenuItem refresh = activity instanceof Website704864
                    ? ((Website704864) activity).refreshItem : ((Website704895) activity).refreshItem;
            assertTrue(refresh.isActionViewExpanded());
            client(activity).onPageFinished(web, contact);
            assertFalse(refresh.isActionViewExpanded());

            // Refresh reloads the page last reported, contact.html, not the first page.
            shadowOf(activity).clickMenuItem(R.id.refresh);
            assertEquals(contact, shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void backStepsThroughThePageHistoryThenLeaves() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = openFromHome(screen);
            ShadowWebView web = shadowOf(webView(activity));
            // Two history entries allow exactly one back step inside the WebView.
            web.pushEntryToHistory("file:///android_asset/" + screen + "/index.html");
            web.pushEntryToHistory("file:///android_asset/" + screen + "/contact.html");

            // The first back goes back in the WebView and leaves the screen open.
            pressBack(activity);
            assertEquals(1, web.getGoBackInvocations());
            assertEquals("file:///android_asset/" + screen + "/index.html", webView(activity).getUrl());
            assertFalse(activity.isFinishing());

            // With one entry left, back finishes the screen.
            pressBack(activity);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void backAfterTheRendererIsGoneLeaves() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = openFromHome(screen);
            // The client must claim the renderer loss (return true); back afterwards must finish
            // the screen at once.
            assertTrue(client(activity).onRenderProcessGone(webView(activity), null));
            pressBack(activity);
            assertTrue(activity.isFinishing());
        }
    }

    private static void pressBack(Activity activity) {
        // Both down and up are sent, since back handling may act on either event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A device with a dialer and a mail app, and no store app. */
    private static void installDialerAndMail() {
        // With activity checking on, startActivity throws when no installed activity matches, so
        // the market link finds no handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Each pair is an action and the data scheme its app answers.
        String[][] apps = {{Intent.ACTION_DIAL, "tel"}, {Intent.ACTION_VIEW, "mailto"}};
        for (String[] app : apps) {
            // Component names are made from the scheme, for example device.tel and
            // device.tel.Main.
            ComponentName component = new ComponentName("device." + app[1], "device." + app[1] + ".Main");
            IntentFilter filter = new IntentFilter(app[0]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(app[1]);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
        }
    }

    @Test
    public void linksGoToOtherAppsOrTellThatNoneAnswers() throws Exception {
        installDialerAndMail();
        for (String screen : SCREENS) {
            Activity activity = openFromHome(screen);
            WebView web = webView(activity);

            assertTrue(client(activity).shouldOverrideUrlLoading(web, "mailto:info@example.com"));
            Intent mail = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, mail.getAction());
            assertEquals("mailto:info@example.com", mail.getDataString());

            // Spaces and parentheses are stripped before dialing: "+1 (555) 0100" becomes
            // "tel:+15550100".
            assertTrue(client(activity).shouldOverrideUrlLoading(web, "tel:+1 (555) 0100"));
            Intent dial = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:+15550100", dial.getDataString());

            // With no store app the link is still claimed, but it shows the no-app toast and
            // starts nothing.
            assertTrue(client(activity).shouldOverrideUrlLoading(web, "market://details?id=com.example"));
            assertEquals(activity.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void aFailedPageOffersRetry() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = openFromHome(screen);
            WebView web = webView(activity);
            String page = "file:///android_asset/" + screen + "/index.html";
            client(activity).onPageStarted(web, page, null);

            // A host-lookup error replaces the page with about:blank and shows a dialog.
            client(activity).onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
            assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertNotNull(dialog);
            assertTrue(dialog.isShowing());

            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Drains the looper so the work posted by the retry button runs; the failed page must
            // then be loaded again.
            ShadowLooper.idleMainLooper();
            assertEquals(page, shadowOf(web).getLastLoadedUrl());
        }
    }
}
