package media.serial;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public final class CalendarUtil {
    private CalendarUtil() {
    }

    /** The calendar's date and time fields by name (month counts from 0, as in Calendar). */
    public static Map<String, Object> toSerializable(Calendar calendar) {
        Map<String, Object> map = new HashMap<>();
        map.put("year", calendar.get(Calendar.YEAR));
        map.put("month", calendar.get(Calendar.MONTH));
        map.put("dayOfMonth", calendar.get(Calendar.DAY_OF_MONTH));
        map.put("hourOfDay", calendar.get(Calendar.HOUR_OF_DAY));
        map.put("minute", calendar.get(Calendar.MINUTE));
        map.put("second", calendar.get(Calendar.SECOND));
        return map;
    }
}
