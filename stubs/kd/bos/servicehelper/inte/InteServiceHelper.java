/** Stand-in for the platform's kd.bos.servicehelper.inte.InteServiceHelper: a user's format preferences (here the default ones: yyyy-MM-dd, HH:mm:ss, this machine's zone). */
package kd.bos.servicehelper.inte;

import java.util.TimeZone;

import kd.bos.entity.format.FormatObject;

public final class InteServiceHelper {
    private InteServiceHelper() {
    }

    public static FormatObject getUserFormat(long userId) {
        String zone = TimeZone.getDefault().getID();
        return new FormatObject(new FormatObject.Part("yyyy-MM-dd", zone), new FormatObject.Part("HH:mm:ss", zone));
    }
}
