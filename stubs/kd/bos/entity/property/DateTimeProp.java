/**
 * Stand-in for the platform's kd.bos.entity.property.DateTimeProp: a date-time field; its region
 * type (1 date, 2 time) comes from the metadata file, its time zone is the JVM's.
 */
package kd.bos.entity.property;

import java.util.TimeZone;

import kd.bos.service.InteTimeZone;
import stub.PlainProp;

public class DateTimeProp extends PlainProp {
    private final int regionType;

    public DateTimeProp(String name, int regionType) {
        super(name);
        this.regionType = regionType;
    }

    public int getRegionType() {
        return regionType;
    }

    public InteTimeZone getTimeZone(Long orgId) {
        return new InteTimeZone(TimeZone.getDefault().getID());
    }
}
