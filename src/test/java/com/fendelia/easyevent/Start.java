/*
 * Starts the launcher activity under Robolectric with native graphics, so drawing its window
 * yields real pixels, and saves the first screen as a PNG. Calendars and permissions are set up
 * first, so the activity starts as it would with both granted and the named calendars present. The
 * launcher is not named in the code: it is found through the package's launch intent, built with
 * that intent, and idled before its decor view is drawn.
 */
package com.fendelia.easyevent;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.WRITE_CALENDAR;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CalendarContract.Calendars;
import android.view.View;

import com.android.providers.calendar.CalendarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as the phone does, under Robolectric: not a test, run it with
 * mvn -B test -Dtest=Start -Dcalendars=Home,Work
 * It registers the calendar provider stand-in with one visible, owned calendar per name, grants
 * the calendar permissions, starts the launcher activity and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        // An unset property gives "", which splits into one empty name and is skipped, so no
        // calendar is added; ",Home," likewise adds only Home.
        for (String name : System.getProperty("calendars", "").split(",")) {
            if (!name.isEmpty()) {
                ContentValues calendar = new ContentValues();
                calendar.put(Calendars.NAME, name);
                // The name doubles as the account name.
                calendar.put(Calendars.ACCOUNT_NAME, name);
                calendar.put(Calendars.VISIBLE, 1);
                calendar.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
                app.getContentResolver().insert(CalendarContentResolver.CALENDAR_URI, calendar);
            }
        }
        // Both permissions are granted before the launch, so the activity starts with them.
        shadowOf(app).grantPermissions(READ_CALENDAR, WRITE_CALENDAR);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the manifest's launch entry and is checked to be an Activity
        // before it is built.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // The decor view has its size from the layout pass in setup; a zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the stream throws.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getName() + "; screen written to target/screen.png");
    }
}
