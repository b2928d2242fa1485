/*
 * Runs the app interactively or from a script under Robolectric by starting one JUnit test,
 * Session.run, from main and passing the commands through a system property. Session fakes the
 * device (other apps, storage, media durations, WAV tags, a stub server with the track lists'
 * data), opens the launcher activity and then dispatches each command through perform. After each
 * command that acts, settle runs started services and the main looper, follows activities the app
 * started, and pops finished ones. A list of activity controllers acts as the back stack, and one
 * map of service controllers holds both bound and started services.
 */
package com.mivorio.dev710560.app928037;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/**
 * The app's start (README): runs the MAIN/LAUNCHER activity under Robolectric, as its host,
 * outside the tests, and follows commands given as arguments, or one a line from stdin when the
 * only argument is "-":
 *   print                 the screen: title, visible texts and ids, checked states, list rows,
 *                         the options menu, the dialog if one shows, the latest toast
 *   click TEXT|ID         click the view showing TEXT (or its description), or with that id;
 *                         a list scrolls to a row it does not show yet
 *   longclick TEXT|ID     long-click it (a list row opens its context menu)
 *   menu [TITLE]          list the options menu, or pick the item with that title
 *   seek MS               drag the seek bar to MS
 *   notification          tap the playback notification
 *   up                    the action bar's Up arrow
 *   back                  press back
 *   link URL              follow a link on the page the WebView shows
 *   wait [MS]             let time pass (default 1000 ms): the main looper and started services
 *   quit
 * Activities the app starts for other apps are printed with their action, data and extras.
 * The host stands in for the device: a WebView shows a shipped page's text and links; there is a
 * dialer, a mail app, a messages app and a browser but no map or store app; external storage is
 * mounted; the media player gives each track a duration (2 s, a live stream an hour), and its tag
 * reader a WAV file's INFO tags; the servers the track lists name are the stub server
 * (stubs/server) with the lists' data.
 * Tests drive the app through the same session. Not a test itself: surefire's includes skip it.
 */
public final class LaunchApp {
    /**
     * With no arguments the session just prints the first screen; arguments are joined with
     * newlines and split again in run, so one argument holding a newline becomes two commands.
     */
    public static void main(String[] args) throws Exception {
        // The session runs in Robolectric's class loader: statics set here are not seen there.
        System.setProperty("app.commands", String.join("\n", args.length == 0 ? new String[] {"print"} : args));
        // Going through JUnitCore lets RobolectricTestRunner build the sandbox and apply Session's
        // Config before run executes.
        Result result = new JUnitCore().run(Request.method(Session.class, "run"));
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // The exit status is 0 only when the session finished without a failure, so scripts can
        // detect a crash.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Fixes a 360x640 dp screen at mdpi, so layouts do not depend on Robolectric's default screen,
     * and adds the AndroidDialogs shadows.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-mdpi", shadows = AndroidDialogs.class)
    public static class Session {
        /**
         * The back stack, bottom first: top() is the last entry, and every screen in it is created
         * and not yet destroyed.
         */
        private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        /** The last url each WebView was asked to load, so that each new one enters its history. */
        private final Map<WebView, String> loaded = new IdentityHashMap<>();
        /**
         * Keyed by class name. bindable and runStartedServices share this map, so a start intent
         * for the bound playback service reaches the instance activities are bound to.
         */
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        /**
         * Each entry is the describe() text of an intent the app started for an activity outside
         * its package.
         */
        private final List<String> otherApps = new ArrayList<>();
        private int startId;
        /**
         * Package-private so tests driving the session can add or close routes.
         */
        StubServer server;

        /**
         * Launch happens before commands are read, so the first command already sees the launcher
         * screen. Stdin mode ends on end of input, on "quit", or when perform reports the app
         * closed; close runs however the loop ends.
         */
        @Test
        public void run() throws Exception {
            launch();
            String[] commands = System.getProperty("app.commands", "print").split("\n");
            try {
                if (commands.length == 1 && commands[0].equals("-")) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                    prompt();
                    for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); prompt()) {
                        if (!perform(line.trim())) {
                            break;
                        }
                    }
                } else {
                    for (String c : commands) {
                        if (!perform(c.trim())) {
                            break;
                        }
                    }
                }
            } finally {
                close();
            }
        }

        /** Closes what is open, as the system does when the app's process ends: screens, services, servers. */
        void close() {
            // Screens close from the top down; the check skips any screen already destroyed so it
            // is not destroyed twice.
            while (!stack.isEmpty()) {
                ActivityController<? extends Activity> screen = stack.remove(stack.size() - 1);
                if (!screen.get().isDestroyed()) {
                    screen.pause().stop().destroy();
                }
            }
            for (ServiceController<? extends Service> service : services.values()) {
                service.destroy();
            }
            if (server != null) {
                server.close();
            }
        }

        private static void prompt() {
            System.out.print("> ");
            System.out.flush();
        }

        /** Sets the device up and opens the launcher activity, as a tap on the app's icon does. */
        void launch() throws Exception {
            Context app = RuntimeEnvironment.getApplication();
            installOtherApps();
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            java.util.Set<DataSource> streams = new java.util.HashSet<>();
            server = serveListsData(streams);
            // Sources registered as live streams report 3,600,000 ms (one hour) and all others
            // 2000 ms, each with a 100 ms preparation delay.
            ShadowMediaPlayer.setMediaInfoProvider(source -> streams.contains(source)
                    ? new ShadowMediaPlayer.MediaInfo(3_600_000, 100) : new ShadowMediaPlayer.MediaInfo(2000, 100));
            // An asset opened by file descriptor becomes the source "asset@" plus its offset, the
            // same key tagAssets uses, so tags registered for an asset are found when the player
            // opens it.
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            tagAssets(app, "");
            bindable(AudioService.class);
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // The first activity that resolves for MAIN/LAUNCHER in the app's own package is
            // opened, as the home screen would.
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
            if (found.isEmpty()) {
                throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
            }
            open(found.get(0).activityInfo.name, launch);
            settle();
        }

        /** The device's other apps: a dialer, a mail app, messages and a browser; no map or store app. */
        private static void installOtherApps() {
            // With activity checking on, starting an activity no app handles throws
            // ActivityNotFoundException, as on a device without a map or store app.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            addApp("dialer", Intent.ACTION_DIAL, "tel");
            addApp("mail", Intent.ACTION_VIEW, "mailto");
            addApp("messages", Intent.ACTION_SENDTO, "smsto");
            addApp("browser", Intent.ACTION_VIEW, "http");
            addApp("browser", Intent.ACTION_VIEW, "https");
            // The share target accepts ACTION_SEND of text/plain with no data scheme, so it
            // resolves plain-text shares.
            ComponentName share = new ComponentName("device.share", "device.share.Main");
            IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
            send.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                send.addDataType("text/plain");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalStateException(e);
            }
            packages().addActivityIfNotPresent(share);
            packages().addIntentFilterForActivity(share, send);
        }

        private static ShadowPackageManager packages() {
            return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        }

        private static void addApp(String name, String action, String scheme) {
            ComponentName component = new ComponentName("device." + name, "device." + name + ".Main");
            IntentFilter filter = new IntentFilter(action);
            // Implicit startActivity resolves with the default category, so a filter without it
            // would never match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(scheme);
            packages().addActivityIfNotPresent(component);
            packages().addIntentFilterForActivity(component, filter);
        }

        /** The shipped WAV tracks under folder, tagged for the device's tag reader. */
        private static void tagAssets(Context app, String folder) throws Exception {
            // Entries ending in .wav are tagged; entries without a dot are taken as folders and
            // walked; files with any other extension are skipped.
            for (String name : app.getAssets().list(folder)) {
                String path = folder.isEmpty() ? name : folder + "/" + name;
                if (name.endsWith(".wav")) {
                    try (android.content.res.AssetFileDescriptor asset = app.getAssets().openFd(path)) {
                        // The key matches the one the descriptor transform in launch produces, so
                        // a track opened from assets finds these tags.
                        tag(DataSource.toDataSource("asset@" + asset.getStartOffset()), asset.createInputStream().readAllBytes());
                    }
                } else if (!name.contains(".")) {
                    tagAssets(app, path);
                }
            }
        }

        /**
         * The servers the track lists name: every file under the test data folder stub/, by its
         * path there (stub/Audio493332/feed.xml at /Audio493332/feed.xml); a file named "stream"
         * is a live stream (added to streams), and the WAV files are tagged for the tag reader.
         */
        private static StubServer serveListsData(java.util.Set<DataSource> streams) throws Exception {
            // The stub folder is read from the test classpath, so the served data is whatever is
            // packaged there.
            java.nio.file.Path root = java.nio.file.Paths.get(LaunchApp.class.getClassLoader().getResource("stub").toURI());
            StubServer server = new StubServer();
            try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(root)) {
                for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files.filter(java.nio.file.Files::isRegularFile)::iterator) {
                    // Backslashes are turned into slashes so the URL path is the same when the
                    // platform separator differs.
                    String path = "/" + root.relativize(file).toString().replace('\\', '/');
                    byte[] body = java.nio.file.Files.readAllBytes(file);
                    // The content type is chosen by extension only; anything that is not .xml,
                    // .html or .wav, including a file named stream, is served as audio/mpeg.
                    String type = path.endsWith(".xml") ? "application/rss+xml" : path.endsWith(".html") ? "text/html"
                            : path.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg";
                    if (path.endsWith("/stream")) {
                        // The live stream's data source is its URL on the stub server, which the
                        // media info provider in launch gives an hour's duration.
                        streams.add(DataSource.toDataSource("http://127.0.0.1:" + StubServer.PORT + path));
                    }
                    if (path.endsWith(".wav")) {
                        tag(DataSource.toDataSource("http://127.0.0.1:" + StubServer.PORT + path), body);
                    }
                    server.serve(path, type, body);
                }
            }
            return server;
        }

        /** Stands in for the device's tag reader: a WAV file's RIFF INFO tags. */
        private static void tag(DataSource source, byte[] wav) {
            // RIFF sizes are little-endian 32-bit integers, hence the byte order.
            java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            int[] keys = {android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, android.media.MediaMetadataRetriever.METADATA_KEY_YEAR,
                    android.media.MediaMetadataRetriever.METADATA_KEY_GENRE};
            // The INFO ids map by index to the keys above: INAM to title, IART to artist, IPRD to
            // album, ICRD to year, IGNR to genre.
            List<String> ids = java.util.Arrays.asList("INAM", "IART", "IPRD", "ICRD", "IGNR");
            // Chunks start at byte 12, after the RIFF id, the file size and the WAVE form type;
            // each chunk is an id and a size, 8 bytes in all, then its body.
            for (int at = 12; at + 8 <= wav.length; ) {
                String id = new String(wav, at, 4, StandardCharsets.US_ASCII);
                int size = in.getInt(at + 4);
                int body = at + 8;
                if (id.equals("LIST")) {
                    // The first 4 bytes of a LIST body are its list type, so subchunks start 4
                    // bytes in; each step skips 8 bytes of header plus the body padded to even
                    // length, e.g. a size of 5 advances 8 + 6 = 14.
                    for (int sub = body + 4; sub + 8 <= body + size; sub += 8 + ((in.getInt(sub + 4) + 1) & ~1)) {
                        int key = ids.indexOf(new String(wav, sub, 4, StandardCharsets.US_ASCII));
                        if (key >= 0) {
                            // The value's length comes from the subchunk's own size; NUL
                            // terminators and padding inside it are stripped.
                            String value = new String(wav, sub + 8, in.getInt(sub + 4), StandardCharsets.UTF_8).replace("\0", "");
                            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, keys[key], value);
                        }
                    }
                }
                // Chunk bodies are padded to an even length: (size + 1) & ~1 turns 7 into 8 and
                // leaves 8 as 8.
                at = body + ((size + 1) & ~1);
            }
        }

        /** A service that activities bind: created once, and bindService hands out its binder. */
        @SuppressWarnings("unchecked")
        private <T extends Service> void bindable(Class<T> cls) {
            // onBind is called once here, with an empty intent, and that single binder answers
            // every later bindService for the class.
            ServiceController<T> controller = Robolectric.buildService(cls).create();
            services.put(cls.getName(), controller);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), cls), controller.get().onBind(new Intent()));
        }

        Activity top() {
            return stack.get(stack.size() - 1).get();
        }

        /** What the app started for other apps, latest last. */
        List<String> otherApps() {
            return otherApps;
        }

        @SuppressWarnings("unchecked")
        <T extends Service> T service(Class<T> cls) {
            ServiceController<? extends Service> controller = services.get(cls.getName());
            return controller != null ? (T) controller.get() : null;
        }

        @SuppressWarnings("unchecked")
        private void open(String className, Intent intent) throws Exception {
            // The screen below is paused and stopped first, as the system does when a new activity
            // covers it.
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(className);
            System.out.println("opening " + cls.getSimpleName());
            // setup() drives the new activity through create, start and resume until it is
            // visible, so its layout can be searched at once.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            stack.add(controller);
            // For a WebView that already asked for a page, the load is reported as successful, the
            // URL enters the history and the app's client hears the page start and finish;
            // recording it in loaded stops settle from pushing it again.
            for (WebView w : find(controller.get().getWindow().getDecorView(), WebView.class)) {
                ShadowWebView web = shadowOf(w);
                web.performSuccessfulPageLoadClientCallbacks();
                String url = web.getLastLoadedUrl();
                if (url != null) {
                    loaded.put(w, url);
                    web.pushEntryToHistory(url);
                    web.getWebViewClient().onPageStarted(w, url, null);
                    web.getWebViewClient().onPageFinished(w, url);
                }
            }
        }

        /** Starts (once) and hands its intent to each service the app started, as the system would. */
        @SuppressWarnings("unchecked")
        private void runStartedServices() throws Exception {
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                String name = started.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create();
                    services.put(name, service);
                }
                // Same dispatch as in the tests: a class is created on its first start and keeps
                // its instance for later starts.
                service.withIntent(started).startCommand(0, ++startId);
            }
        }

        /** Runs what is due, then follows the activities started and finished meanwhile. */
        private void settle() throws Exception {
            // Services run first because their commands can post to the main looper, which is
            // idled next, and that in turn can start activities.
            runStartedServices();
            ShadowLooper.idleMainLooper();
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                // An intent that does not resolve to this package is only recorded and printed;
                // nothing is opened for it.
                ActivityInfo own = ownActivity(started);
                if (own == null) {
                    otherApps.add(describe(started));
                    System.out.println("started for another app: " + describe(started));
                    continue;
                }
                // With CLEAR_TOP, the topmost screen of the same class and every screen above it
                // are destroyed before a fresh one opens: from [A, B, C], a CLEAR_TOP start of B
                // leaves [A] and then opens a new B. Without a match the new screen simply goes on
                // top.
                if ((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    for (int i = stack.size() - 1; i >= 0; i--) {
                        if (stack.get(i).get().getClass().getName().equals(own.name)) {
                            while (stack.size() > i) {
                                stack.remove(stack.size() - 1).pause().stop().destroy();
                            }
                            break;
                        }
                    }
                }
                open(own.name, started);
                ShadowLooper.idleMainLooper();
            }
            // Every finishing screen on top is removed, and the one below is restarted and
            // resumed; the loop repeats in case it finishes in turn.
            while (!stack.isEmpty() && top().isFinishing()) {
                System.out.println("closed " + top().getClass().getSimpleName());
                stack.remove(stack.size() - 1).pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
                ShadowLooper.idleMainLooper();
            }
            for (WebView w : stack.isEmpty() ? new ArrayList<WebView>() : find(top().getWindow().getDecorView(), WebView.class)) {
                ShadowWebView web = shadowOf(w);
                String url = web.getLastLoadedUrl();
                // loaded.put returns the previous URL, so history grows only when the WebView
                // moved to a new page, e.g. after a link; repeated settles on the same page push
                // nothing.
                if (url != null && !url.equals(loaded.put(w, url))) {
                    web.pushEntryToHistory(url);
                }
            }
        }

        private static ActivityInfo ownActivity(Intent intent) {
            Context app = RuntimeEnvironment.getApplication();
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            // Intents that resolve to nothing, or to another package, both give null.
            return info != null && app.getPackageName().equals(info.activityInfo.packageName) ? info.activityInfo : null;
        }

        private static String describe(Intent intent) {
            StringBuilder out = new StringBuilder("action=" + intent.getAction());
            if (intent.getData() != null) {
                out.append(" data=").append(intent.getData());
            }
            if (intent.getType() != null) {
                out.append(" type=").append(intent.getType());
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    out.append(" ").append(key).append('=')
                            .append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
                }
            }
            return out.toString();
        }

        boolean perform(String command) throws Exception {
            // The first word is the verb and the rest, trimmed, is its argument, so "click Play
            // episode" passes "Play episode".
            String verb = command.split(" ", 2)[0];
            String arg = command.contains(" ") ? command.split(" ", 2)[1].trim() : "";
            // Once the last screen is gone every command except an empty one returns false, which
            // ends the stdin and argument loops in run.
            if (stack.isEmpty() && !verb.isEmpty()) {
                System.out.println("the app is closed");
                return false;
            }
            switch (verb) {
                // Commands that only report, such as a blank line, usage or "no view" messages,
                // return early and skip settle; commands that act fall through to it.
                case "":
                    return true;
                case "print":
                    print();
                    return true;
                case "click":
                case "longclick": {
                    View v = findView(arg);
                    if (v == null) {
                        System.out.println("no view shows '" + arg + "'");
                        return true;
                    }
                    if (verb.equals("click")) {
                        click(v);
                    } else {
                        longClick(v);
                    }
                    System.out.println(verb + "ed '" + arg + "'");
                    break;
                }
                case "menu":
                    menu(arg);
                    break;
                case "seek": {
                    List<SeekBar> bars = find(top().getWindow().getDecorView(), SeekBar.class);
                    if (bars.isEmpty()) {
                        System.out.println("this screen has no seek bar");
                        return true;
                    }
                    // as a drag does: the listener hears a change from the user
                    shadowOf(bars.get(0)).getOnSeekBarChangeListener().onProgressChanged(bars.get(0), Integer.parseInt(arg), true);
                    System.out.println("seeked to " + arg + " ms");
                    break;
                }
                case "notification": {
                    android.app.Notification shown = playbackNotification();
                    if (shown == null) {
                        System.out.println("no notification shows");
                        return true;
                    }
                    // Sending the content intent records whatever it starts; settle then opens or
                    // runs it.
                    shown.contentIntent.send();
                    System.out.println("tapped the notification");
                    break;
                }
                case "up": {
                    View v = findView("Navigate up");
                    if (v == null) {
                        System.out.println("this screen has no Up");
                        return true;
                    }
                    v.performClick();
                    System.out.println("up");
                    break;
                }
                case "back":
                    // Back closes a showing dialog first; only without one does the key pair reach
                    // the activity.
                    if (!closeDialog()) {
                        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    }
                    System.out.println("back");
                    break;
                case "link":
                    link(arg);
                    break;
                case "wait": {
                    long ms = arg.isEmpty() ? 1000 : Long.parseLong(arg);
                    // the services' workers and the stub server run in real time, the looper in steps
                    for (long waited = 0; waited < ms; waited += 50) {
                        runStartedServices();
                        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                        Thread.sleep(50);
                    }
                    System.out.println("waited " + ms + " ms");
                    break;
                }
                default:
                    System.out.println("commands: print | click TEXT|ID | longclick TEXT|ID | menu [TITLE] | seek MS | notification | up"
                            + " | back | link URL | wait [MS] | quit");
                    return true;
            }
            settle();
            return true;
        }

        /** Follows the commands one after another, as the start command does. */
        void run(String... commands) throws Exception {
            for (String command : commands) {
                perform(command);
            }
        }

        /** The texts the dialog on top shows, in order. */
        List<String> dialogTexts() {
            // Expects a dialog to be showing; only visible, non-empty TextViews are collected, in
            // layout order.
            List<String> texts = new ArrayList<>();
            for (TextView v : find(dialog().getWindow().getDecorView(), TextView.class)) {
                if (v.getVisibility() == View.VISIBLE && v.getText().length() > 0) {
                    texts.add(v.getText().toString());
                }
            }
            return texts;
        }

        /** The playback service's notification while it plays in the foreground. */
        private android.app.Notification playbackNotification() {
            AudioService player = service(AudioService.class);
            // Null unless the bound playback service exists and is still in the foreground;
            // otherwise the notification it last posted in the foreground.
            return player != null && !shadowOf(player).isForegroundStopped() ? shadowOf(player).getLastForegroundNotification() : null;
        }

        /** The dialog on top, if one shows. */
        Dialog dialog() {
            // Only the most recently created dialog is looked at, and only while it shows.
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() ? d : null;
        }

        private boolean closeDialog() {
            Dialog d = dialog();
            if (d != null) {
                d.onBackPressed();
                return true;
            }
            return false;
        }

        private View topWindow() {
            Dialog d = dialog();
            // A showing dialog takes the place of the activity's window, so clicks and searches
            // reach the dialog and not the screen under it.
            return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
        }

        private View findView(String key) {
            View root = topWindow();
            View v = findByText(root, key);
            if (v == null) {
                // The key is tried as an id name in the app's package; getIdentifier returns 0
                // when there is no such id.
                int id = top().getResources().getIdentifier(key, "id", top().getPackageName());
                v = id == 0 ? null : root.findViewById(id);
            }
            // Lists are scrolled only when neither the text nor the id matched anything on screen.
            return v != null ? v : scrollTo(root, key);
        }

        /** Scrolls each list on the screen, as a user would, until a row shows key. */
        private View scrollTo(View root, String key) {
            // Every ViewGroup is visited, but only an AdapterView or a RecyclerView with an
            // adapter has rows; for the rest the row count is 0.
            for (ViewGroup list : find(root, ViewGroup.class)) {
                int rows = list instanceof AdapterView ? ((AdapterView<?>) list).getCount()
                        : list instanceof RecyclerView && ((RecyclerView) list).getAdapter() != null ? ((RecyclerView) list).getAdapter().getItemCount() : 0;
                for (int row = 0; row < rows; row++) {
                    if (list instanceof AdapterView) {
                        ((AdapterView<?>) list).setSelection(row);
                    } else {
                        ((RecyclerView) list).scrollToPosition(row);
                    }
                    // Idling the looper after each scroll lets the list lay out the newly shown
                    // rows before they are searched.
                    ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                    View v = findByText(list, key);
                    if (v != null) {
                        return v;
                    }
                }
            }
            return null;
        }

        private static void click(View v) {
            // A view inside an AdapterView row is clicked as an item of that list, with the row's
            // position and id, so the list's item-click listener fires rather than the view's own.
            for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
                if (row.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) row.getParent();
                    int position = list.getPositionForView(row);
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    return;
                }
            }
            View target = v;
            // Otherwise the nearest clickable ancestor takes the click; if none is clickable the
            // view itself is clicked anyway.
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            (target.isClickable() ? target : v).performClick();
        }

        private static void longClick(View v) {
            View target = v;
            // The long click goes to the nearest long-clickable ancestor, or to the view itself if
            // none is.
            while (!target.isLongClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            (target.isLongClickable() ? target : v).performLongClick();
        }

        /** The options menu as AppCompat built it for the action bar. */
        Menu optionsMenu() {
            // Invalidating and idling makes the menu reflect the screen's current state before it
            // is read; only the first Toolbar's menu is used.
            top().invalidateOptionsMenu();
            ShadowLooper.idleMainLooper();
            List<Toolbar> bars = find(top().getWindow().getDecorView(), Toolbar.class);
            return bars.isEmpty() ? null : bars.get(0).getMenu();
        }

        private void menu(String title) {
            Menu menu = optionsMenu();
            if (menu == null) {
                System.out.println("this screen has no options menu");
                return;
            }
            if (title.isEmpty()) {
                printMenu(menu, "  ");
                return;
            }
            MenuItem item = findItem(menu, title);
            if (item == null) {
                System.out.println("no menu item '" + title + "'");
                return;
            }
            System.out.println("picked '" + item.getTitle() + "'");
            // Items are expected to live in a support MenuBuilder; if performItemAction does not
            // handle the item, the activity's menu callback gets it directly.
            if (!((android.support.v7.view.menu.MenuBuilder) menu).performItemAction(item, 0)) {
                top().onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
            }
        }

        private static void printMenu(Menu menu, String indent) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // Hidden items, and their submenus, are left out of the listing.
                if (item.isVisible()) {
                    System.out.println(indent + "menu: " + item.getTitle() + (item.isChecked() ? " [checked]" : ""));
                    if (item.hasSubMenu()) {
                        printMenu(item.getSubMenu(), indent + "  ");
                    }
                }
            }
        }

        private static MenuItem findItem(Menu menu, String title) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // Titles match ignoring case, depth first through submenus, and visibility is not
                // checked.
                if (item.getTitle() != null && item.getTitle().toString().equalsIgnoreCase(title)) {
                    return item;
                }
                if (item.hasSubMenu()) {
                    MenuItem sub = findItem(item.getSubMenu(), title);
                    if (sub != null) {
                        return sub;
                    }
                }
            }
            return null;
        }

        /** Follows a link on the shown page as the WebView would: the app's client decides first. */
        private void link(String url) {
            List<WebView> views = find(top().getWindow().getDecorView(), WebView.class);
            if (views.isEmpty()) {
                System.out.println("no page is shown");
                return;
            }
            WebView w = views.get(0);
            String page = w.getUrl();
            String target = page == null || url.contains(":") ? url : page.substring(0, page.lastIndexOf('/') + 1) + url;
            System.out.println("link " + target);
            // If the app's client does not take the URL, the WebView loads it, and the settle
            // after the command adds it to the history.
            if (!shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, target)) {
                w.loadUrl(target);
            }
        }

        private void print() throws Exception {
            Activity a = top();
            // The activity's views come first, then its options menu, then the dialog, the
            // playback notification and the latest toast.
            System.out.println("== " + a.getClass().getSimpleName() + " title='" + a.getTitle() + "'");
            print(a.getWindow().getDecorView(), "  ");
            Menu menu = optionsMenu();
            if (menu != null) {
                printMenu(menu, "  ");
            }
            Dialog d = dialog();
            if (d != null) {
                System.out.println("== dialog");
                print(d.getWindow().getDecorView(), "  ");
            }
            android.app.Notification shown = playbackNotification();
            if (shown != null) {
                System.out.println("== notification: " + shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE));
            }
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("== latest toast: " + ShadowToast.getTextOfLatestToast());
            }
        }

        private void print(View v, String indent) throws Exception {
            // An invisible view hides its whole subtree, since its children are never visited.
            if (v.getVisibility() != View.VISIBLE) {
                return;
            }
            // Only positive ids are named; ids without a resource entry come back null from
            // idName.
            String id = v.getId() > 0 && v.getResources() != null ? idName(v) : null;
            StringBuilder line = new StringBuilder();
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                line.append('"').append(((TextView) v).getText()).append('"');
            } else if (v.getContentDescription() != null && v.getContentDescription().length() > 0) {
                line.append('(').append(v.getContentDescription()).append(')');
            }
            if (v instanceof Checkable) {
                line.append(((Checkable) v).isChecked() ? " [checked]" : " [unchecked]");
            }
            if (v instanceof SeekBar) {
                line.append(" seek ").append(((SeekBar) v).getProgress()).append('/').append(((SeekBar) v).getMax());
            }
            if (v instanceof WebView) {
                line.append("page ").append(((WebView) v).getUrl());
            }
            // A view is printed when it shows something, or when it is a leaf with a named id, so
            // bare containers stay silent.
            if (line.length() > 0 || id != null && !(v instanceof ViewGroup)) {
                System.out.println(indent + v.getClass().getSimpleName() + (id != null ? " #" + id : "") + ": " + line);
            }
            if (v instanceof WebView) {
                printPage(((WebView) v).getUrl(), indent + "  ");
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                // List children are labelled by child index, which counts the rows currently laid
                // out, not adapter positions.
                boolean list = v instanceof AdapterView || v instanceof RecyclerView;
                for (int i = 0; i < g.getChildCount(); i++) {
                    if (list) {
                        System.out.println(indent + "  row " + i + ":");
                    }
                    print(g.getChildAt(i), indent + (list ? "    " : ""));
                }
            }
        }

        private static String idName(View v) {
            try {
                // Ids with no resource entry, such as ones generated at runtime, make this throw,
                // and the view then goes unnamed.
                return v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                return null;
            }
        }

        /** Stands in for the WebView's renderer: the text and links of a page shipped in assets. */
        private void printPage(String url, String indent) throws Exception {
            String base = "file:///android_asset/";
            // Only pages shipped in assets can be rendered; any other URL prints no text.
            if (url == null || !url.startsWith(base)) {
                return;
            }
            String html;
            try (InputStream in = top().getAssets().open(url.substring(base.length()))) {
                html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Only links written exactly as <a href="…">text</a> are listed; other attributes or
            // nested tags inside the link stop it matching.
            Matcher links = Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>").matcher(html);
            // The head is dropped, each tag becomes a space and whitespace runs collapse to one
            // space, leaving the page's text on a single line.
            String text = html.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            System.out.println(indent + "text: " + text);
            while (links.find()) {
                System.out.println(indent + "link: " + links.group(2) + " -> " + links.group(1));
            }
        }

        private static View findByText(View v, String text) {
            if (v.getVisibility() != View.VISIBLE) {
                return null;
            }
            // A view matches on its text or its content description, ignoring case; the first
            // match in depth-first order wins, so the outermost, earliest view is returned.
            if (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text)
                    || v.getContentDescription() != null && v.getContentDescription().toString().equalsIgnoreCase(text)) {
                return v;
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    View f = findByText(((ViewGroup) v).getChildAt(i), text);
                    if (f != null) {
                        return f;
                    }
                }
            }
            return null;
        }

        static <T> List<T> find(View v, Class<T> type) {
            List<T> out = new ArrayList<>();
            // Collects the root and all descendants of the type in depth-first order, including
            // invisible ones.
            if (type.isInstance(v)) {
                out.add(type.cast(v));
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    out.addAll(find(((ViewGroup) v).getChildAt(i), type));
                }
            }
            return out;
        }
    }
}
