package com.jalnevio.citypark;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalnevio.citypark.wxapi.WXPayEntryActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.BackendServer;
import standin.StartApp;

/** Shared test steps: the stand-in backend, the app's start, the Cordova bridge, the main looper. */
public final class TestSupport {
    private static Path release;
    private static final StringBuilder bridged = new StringBuilder();
    private static int callbacks;

    /** Starts the stand-in backend on server_host's port, serving a copy of stubs/release. */
    public static HttpServer backend() throws IOException {
        Path from = Paths.get("stubs/release");
        release = Files.createTempDirectory("release");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = release.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(file, to);
                }
            }
        }
        String host = RuntimeEnvironment.getApplication().getString(R.string.server_host);
        return BackendServer.start(release, new URL(host).getPort());
    }

    /** The stand-in backend for each test of a class: {@code @Rule public final Backend backend = new Backend();} */
    public static class Backend extends ExternalResource {
        public HttpServer server;

        @Override
        protected void before() throws IOException {
            server = backend();
        }

        @Override
        protected void after() {
            server.stop(0);
        }
    }

    /** The served release folder. */
    public static Path release() {
        return release;
    }

    /** Changes one entry of the served release.properties. */
    public static void release(String key, String value) throws IOException {
        Path file = release.resolve("release.properties");
        Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(file, UTF_8)) {
            properties.load(in);
        }
        properties.setProperty(key, value);
        try (Writer out = Files.newBufferedWriter(file, UTF_8)) {
            properties.store(out, null);
        }
    }

    /** Starts the launcher activity as a tap on its icon does, on a device with a card and room. */
    public static ActivityController<WXPayEntryActivity> start(boolean firstStart) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        if (!firstStart) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putInt("version_key", 1).commit();
        }
        bridged.setLength(0);
        return Robolectric.buildActivity(WXPayEntryActivity.class).setup();
    }

    /** Starts the app (not a first start) and waits for its page, so that the plug-ins exist. */
    public static WXPayEntryActivity started() {
        WXPayEntryActivity activity = start(false).get();
        waitFor(() -> loaded(activity) != null);
        bridge(activity);
        return activity;
    }

    /** The Cordova page view (WXPayEntryActivity.createViews gives it the id 100). */
    public static WebView page(Activity activity) {
        return (WebView) activity.findViewById(100);
    }

    public static String loaded(Activity activity) {
        WebView page = page(activity);
        return page == null ? null : shadowOf(page).getLastLoadedUrl();
    }

    public static CordovaWebView cordovaView(CordovaActivity activity) {
        return (CordovaWebView) field(CordovaActivity.class, "appView", activity);
    }

    /** Calls a plug-in action as the page's cordova.exec does; returns the callback id. */
    public static String exec(CordovaActivity activity, String service, String action, String args) {
        bridge(activity);
        String id = service + ++callbacks;
        cordovaView(activity).getPluginManager().exec(service, action, id, args);
        return id;
    }

    /** All that native code has sent to the page so far, as the bridge encodes it. */
    public static String bridge(CordovaActivity activity) {
        CordovaWebView view = cordovaView(activity);
        NativeToJsMessageQueue queue = (NativeToJsMessageQueue) field(view.getClass(), "nativeToJsMessageQueue", view);
        if (!queue.isBridgeEnabled()) {
            queue.setBridgeMode(0); // no-op mode: messages wait until the page pulls them
        }
        for (String message; (message = queue.popAndEncode(false)) != null; ) {
            bridged.append(message).append('\n');
        }
        return bridged.toString();
    }

    /** Runs the main looper, with its clock, until done holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the latest dialog's visible text views and buttons. */
    public static List<String> dialogTexts() {
        List<TextView> views = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            StartApp.collect(dialog.getWindow().getDecorView(), views);
        }
        List<String> texts = new ArrayList<>();
        for (TextView view : views) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /** Taps the latest dialog's button of that text. */
    public static void tap(String text) {
        List<TextView> views = new ArrayList<>();
        StartApp.collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), views);
        for (TextView view : views) {
            if (text.contentEquals(view.getText())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Runs the step with System.exit forbidden; returns the exit's exception, or null. */
    public static SecurityException exitOf(Runnable step) {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            step.run();
            return null;
        } catch (SecurityException e) {
            return e;
        } finally {
            System.setSecurityManager(null);
        }
    }

    private static Object field(Class<?> type, String name, Object owner) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
