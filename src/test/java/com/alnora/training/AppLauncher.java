/*
 * Starts the StubServer, opens the app through its launcher intent and saves a PNG of the screen
 * that opens under target/screens, printing that activity's class, title and visible texts. When
 * that first screen is an AppWizardActivity, it clicks the view labelled 跳过, follows whatever that
 * click starts and launches once more to record the second start.
 */
package com.alnora.training;

import android.app.Activity;
import android.content.Intent;

import com.alnora.training.ui.AppWizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: starts the app from its launcher as a person would, prints the screen
 * that opens and writes a screenshot of it; then leaves the welcome wizard and starts the app again.
 * Not one of the tests (its name keeps it out of `mvn test`).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        AppRun.server();
        Activity screen = open("first-start");
        // Only a first start that lands on the wizard leads to the second launch; any other first
        // screen ends the run after one launch.
        if (screen instanceof AppWizardActivity) {
            AppRun.viewWithText(screen.getWindow().getDecorView(), "跳过").performClick();
            AppRun.follow(screen);
            open("second-start");
        }
    }

    private static Activity open(String name) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), AppStart.class.getName());
        // AppStart is set up and then followed to the activity it starts, so what is printed is
        // where the app lands, not AppStart itself.
        Activity screen = AppRun.follow(AppRun.start(AppStart.class, launcher));
        File png = AppRun.screenshot(screen, new File("target/screens/" + name + ".png"));
        System.out.println("== " + name + ": " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        for (String text : AppRun.texts(screen.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
        System.out.println("   screenshot: " + png.getAbsolutePath());
        return screen;
    }
}
