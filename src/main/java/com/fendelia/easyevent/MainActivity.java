package com.fendelia.easyevent;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.WRITE_CALENDAR;

public class MainActivity extends AppCompatActivity {

    public final static String EXTRA_MESSAGE = "com.fendelia.easyevent.MESSAGE";
    /**
     * This is static so the static picker fragments can read and write it. It is null until the
     * date or time picker opens, and set back to null after each save.
     */
    public static Calendar selectedDateTime;  // Date and time in current timezone
    public static Button saveButton;
    public static View nickRootView;
    /**
     * Both flags must be true before saveEvent goes on to addEvent. Only addEvent clears them.
     */
    public static boolean selectedDateSet = false;
    public static boolean selectedTimeSet = false;
    /**
     * This is read once in onCreate. TimePickerFragment checks the system setting itself when it
     * builds its dialog.
     */
    public static boolean use24hrTime = false;
    public static int MY_PERMISSIONS_REQUEST_WRITE_CALENDAR;
    public static int MY_PERMISSIONS_REQUEST_READ_CALENDAR;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        use24hrTime = android.text.format.DateFormat.is24HourFormat(getApplicationContext());

        saveButton = findViewById(R.id.saveButton);
        saveButton.setVisibility(View.INVISIBLE);
        // Keep action bar and save button in same color scheme
        saveButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));



        // The static updateSelectedDateTime finds its views through this root, so it needs
        // onCreate to have run first.
        nickRootView=  findViewById(android.R.id.content);

        EditText e = findViewById(R.id.edit_event_desc);
        e.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    // Move on to picking the date once the description is entered
                    MainActivity.this.showDatePickerDialog(nickRootView);
                }
                // Returning false leaves the event unconsumed, so the default handling for the IME
                // action still happens.
                return false;
            }
        });




         /* Show the currently selected date below the date/time buttons,
                unless no date/time selected*/
        final TextView selectedDateTimeText = nickRootView.findViewById(android.R.id.content).findViewById(R.id.dateTimeView);
        // This stays hidden until a date is picked. updateSelectedDateTime makes it visible.
        selectedDateTimeText.setVisibility(View.INVISIBLE);
        selectedDateTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog(v);

            }
        });

        /* Reduce padding on date/time selection view if screen height less than 900px */
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        // The threshold is in raw pixels, not dp. getSize reports the usable display area, which
        // can be smaller than the physical screen.
        if (height < 900)
            selectedDateTimeText.setPadding(1, 1, 1, 1);

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // requestPermissions returns at once and the answer arrives later. The checks further down
        // in this onCreate still see the old state. On a first launch the calendar prompt
        // therefore waits until a later launch.
        if (ContextCompat.checkSelfPermission(this, READ_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            // If we don't have permission to read the calendar, ask for it and for write permission
            // at once: the system drops a second request while this one is pending
            ActivityCompat.requestPermissions(this, new String[]{READ_CALENDAR, WRITE_CALENDAR}, MY_PERMISSIONS_REQUEST_READ_CALENDAR);
        }
        if (ContextCompat.checkSelfPermission(this, WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            // If we don't have permission to write to the calendar, ask for permission
            ActivityCompat.requestPermissions(this, new String[]{WRITE_CALENDAR}, MY_PERMISSIONS_REQUEST_WRITE_CALENDAR);
        }

        // If we have permission to write to the calendar and preferences unset, bring up Settings activity
        if (ContextCompat.checkSelfPermission(this, WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String calId = sharedPref.getString(SettingsActivity.CALENDAR_ID_PREFERENCE_KEY, "");
            // An empty string, which is the default above, means no calendar has been chosen yet.
            if (calId == null || calId.isEmpty()) {
                final Toast toast = Toast.makeText(getApplicationContext(), R.string.select_calendar_msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                startActivity(new Intent(this, SettingsActivity.class));
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // If we have permission to write to the calendar bring up Settings activity, otherwise,
        // ask for permission
        if (id == R.id.action_settings) {
            if (ContextCompat.checkSelfPermission(this, WRITE_CALENDAR)
                    != PackageManager.PERMISSION_GRANTED) {
                // If we don't have permission, ask for permission
                ActivityCompat.requestPermissions(this, new String[]{WRITE_CALENDAR}, MY_PERMISSIONS_REQUEST_WRITE_CALENDAR);
            }
            // Right after a request this check still fails, because the grant arrives
            // asynchronously. In that case the tap falls through to super and Settings does not
            // open.
            if (ContextCompat.checkSelfPermission(this, WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            }
        }

        if (id == R.id.action_rate_app) {

            final String appPackageName = "com.fendelia.easyevent";
            // Open the store app, or the store web page if no store app is installed
            try {
                // The market scheme needs a store app. Without one, startActivity throws
                // ActivityNotFoundException and the web page is opened instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Update the date and/or time for the event, according to the user settings.
     */
    public static void updateSelectedDateTime() {
        // This requires onCreate to have set nickRootView and saveButton, and requires
        // selectedDateTime to be non-null.
        final TextView selectedDateTimeText = nickRootView.findViewById(android.R.id.content).findViewById(R.id.dateTimeView);
        final EditText et = nickRootView.findViewById(R.id.edit_event_desc);
        final String eventDesc = et.getText().toString();
        // This gives the full weekday, the day number, the full month name and a four-digit year.
        // Names use the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMMM yyyy");
        SimpleDateFormat sdf_time = new SimpleDateFormat("h:mm a");
        // For example, a time shows as "9:05 PM" in 12-hour mode and "21:05" in 24-hour mode.
        final SimpleDateFormat new_sdf_time =
                use24hrTime ? new SimpleDateFormat("H:mm") : sdf_time;
        final String date = sdf.format(selectedDateTime.getTime());
        final String new_time = new_sdf_time.format(selectedDateTime.getTime());

        // The second line stays blank until a time has been picked.
        selectedDateTimeText.setText(date + "\n" + (selectedTimeSet ? new_time : ""));
        selectedDateTimeText.setVisibility(View.VISIBLE);
        // The button is only ever shown here and hidden in addEvent. The description is checked
        // only when a pick happens, so typing it afterwards does not reveal the button.
        if (selectedDateSet && selectedTimeSet && !eventDesc.isEmpty()) {
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    // Add an event for the currently selected date and time, if everything necessary is selected
    public void saveEvent(View view) {
        final EditText et = findViewById(R.id.edit_event_desc);
        final String eventDesc = et.getText().toString();

        if (eventDesc.isEmpty()) {
            final Toast toast = Toast.makeText(getApplicationContext(), R.string.enter_event_desc, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        // Checks run in the order description, date, time. Only the first missing item gets a
        // toast.
        if (!selectedDateSet) {
            final Toast toast = Toast.makeText(getApplicationContext(), R.string.select_date, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        } else if (!selectedTimeSet) {
            final Toast toast = Toast.makeText(getApplicationContext(), R.string.select_time, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }

        addEvent();
    }

    /**
     * Show the date picker dialog, and afterwards the time picker dialog
     */
    public void showDatePickerDialog(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getFragmentManager(), "datePicker");


    }

    /**
     * Show the time picker dialog on it's own
     */
    public void showTimePickerDialog(View v) {
        DialogFragment newFragment = new TimePickerFragment();
        newFragment.show(getFragmentManager(), "timePicker");
    }

    /**
     * Show the date picker dialog, and afterwards the time picker dialog
     */
    public void showDateAndTimePickerDialogs(View v) {
        showDatePickerDialog(v);
    }

    /**
     * Dialog fragment to allow the user to change the date associated with the event
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the selected date, or the current date, as the default date in the picker
            if (selectedDateTime == null)
                selectedDateTime = Calendar.getInstance();

            // Calendar.MONTH is zero-based, which is the same convention DatePickerDialog expects.
            int year = selectedDateTime.get(Calendar.YEAR);
            int month = selectedDateTime.get(Calendar.MONTH);
            int day = selectedDateTime.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (selectedDateTime == null)
                selectedDateTime = Calendar.getInstance();
            // Store the date chosen by the user
            selectedDateTime.set(year, month, day);
            selectedDateSet = true;

            // Picking a date always chains straight into the time picker.
            DialogFragment newFragment = new TimePickerFragment();
            newFragment.show(getFragmentManager(), "timePicker");

            // If a time was set earlier, it still shows here until a new one is picked.
            updateSelectedDateTime();
        }
    }

    /**
     * Dialog fragment to allow the user to change the time associated with the event
     */
    public static class TimePickerFragment extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Default the picker to the selected hour, or the current hour, on the hour
            if (selectedDateTime == null)
                selectedDateTime = Calendar.getInstance();
            final int currentHour = selectedDateTime.get(Calendar.HOUR_OF_DAY);
            final int currentMinute = selectedDateTime.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, currentHour, 0,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            // Store the time chosen by the user
            selectedDateTime.set(Calendar.HOUR_OF_DAY, hour);
            // Seconds and milliseconds stay as they were when Calendar.getInstance() created the
            // object.
            selectedDateTime.set(Calendar.MINUTE, minute);
            selectedTimeSet = true;
            updateSelectedDateTime();
        }
    }

    /**
     * AddEvent - add event on specified date (and time, if required)
     */
    public void addEvent() {

        // Check we have permission, otherwise ask for permission
        if (ContextCompat.checkSelfPermission(this, WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            // If we don't have permission, ask for permission
            ActivityCompat.requestPermissions(this, new String[]{WRITE_CALENDAR}, MY_PERMISSIONS_REQUEST_WRITE_CALENDAR);


        } else {

            final EditText et = findViewById(R.id.edit_event_desc);
            final String eventDesc = et.getText().toString();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String calId = sharedPref.getString(SettingsActivity.CALENDAR_ID_PREFERENCE_KEY, "");
            if (calId == null || calId.isEmpty()) {
                final Toast toast = Toast.makeText(getApplicationContext(), R.string.select_calendar_msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                startActivity(new Intent(this, SettingsActivity.class));
                return;
            }
            // This throws NumberFormatException on a non-numeric value. Settings only stores
            // decimal calendar ids.
            Long calIdLong = Long.parseLong(calId);
            Calendar startDate = Calendar.getInstance();
            startDate.setTime(selectedDateTime.getTime());

            // This carries over any leftover seconds and milliseconds, because the pickers set
            // only date, hour and minute.
            long startMillis = startDate.getTimeInMillis();

            ContentResolver cr = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.DTSTART, startMillis);
            // End equals start, so the event has zero duration.
            values.put(CalendarContract.Events.DTEND, startMillis);
            values.put(CalendarContract.Events.TITLE, eventDesc);
            values.put(CalendarContract.Events.CALENDAR_ID, calIdLong);
            // The calendar provider requires a time zone on every inserted event.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            Uri uri;

            // Only the insert and the toast are inside the try. The form reset below runs whether
            // or not the insert succeeded.
            try {
                // On success the returned URI ends with the new event's id.
                uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                // A provider that refuses the event returns null, and nothing is said to be saved.
                if (uri != null) {
                    long eventID = Long.parseLong(uri.getLastPathSegment());
                    final Toast toast = Toast.makeText(getApplicationContext(), R.string.event_saved, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
            catch (SecurityException s) {
                // Without calendar permission the event is not saved
            }

            // Clear the form for the next event
            selectedDateTime = null;
            selectedTimeSet = false;
            selectedDateSet = false;
            final EditText eText = findViewById(R.id.edit_event_desc);
            eText.setText("");
            final TextView selectedDateTimeText = findViewById(android.R.id.content).findViewById(R.id.dateTimeView);
            selectedDateTimeText.setText("");
            selectedDateTimeText.setVisibility(View.INVISIBLE);
            // Hiding the button again means a new date, time and description must all be entered
            // before the next save.
            saveButton.setVisibility(View.INVISIBLE);
        }
    }
}
