/*
 * Robolectric test of SettingsActivity's calendar choice, using a provider subclass that remembers
 * the last cursor it handed out. It adds four calendars through the content resolver, opens the
 * activity, and reads the ListPreference shown by its preference fragment. It checks which
 * calendars are listed and under what label, that the listing cursor was closed, that picking one
 * stores its id in default shared preferences and shows it as the summary, also in a reopened
 * activity, and that Up leads to MainActivity.
 */
package com.fendelia.easyevent;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.WRITE_CALENDAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Calendars;
import android.widget.ListView;

import com.android.providers.calendar.CalendarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The calendar provider, keeping the last cursor that it hands out. */
    public static class KeepsCursor extends CalendarProvider {
        /**
         * Static so the test can read it after the activity has queried; each query replaces it,
         * so only the latest cursor is held.
         */
        static Cursor last;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return last = super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    private long addCalendar(String name, String account, int visible, int access) {
        ContentValues calendar = new ContentValues();
        calendar.put(Calendars.NAME, name);
        calendar.put(Calendars.ACCOUNT_NAME, account);
        calendar.put(Calendars.VISIBLE, visible);
        calendar.put(Calendars.CALENDAR_ACCESS_LEVEL, access);
        // The provider returns the table uri with the new row id appended, and parseId reads that
        // id back.
        return ContentUris.parseId(app.getContentResolver().insert(CalendarContentResolver.CALENDAR_URI, calendar));
    }

    private static SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ListPreference calendarPreference(SettingsActivity activity) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        return (ListPreference) fragment.findPreference(SettingsActivity.CALENDAR_ID_PREFERENCE_KEY);
    }

    @Test
    public void listsOwnedVisibleCalendarsAndShowsTheChosenOne() {
        Robolectric.setupContentProvider(KeepsCursor.class, "com.android.calendar");
        shadowOf(app).grantPermissions(READ_CALENDAR, WRITE_CALENDAR);
        long home = addCalendar("Home", "me@example.org", 1, Calendars.CAL_ACCESS_OWNER);
        // Only visible calendars the user owns are listed, so Hidden, with VISIBLE 0, and Shared,
        // with contributor access, are both left out.
        addCalendar("Hidden", "me@example.org", 0, Calendars.CAL_ACCESS_OWNER);
        addCalendar("Shared", "me@example.org", 1, Calendars.CAL_ACCESS_CONTRIBUTOR);
        // A calendar with an empty name is listed under its account name instead.
        long unnamed = addCalendar("", "work@example.org", 1, Calendars.CAL_ACCESS_OWNER);

        SettingsActivity activity = open();
        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        ListPreference calendars = calendarPreference(activity);
        assertArrayEquals(new String[]{"Home", "work@example.org"}, calendars.getEntries());
        assertArrayEquals(new String[]{"" + home, "" + unnamed}, calendars.getEntryValues());
        // The activity closes the cursor it read the calendar list from.
        assertTrue(KeepsCursor.last.isClosed());

        // Tap the preference, then the second calendar in its list.
        ListView list = activity.findViewById(android.R.id.list);
        // Position 0 in the fragment's list is the calendar preference; clicking it opens its
        // choice dialog.
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Position 1 is the second entry, the unnamed calendar.
        dialog.getListView().performItemClick(null, 1, 1);
        // The item posts the dismiss to a window that Robolectric never attaches.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("" + unnamed, PreferenceManager.getDefaultSharedPreferences(app)
                .getString(SettingsActivity.CALENDAR_ID_PREFERENCE_KEY, ""));
        assertEquals("work@example.org", calendars.getSummary().toString());
        // A new activity reads the stored id back and shows the same summary.
        assertEquals("work@example.org", calendarPreference(open()).getSummary().toString());

        // Up goes back to MainActivity, which Robolectric's navigateUpTo does not record.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        // Since that navigation leaves no record, the parent intent is checked instead, and it
        // names MainActivity.
        assertEquals(MainActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
