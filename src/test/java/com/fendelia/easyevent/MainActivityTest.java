/*
 * Robolectric tests that drive MainActivity through its form: a description, a date picker, a time
 * picker and a save button that writes one event through the calendar provider registered under
 * com.android.calendar. Each test resets the activity's static picker state and registers a fresh
 * provider in setUp, then builds the activity with start(), which idles the main looper so posted
 * work runs before any assertion. The helpers click views, confirm whichever date or time dialog
 * was shown last, and drain the activities the activity started into strings, so each test can
 * compare launches, permission requests and toasts as plain values.
 */
package com.fendelia.easyevent;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.WRITE_CALENDAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;
import com.google.android.gms.ads.AdRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Permissions are granted or denied on this application's shadow, and its default preferences
     * hold the chosen calendar id that save uses, as the test inserting into calendar 7 shows.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() {
        // The picker state is static: a new process starts with it cleared.
        MainActivity.selectedDateTime = null;
        MainActivity.selectedDateSet = false;
        MainActivity.selectedTimeSet = false;
        // Registering the provider in each test gives the calendar authority a new provider
        // instance to answer queries and inserts; without it the activity's calendar calls would
        // reach no provider.
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible; the idle that
        // follows runs the dialogs, toasts and launches it posted on the way.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        // Posted runnables wait on the main looper until it is idled, so every helper that
        // triggers UI work calls this before the test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantAndChooseCalendar(String calendarId) {
        shadowOf(app).grantPermissions(READ_CALENDAR, WRITE_CALENDAR);
        // commit() writes synchronously, so the id is stored before start() builds the activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SettingsActivity.CALENDAR_ID_PREFERENCE_KEY, calendarId).commit();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private TextView dateTimeText() {
        return activity.findViewById(R.id.dateTimeView);
    }

    private void pickDate(int year, int month, int day) {
        // Takes the dialog shown most recently, so it must follow the action that opened a date
        // picker; a time picker at that point would fail the cast.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.getDatePicker().updateDate(year, month, day);
        // Pressing the positive button delivers the date to the activity's listener; updateDate
        // alone only moves the picker widget.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void pickTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Cursor events() {
        return app.getContentResolver().query(Events.CONTENT_URI, null, null, null, null);
    }

    /** What the activity started, in Robolectric's order: a class, a uri, or the permissions asked for. */
    private List<String> started() {
        List<String> started = new ArrayList<>();
        // Each call removes one intent from the shadow's queue, so started() also empties it and a
        // later call sees only launches made since.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // A permission request arrives as a started activity whose extras carry the asked
            // names, reported as "ask " plus the names joined by commas, for example "ask
            // android.permission.WRITE_CALENDAR"; any other intent gives its class name, or its
            // data uri when it names no component, as the store links do.
            String[] asked = i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            started.add(asked != null ? "ask " + String.join(",", asked)
                    : i.getComponent() != null ? i.getComponent().getClassName() : i.getDataString());
        }
        return started;
    }

    /**
     * The exact label started() gives a request for both calendar permissions, read first.
     */
    private static final String ASK_BOTH = "ask " + READ_CALENDAR + "," + WRITE_CALENDAR;
    private static final String SETTINGS = SettingsActivity.class.getName();

    @Test
    public void startShowsTheFormAndAsksForCalendarPermissions() {
        start();
        assertEquals("Easy Event", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.saveButton).getVisibility());
        assertEquals(View.INVISIBLE, dateTimeText().getVisibility());
        // With nothing granted, the permission request for both is the only launch.
        assertEquals(Arrays.asList(ASK_BOTH), started());
    }

    @Test
    public void startWithWritePermissionAndNoCalendarOpensSettings() {
        // Write is granted and read is not, and no calendar id is stored.
        shadowOf(app).grantPermissions(WRITE_CALENDAR);
        start();
        assertEquals(app.getString(R.string.select_calendar_msg), ShadowToast.getTextOfLatestToast());
        // The settings screen opens first and the request for both permissions follows it.
        assertEquals(Arrays.asList(SETTINGS, ASK_BOTH), started());
    }

    @Test
    public void adBannerGetsARequest() {
        grantAndChooseCalendar("1");
        start();
        // The AdView here keeps the request it is given as its tag, so an AdRequest tag shows that
        // loadAd was called.
        assertTrue(activity.findViewById(R.id.adView).getTag() instanceof AdRequest);
    }

    @Test
    public void menuSettingsAsksForWritePermissionOrOpensSettings() {
        grantAndChooseCalendar("1");
        start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // started() empties the queue, so the next check sees only the launch from the second
        // click.
        assertEquals(Arrays.asList(SETTINGS), started());

        shadowOf(app).denyPermissions(WRITE_CALENDAR);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(Arrays.asList("ask " + WRITE_CALENDAR), started());
    }

    @Test
    public void menuRateAppOpensTheStoreOrItsWebPage() {
        grantAndChooseCalendar("1");
        start();
        // With activity checking on, startActivity fails for any intent that no activity resolves,
        // so only the intents given a handler below can start.
        shadowOf(app).checkActivities(true);
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.fendelia.easyevent"));
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.fendelia.easyevent"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, handler("browser"));

        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, handler("store"));
        shadowOf(activity).clickMenuItem(R.id.action_rate_app);
        // While the market uri resolves, the store link is the one opened.
        assertEquals(Arrays.asList(market.getDataString()), started());

        // With the market handler gone only the web page resolves, and the activity opens that
        // instead.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(market, "store");
        shadowOf(activity).clickMenuItem(R.id.action_rate_app);
        assertEquals(Arrays.asList(web.getDataString()), started());
    }

    @Test
    public void descriptionThenDoneOpensTheDatePickerOnToday() {
        start();
        ((EditText) activity.findViewById(R.id.edit_event_desc)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // With no date picked yet the picker opens on the current date, checked here by its day of
        // month.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), dialog.getDatePicker().getDayOfMonth());
    }

    @Test
    public void dateThenTimeShowTheEventTimeAndTheSaveButton() {
        start();
        ((EditText) activity.findViewById(R.id.edit_event_desc)).setText("Dentist");
        click(R.id.dateButton);
        pickDate(2027, Calendar.MARCH, 5);
        // The text holds a date line and a time line; with only a date the time line is empty, so
        // the text ends in a newline and save stays hidden.
        assertEquals("Friday 5 March 2027\n", dateTimeText().getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.saveButton).getVisibility());
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Confirming the date has already opened the time picker, which starts at minute 0; the
        // minute is read from the dialog's saved state bundle.
        assertEquals(0, timePicker.onSaveInstanceState().getInt("minute"));
        pickTime(21, 5);
        // In the default 12-hour form 21:05 reads 9:05 PM; the save button appears once
        // description, date and time are all set.
        assertEquals("Friday 5 March 2027\n9:05 PM", dateTimeText().getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.saveButton).getVisibility());

        // Reopened by a tap on the text, the date picker shows the chosen date.
        click(R.id.dateTimeView);
        assertEquals(2027, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getYear());
    }

    @Test
    public void timeFirstOpensOnTheCurrentHourAndShowsIn24HourForm() {
        // A TIME_12_24 value of "24" switches the activity's time text to 24-hour form, e.g. 21:05
        // rather than 9:05 PM.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        start();
        click(R.id.timeButton);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // With no time picked yet the picker opens on the current hour.
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), dialog.onSaveInstanceState().getInt("hour"));
        pickTime(21, 5);
        // Only the time line is checked here.
        assertTrue(dateTimeText().getText().toString().endsWith("\n21:05"));
        // No description and no date: the save button stays hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.saveButton).getVisibility());
    }

    @Test
    public void saveWithSomethingMissingSavesNothing() {
        shadowOf(app).grantPermissions(READ_CALENDAR, WRITE_CALENDAR);
        start();
        // Throws away whatever start() launched, so the later checks see only launches caused by
        // save.
        started();
        // Save checks its inputs in turn, and each step below supplies one more so the next toast
        // appears: description, then date, then time.
        click(R.id.saveButton);
        assertEquals(app.getString(R.string.enter_event_desc), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.edit_event_desc)).setText("Dentist");
        click(R.id.saveButton);
        assertEquals(app.getString(R.string.select_date), ShadowToast.getTextOfLatestToast());
        click(R.id.dateButton);
        pickDate(2027, Calendar.MARCH, 5);
        click(R.id.saveButton);
        assertEquals(app.getString(R.string.select_time), ShadowToast.getTextOfLatestToast());
        pickTime(21, 5);
        click(R.id.saveButton);
        assertEquals(app.getString(R.string.select_calendar_msg), ShadowToast.getTextOfLatestToast());
        // With all three filled in and no calendar stored, save shows the select-calendar toast
        // and opens settings.
        assertEquals(Arrays.asList(SETTINGS), started());
        // With write permission denied, save asks for it instead of reaching the calendar check,
        // so that permission is checked first.
        shadowOf(app).denyPermissions(WRITE_CALENDAR);
        click(R.id.saveButton);
        assertEquals(Arrays.asList("ask " + WRITE_CALENDAR), started());
        try (Cursor events = events()) {
            // No attempt in this test inserted a row.
            assertEquals(0, events.getCount());
        }
    }

    @Test
    public void saveInsertsOneEventIntoTheChosenCalendarAndClearsTheForm() {
        // Id 7 has no calendar row behind it; the insert still succeeds because the provider's
        // events table does not refer to calendars.
        grantAndChooseCalendar("7");
        start();
        ((EditText) activity.findViewById(R.id.edit_event_desc)).setText("Dentist");
        click(R.id.dateButton);
        pickDate(2027, Calendar.MARCH, 5);
        pickTime(21, 5);
        click(R.id.saveButton);

        try (Cursor event = events()) {
            assertEquals(1, event.getCount());
            event.moveToFirst();
            assertEquals("Dentist", event.getString(event.getColumnIndex(Events.TITLE)));
            assertEquals(7, event.getLong(event.getColumnIndex(Events.CALENDAR_ID)));
            assertEquals(TimeZone.getDefault().getID(), event.getString(event.getColumnIndex(Events.EVENT_TIMEZONE)));
            long start = event.getLong(event.getColumnIndex(Events.DTSTART));
            // The event is saved with its end equal to its start.
            assertEquals(start, event.getLong(event.getColumnIndex(Events.DTEND)));
            Calendar picked = Calendar.getInstance();
            picked.setTimeInMillis(start);
            // Calendar.MONTH counts from zero, so March reads 2, and the fields are joined
            // unpadded, so 9:05 PM gives 21:5.
            assertEquals("2027-2-5 21:5", picked.get(Calendar.YEAR) + "-" + picked.get(Calendar.MONTH) + "-"
                    + picked.get(Calendar.DAY_OF_MONTH) + " " + picked.get(Calendar.HOUR_OF_DAY) + ":" + picked.get(Calendar.MINUTE));
        }
        assertEquals(app.getString(R.string.event_saved), ShadowToast.getTextOfLatestToast());
        // After a save the description is emptied and the time text and save button are hidden
        // again.
        assertEquals("", ((EditText) activity.findViewById(R.id.edit_event_desc)).getText().toString());
        assertEquals(View.INVISIBLE, dateTimeText().getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.saveButton).getVisibility());

        // A provider that refuses the event returns no uri: no crash, and nothing said saved.
        ShadowContentResolver.registerProviderInternal("com.android.calendar", new CalendarProvider() {
            @Override
            public Uri insert(Uri uri, ContentValues values) {
                // A null uri is what the activity gets back from a refused insert; the events
                // table is left as it was.
                return null;
            }
        });
        ((EditText) activity.findViewById(R.id.edit_event_desc)).setText("Dentist");
        click(R.id.dateButton);
        pickDate(2027, Calendar.MARCH, 5);
        pickTime(21, 5);
        click(R.id.saveButton);
        // Toasts are counted per test, and the only one is the event-saved toast from the first
        // save, so the refused save showed none.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /**
     * A minimal ResolveInfo naming a package and an activity in it, enough for the shadow package
     * manager to resolve an intent to it.
     */
    private static ResolveInfo handler(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }
}
