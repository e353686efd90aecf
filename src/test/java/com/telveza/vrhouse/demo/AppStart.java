/*
 * main runs the nested Run through JUnitCore, prints the trace of each failure and exits with 0 on
 * success and 1 otherwise. Run.start moves from each screen to the next by taking the intent the
 * previous activity started and passing it to open. open builds that activity, runs the main
 * looper and prints the screen through ScreenPrinter.
 */
package com.telveza.vrhouse.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The start: runs the app under Robolectric from the manifest's launcher activity and prints
 * what each screen shows, following the first launch through to the login page.
 */
public class AppStart {

    public static void main(String[] args) {
        // Robolectric sets up its Android environment only within a run of its runner, so the walk
        // goes through a JUnit run instead of being called directly.
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {

        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity splash = open(launch);
            System.out.println("-- 3.1 s later");
            // 3.1 s gets past the splash delay: LaunchTest finds nothing started at 3000 ms and
            // the guide started by 3100 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));

            GuideActivity guide = (GuideActivity) open(shadowOf(splash).getNextStartedActivity());
            ViewPager pager = guide.findViewById(R.id.vp_guide);
            // Starts at the second page because open has already printed the first.
            for (int page = 1; page < pager.getAdapter().getCount(); page++) {
                pager.setCurrentItem(page, false);
                // Lets the page change settle before printing, so the pager's scroll matches the
                // new page.
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("-- page " + (page + 1));
                ScreenPrinter.print(guide);
            }
            guide.findViewById(R.id.start_btn).performClick();

            Activity language = open(shadowOf(guide).getNextStartedActivity());
            // The language screen shows its choice as a dialog once set up, so the latest dialog
            // is printed and clicked, not the activity's own views.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ScreenPrinter.print(dialog);
            System.out.println("-- choosing English");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            open(shadowOf(language).getNextStartedActivity());
        }

        /**
         * The intent must name its component; asSubclass throws for a class that is not an
         * Activity. setup takes the activity through create, start and resume before it is
         * printed.
         */
        private static Activity open(Intent intent) throws ClassNotFoundException {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            ScreenPrinter.print(activity);
            return activity;
        }
    }
}
