/** Stand-in for the platform's kd.bos.service.InteTimeZone: a time zone, by its area id (e.g. "Asia/Shanghai"). */
package kd.bos.service;

public class InteTimeZone {
    private final String timeArea;

    public InteTimeZone(String timeArea) {
        this.timeArea = timeArea;
    }

    public String getTimeArea() {
        return timeArea;
    }
}
