package com.dranenix.dreamapp_android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.dranenix.dreamapp_android.infobase.SideMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.ShopBackend;

/**
 * The app's start: Android is the host, here Robolectric. Starts the backend stand-in from
 * stubs/, then MainActivity from the launcher intent (create, start, resume, visible), lets the
 * launch run to its end, prints what the screen shows and writes target/screenshot.png.
 * Run by the README's start command; the tests start the app through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        ShopBackend backend = startBackend(app, Paths.get("stubs/backend/data"));
        try {
            MainActivity activity = launch(app).get();
            View toolbar = activity.findViewById(R.id.webview_toolbar);
            System.out.println("Loaded URL : " + shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
            AdapterView<?> menu = activity.findViewById(R.id.sidemenu_list);
            if (menu == null) {
                menu = activity.findViewById(R.id.modern_frag_list);
            }
            for (int i = 0; i < menu.getCount(); i++) {
                SideMenuItem row = (SideMenuItem) menu.getItemAtPosition(i);
                System.out.println("Menu row   : " + row.type + " \"" + row.title + "\" " + row.content);
            }
            System.out.println("Toolbar    : " + (toolbar.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + String.format(", colour #%08x", ((ColorDrawable) toolbar.getBackground()).getColor()));
            System.out.println("Splash     : " + (activity.findViewById(R.id.splashFrame).getVisibility() == View.VISIBLE ? "shown" : "hidden"));

            View window = activity.getWindow().getDecorView();
            Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(screenshot));
            try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot : target/screenshot.png");
        } finally {
            backend.stop();
        }
    }

    /** Starts the backend stand-in at the port of the app's base URL (the string that Vendor names). */
    static ShopBackend startBackend(Context app, Path data) throws IOException {
        String vendor = app.getString(R.string.Vendor);
        URL base = new URL(app.getString(app.getResources().getIdentifier(vendor, "string", app.getPackageName())));
        ShopBackend backend = new ShopBackend(base.getPort(), data);
        backend.start();
        return backend;
    }

    /** Starts MainActivity as the launcher does and waits until its splash screen is gone. */
    static ActivityController<MainActivity> launch(Context app) {
        Intent launcher = Intent.makeMainActivity(new ComponentName(app, MainActivity.class));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        View splash = controller.get().findViewById(R.id.splashFrame);
        waitFor(() -> splash.getVisibility() == View.GONE);
        return controller;
    }

    /** Runs the main looper, letting its clock go on, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1500; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("condition not reached");
    }
}
