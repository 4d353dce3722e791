/** Stand-in for the platform's kd.bos.entity.format.FormatFactory: date (pattern of the date part) and time (date and time parts) formatters in the format's time area. */
package kd.bos.entity.format;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class FormatFactory {
    private FormatFactory() {
    }

    public static IFormat get(final FormatTypes type) {
        return fo -> {
            FormatObject.Part date = fo == null ? null : fo.getDateFormat();
            FormatObject.Part time = fo == null ? null : fo.getTimeFormat();
            String datePattern = date == null ? "yyyy-MM-dd" : date.getPattern();
            String pattern = datePattern;
            String area = date == null ? null : date.getTimeArea();
            if (type == FormatTypes.Time) {
                pattern = datePattern + " " + (time == null ? "HH:mm:ss" : time.getPattern());
                if (time != null && time.getTimeArea() != null) {
                    area = time.getTimeArea();
                }
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            if (area != null) {
                format.setTimeZone(TimeZone.getTimeZone(area));
            }
            return format;
        };
    }
}
