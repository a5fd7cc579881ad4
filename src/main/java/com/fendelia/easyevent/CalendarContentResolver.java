/*
 * Reads the device's calendars through the calendar content provider and returns them as an
 * id-to-label map sorted by id. The constructor captures the content resolver from the given
 * context. Each getCalendars call runs one query restricted by FILTER and ordered by id ascending,
 * then closes the cursor before returning.
 */
package com.fendelia.easyevent;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TreeMap;

public class CalendarContentResolver {
    /**
     * Selection clause that matches only rows whose VISIBLE column equals 1 and whose access level
     * equals the owner constant.
     */
    public static final String FILTER = CalendarContract.Calendars.VISIBLE + "=1 AND " + CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + "=" + CalendarContract.Calendars.CAL_ACCESS_OWNER;
    /**
     * Projection for the query; getCalendars reads only the name, _id and account_name columns
     * from it.
     */
    public static final String[] FIELDS = {CalendarContract.Calendars.NAME, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.CALENDAR_COLOR, CalendarContract.Calendars.VISIBLE, CalendarContract.Calendars._ID, CalendarContract.Calendars.SYNC_EVENTS, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE};
    public final static Uri CALENDAR_URI = Uri.parse("content://com.android.calendar/calendars");

    ContentResolver contentResolver;
    public CalendarContentResolver(Context context )
    {
        contentResolver = context.getContentResolver();
    }

    public TreeMap<Long, String> getCalendars()
    {
        // Fetch the visible calendars the user owns, keyed by calendar id.
        final TreeMap<Long, String> calendarList = new TreeMap<>();
        final Cursor cursor = contentResolver.query(CALENDAR_URI, FIELDS, FILTER, null, CalendarContract.Calendars._ID + " ASC");

        // Use the calendar name, or the account name if the calendar has no name.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                final String displayName = cursor.getString(cursor.getColumnIndex("name"));
                final Long calendarId = cursor.getLong(cursor.getColumnIndex("_id"));
                final String accountName = cursor.getString(cursor.getColumnIndex("account_name"));
                // A row with an empty name and the account name "Work" yields "Work"; if both are
                // null, the stored label is null.
                String entry = (displayName != null && !displayName.isEmpty()) ? displayName : accountName;
                // The TreeMap keeps keys in ascending order, and put replaces the label if an id
                // repeats.
                calendarList.put(calendarId, entry);
            }
        }
        cursor.close();

        return calendarList;
    }
}
