/*
 * Drives the app from tests under Robolectric. It holds one StubServer for the whole JVM and
 * builds and sets up activities through ActivityController. It follows chains of started
 * activities by reading the shadows' started intents, and polls while idling the main looper so
 * HTTP answers from other threads can be handled. It also walks view trees to read texts or find a
 * view by its text. login strings these together: it points the app at the server, fills and
 * clicks the login screen, waits for it to finish, then follows to the next screen.
 */
package com.alnora.training;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alnora.training.stub.StubServer;
import com.alnora.training.ui.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user would under Robolectric: the stand-in server, the activities the app starts,
 * the main looper while the HTTP client answers, and what the screen shows.
 */
public final class AppRun {
    /**
     * Kept across tests in the same JVM, so whatever one test leaves in the server's store is seen
     * by later ones.
     */
    private static StubServer server;

    private AppRun() {
    }

    /** Starts the stand-in server once for the JVM and points the app at it. */
    public static StubServer server() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
        }
        // Set on every call, not only the first, so a test that pointed ServerConfig at another
        // base is put back on the server's origin.
        ServerConfig.useServer(server.origin());
        return server;
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // setup() runs the activity through create, start, resume and visible, so the returned
        // activity has its views in place.
        return controller.setup().get();
    }

    /** The activity that {@code from} started last, started in its turn; null if none was started. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Intents the activity started come first; the application's queue is checked only when
        // the activity has none, which covers starts from a non-activity context.
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null) {
            return null;
        }
        // Each call takes one intent off the shadow's queue, so calling follow twice on the same
        // activity returns successive starts.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return start(type, next);
    }

    /**
     * Logs in through the login screen as a person does and returns the screen that opens after it
     * (the home screen, or school binding for a user without a school).
     */
    public static Activity login(String user, String password) throws Exception {
        server();
        LoginActivity login = start(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // The login screen finishing marks a completed login; only after that can follow find the
        // screen it started.
        waitFor(login::isFinishing, 10000);
        return follow(login);
    }

    /** Lets the main looper run until the condition holds (HTTP answers arrive from other threads). */
    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The looper is idled before the check, so a condition already true returns after one
        // idle; with millis 0 the body still runs once, which is how waitFor(() -> true, 0) just
        // drains the looper.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** The texts of the visible text views (hints of empty fields), in screen order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE skips its whole subtree, so texts inside a hidden or gone
        // parent are never collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty EditText contributes its hint instead, so an empty form still lists its
            // field prompts.
            if ((text == null || text.length() == 0) && view instanceof EditText) {
                text = ((EditText) view).getHint();
            }
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The first visible view showing exactly this text. */
    public static View viewWithText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = viewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws the window into a PNG file. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out has width or height 0, so each side is kept at least 1 pixel
        // for createBitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
