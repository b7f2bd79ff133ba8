/*
 * Shared setup for the Robolectric tests. Before each test it nulls three static singleton fields
 * by reflection and starts a ShopBackend at the app's base URL; after each test it stops the
 * backend. The helpers delegate to StartApp, so tests launch and wait exactly as the start run
 * does. Tests that need other data call startBackend or startBackendWithSkin, which replace the
 * running backend.
 */
package com.dranenix.dreamapp_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dranenix.dreamapp_android.infobase.InfoBase;
import com.dranenix.dreamapp_android.infobase.PushListManager;
import com.renvetra.imageview.CLImageCache;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import backend.ShopBackend;

/**
 * Starts the backend stand-in at the app's base URL for each test and clears the app's static
 * singletons (InfoBase, PushListManager, CLImageCache), which live across tests in one JVM.
 */
public abstract class AppTestBase {
    protected static final Path DATA = Paths.get("stubs/backend/data");
    protected Application app;
    protected ShopBackend backend;
    protected ActivityController<MainActivity> controller;

    /**
     * The singletons are reset before anything touches the app. Otherwise, state from an earlier
     * test in the same JVM would carry into this one.
     */
    @Before
    public void resetAppAndStartBackend() throws Exception {
        clearStatic(InfoBase.class, "sharedInfoBase");
        clearStatic(PushListManager.class, "sharedInstance");
        clearStatic(CLImageCache.class, "globalCache");
        app = RuntimeEnvironment.getApplication();
        startBackend(DATA);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * set(null, null) works only on static fields. A renamed field makes getDeclaredField throw
     * NoSuchFieldException, which fails the setup.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected void startBackend(Path data) throws IOException {
        // The running backend is stopped first because each new one binds the same port, taken
        // from the base URL.
        if (backend != null) {
            backend.stop();
        }
        backend = StartApp.startBackend(app, data);
    }

    /** Serves a copy of the shipped data whose skin has each "from" text replaced by its "to". */
    protected void startBackendWithSkin(String... fromTo) throws IOException {
        Path copy = Files.createTempDirectory("shop-data");
        try (Stream<Path> files = Files.walk(DATA)) {
            for (Path file : files.collect(Collectors.toList())) {
                // Relativizing against DATA and resolving by string keeps the tree layout.
                // Files.walk lists each directory before its contents, so parent directories exist
                // before their files are copied.
                Path target = copy.resolve(DATA.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        Path skin = copy.resolve("shops/ddaymanagercom/skin.json");
        String text = new String(Files.readAllBytes(skin), "UTF-8");
        // The arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException
        // on the last one. replace changes every occurrence, and a text that is not found leaves
        // the skin unchanged.
        for (int i = 0; i < fromTo.length; i += 2) {
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        Files.write(skin, text.getBytes("UTF-8"));
        startBackend(copy);
    }

    protected static void waitFor(BooleanSupplier condition) {
        StartApp.waitFor(condition);
    }

    /** Lets pending work and animations run for the given time of the main looper's clock. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected MainActivity launch() {
        controller = StartApp.launch(app);
        return controller.get();
    }

    /**
     * Returns the value of the given field from each form posted to the endpoint, in the order
     * backend.posts gives them.
     */
    protected List<String> posted(String endpoint, String field) {
        return backend.posts(endpoint).stream().map(form -> form.get(field)).collect(Collectors.toList());
    }
}
