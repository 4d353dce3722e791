/** Stand-in for the platform's kd.bos.entity.format.FormatObject: a user's date and time format (pattern and time area). */
package kd.bos.entity.format;

public class FormatObject {
    private final Part dateFormat;
    private final Part timeFormat;

    public FormatObject(Part dateFormat, Part timeFormat) {
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
    }

    public Part getDateFormat() {
        return dateFormat;
    }

    public Part getTimeFormat() {
        return timeFormat;
    }

    public boolean isTimeNotEmpty() {
        return timeFormat != null;
    }

    /** One format: a SimpleDateFormat pattern and the time area (zone id) it is shown in. */
    public static class Part {
        private String pattern;
        private String timeArea;

        public Part(String pattern, String timeArea) {
            this.pattern = pattern;
            this.timeArea = timeArea;
        }

        public String getPattern() {
            return pattern;
        }

        public String getTimeArea() {
            return timeArea;
        }

        public void setTimeArea(String timeArea) {
            this.timeArea = timeArea;
        }
    }
}
