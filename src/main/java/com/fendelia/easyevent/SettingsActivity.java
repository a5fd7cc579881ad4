/*
 * Shows a preferences screen where the user picks which calendar events are saved to. When the
 * fragment is created, it fills the calendar list preference from CalendarContentResolver.
 * Calendar labels become the entries and their ids, as strings, become the values, so the stored
 * preference is a calendar id. The fragment listens for preference changes only between onResume
 * and onPause. On each change to the calendar key, it refreshes the summary to show the chosen
 * calendar's label.
 */
package com.fendelia.easyevent;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;

import java.util.Map;
import java.util.TreeMap;

public class SettingsActivity extends AppCompatActivity {
    /**
     * The chosen calendar id is stored as a string under this key, and MainActivity reads it back
     * and parses it with Long.parseLong.
     */
    public static final String CALENDAR_ID_PREFERENCE_KEY = "calendarId";
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        SpannableString s = new SpannableString(getString(R.string.action_settings));
        toolbar = findViewById(R.id.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(s);
        // The settings fragment replaces the activity's whole content view.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            // Update the list of calendars in the settings listpreference
            final ListPreference listPreference = (ListPreference) findPreference(CALENDAR_ID_PREFERENCE_KEY);

            if (listPreference != null) {
                CalendarContentResolver cr = new CalendarContentResolver(getActivity().getApplicationContext());
                final TreeMap<Long, String> calList = cr.getCalendars();
                // Both arrays get one slot per calendar, and i advances in step with the map's
                // ascending ids, so entries[i] and entryValues[i] describe the same calendar. For
                // example, a map of 3 to "Home" and 7 to "Work" gives entries "Home", "Work" and
                // values "3", "7".
                final String[] entries = new String[calList.size()];
                final String[] entryValues = new String[calList.size()];

                int i = 0;
                for (Map.Entry<Long, String> s : calList.entrySet()) {
                    final String key = s.getKey().toString();
                    // A null label is shown as an empty string rather than stored as null in the
                    // entries.
                    final String value = s.getValue() != null ? s.getValue() : "";
                    entries[i] = value;
                    entryValues[i] = key;
                    i++;
                }
                listPreference.setEntries(entries);
                listPreference.setEntryValues(entryValues);
            }
            // Runs after the entries are set, so a stored id can be matched to its label as soon
            // as the screen opens.
            updateListPrefSummary_CALENDAR_ID_PREFERENCE_KEY();
        }

        @Override
        public void onResume() {
            super.onResume();

            // Listen for preference changes while the settings are shown
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();

            // Stop listening for preference changes while paused
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals(CALENDAR_ID_PREFERENCE_KEY)) {
                // Update summary with new calendar
                updateListPrefSummary_CALENDAR_ID_PREFERENCE_KEY();

            }
        }


        /**
         * Finds the stored value's position among the entry values and copies the label at that
         * position into the summary. For example, a value of "7" with values "3", "7" gives index
         * 1 and the summary "Work". An empty value leaves the summary unchanged.
         */
        private void updateListPrefSummary_CALENDAR_ID_PREFERENCE_KEY() {
            ListPreference listPref = (ListPreference) findPreference(CALENDAR_ID_PREFERENCE_KEY);
            // if user has selected a calendar choice, show it in summary
            String value = listPref.getValue();
            if (value != null && !value.isEmpty()) {
                int index = listPref.findIndexOfValue(value);
                // The stored calendar may no longer be in the list
                if (index >= 0) {
                    CharSequence[] entries = listPref.getEntries();
                    listPref.setSummary(entries[index].toString());
                }
            }


        }

    }
}
