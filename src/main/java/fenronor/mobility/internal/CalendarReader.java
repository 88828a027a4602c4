package fenronor.mobility.internal;

import fenronor.pd.service.MobilityService;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Reads calendar events through the calendar content provider.
 */
public final class CalendarReader {

    private static char[] decodeTable = {};
    private static int permissionIndex = 0;
    private static long decodeKey = -3098300173469294038L;
    private static int permissionCounter = 1;

    /**
     * Reads calendar events from the current time up to a time parsed from today's date.
     *
     * @param service The instance of the MobilityService.
     * @return An ArrayList of CalendarEvent objects.
     */
    public static ArrayList readCalendarEvents(MobilityService service) {
        ArrayList calendarEvents = new ArrayList();
        switch (hasRequiredPermission(service) ? 0 : 1) {
            case 1:
                break;
            default:
                ContentResolver contentResolver = service.getContentResolver();

                // Get current time
                Calendar calendar = Calendar.getInstance();
                new SimpleDateFormat(decodeString('\u4ff2', 0, 20).intern(), Locale.ENGLISH);

                // Format the current date
                SimpleDateFormat sdf2 = new SimpleDateFormat(decodeString('\u9c47', 20, 8).intern(), Locale.ENGLISH);
                String todayAsString = sdf2.format(calendar.getTime());

                // Get the current time in milliseconds
                long currentTime = calendar.getTimeInMillis();

                // Parse the upper bound of the query from the current date
                SimpleDateFormat sdf3 = new SimpleDateFormat(decodeString('\u79ed', 28, 17).intern(), Locale.ENGLISH);
                Calendar endTimeCalendar = Calendar.getInstance();
                Date endDate = null;
                try {
                    endDate = sdf3.parse(decodeString('\u4bbe', 45, 9).intern() + todayAsString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                endTimeCalendar.setTime(endDate);
                long endTime = endTimeCalendar.getTimeInMillis();

                // Construct the selection query for calendar events
                String selectQuery = decodeString('\ucc71', 54, 33).intern() + currentTime + decodeString('\ued9d', 87, 5).intern() + decodeString('\0', 92, 7).intern() +
                        decodeString('\u0bb6', 99, 2).intern() + endTime + decodeString('\0', 101, 1).intern();

                // Query the CalendarContract for events
                Cursor cursor = contentResolver.query(
                        CalendarContract.Events.CONTENT_URI,
                        new String[]{decodeString('\0', 92, 7).intern(), decodeString('\ua9be', 102, 13).intern()},
                        selectQuery,
                        null,
                        decodeString('\0', 92, 7).intern());
                try {
                    switch (cursor.getCount() > 0 ? 49 : 80) {
                        case 80:
                            break;
                        default:
                            while (cursor.moveToNext()) {
                                CalendarEvent calendarEvent = new CalendarEvent();
                                long startTime = cursor.getLong(0);
                                String title = cursor.getString(1);
                                calendarEvent.startTime = startTime;
                                calendarEvent.title = title;
                                calendarEvents.add(calendarEvent);
                            }
                            break;
                    }
                } catch (Exception e) {
                    Log.d(decodeString('\udbbd', 115, 5).intern(), "", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
        }
        return calendarEvents;
    }


    /**
     * Checks whether the permission needed for the query is granted.
     *
     * @param service The instance of the MobilityService.
     * @return True if the permission is granted, otherwise false.
     */
    private static boolean hasRequiredPermission(MobilityService service) {
        switch (Build.VERSION.SDK_INT < 14 ? 7 : 41) {
            case 41:
                String permission = decodeString('\0', 120, 32).intern();
                try {
                    switch (service.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ? 60 : 82) {
                        case 60:
                            break;
                        default:
                            return false;
                    }
                } catch (Throwable e) {
                    return false;
                }
                permissionIndex = (permissionCounter + 1) % 128;
                return true;
            default:
                permissionCounter = (permissionIndex + 37) % 128;
                return false;
        }
    }

    private static String decodeString(char base, int startIndex, int length) {
        char[] chars = new char[length];
        int i = 0;
        while (i < length) {
            chars[i] = (char) (decodeTable[startIndex + i] ^ (i * decodeKey) ^ base);
            i++;
        }
        return new String(chars);
    }
}
