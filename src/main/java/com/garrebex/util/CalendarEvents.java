/*
 * Adds, edits and removes events in the device calendar through the Android CalendarContract
 * provider. A map from calendar display name to calendar id is loaded when the object is built and
 * again on each reload. insertEvent uses that map to turn a name into an id, while update and
 * delete work directly on an event id.
 */
package com.garrebex.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.Time;

import com.garrebex.R;

import java.util.HashMap;

public class CalendarEvents {
    private android.content.Context context;
	
    /**
     * Maps each display name to a Long calendar id, as built by loadCalendarIds.
     */
    private HashMap calendarIds;

    public CalendarEvents(android.content.Context context) {
        this.context = context;

        reload();
    }

    public void reload() {
        calendarIds = loadCalendarIds(context);
    }

    public long getCalendarId(String calendar) {
        // A name not in the map gives -1, and so does the placeholder entry that loadCalendarIds
        // adds when no calendars are found.
        return calendarIds.containsKey(calendar) ? (long) calendarIds.get(calendar) : -1;
    }

    /**
     * 이벤트를 추가한다. 실패시 -1을 반환한다
     * @param title 이벤트명
     * @param starts 시작날짜
     * @param ends 종료날짜
     * @param calendar 캘린더 이름
     * @return 이벤트ID, 실패시 -1
     */
    public long insertEvent(String title, long starts, long ends, String calendar) {
        long calendarId = getCalendarId(calendar);
        // Any negative id, including the placeholder's -1, stops here before the provider is
        // touched.
        if (calendarId < 0) return -1L;

        final ContentResolver cr = context.getContentResolver();
        final ContentValues eventValues = new ContentValues();
        eventValues.put(CalendarContract.Events.DTSTART, starts);
        eventValues.put(CalendarContract.Events.DTEND, ends);
        eventValues.put(CalendarContract.Events.TITLE, title);
        eventValues.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        // The provider requires a time zone for new events, so the device's current zone is used.
        eventValues.put(CalendarContract.Events.EVENT_TIMEZONE, Time.getCurrentTimezone());

        final Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, eventValues);
        // The new event id is the last segment of the returned URI, so .../events/57 gives 57.
        return uri == null ? -1L : Long.parseLong(uri.getLastPathSegment());
    }

    public int updateEvent(String title, long starts, long ends, long eventId) {
        final ContentResolver cr = context.getContentResolver();
        final ContentValues eventValues = new ContentValues();
        eventValues.put(CalendarContract.Events.DTSTART, starts);
        eventValues.put(CalendarContract.Events.DTEND, ends);
        eventValues.put(CalendarContract.Events.TITLE, title);

        Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        // Only start, end and title change; the call returns the count of rows updated.
        return cr.update(updateUri, eventValues, null, null);
    }

    public int deleteEvent(long _eventID) {
        final ContentResolver cr = context.getContentResolver();
        final ContentValues eventValues = new ContentValues();
        Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, _eventID);
        return cr.delete(deleteUri, null, null);
    }

    public static HashMap loadCalendarIds(Context context) {
        HashMap hashMap = new HashMap();
        // Until a calendar row is read, the map holds only this placeholder name mapped to -1L.
        // That map is what a null cursor, an empty result or a SQLException returns.
        hashMap.put(context.getString(R.string.pref_error_no_calendar), -1L);

        try {
            final Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, new String[]{
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
            }, null, null, null);
            if (cursor != null) {

                if (cursor.getCount() == 0) {
                    cursor.close();
                    return hashMap;
                }

                if (cursor.moveToFirst()) {
                    // When rows are present the placeholder map is replaced. If two calendars
                    // share a display name, the later row's id wins.
                    hashMap = new HashMap();
                    for (int i = 0; i < cursor.getCount(); i++) {
                        hashMap.put(cursor.getString(1), cursor.getLong(0));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (SQLException e) {
            // query failures are ignored; the map collected so far is returned
        }
        return hashMap;
    }
    
}
