/** Stand-in for the platform's kd.bos.orm.query.QCP: the comparison operators the code names. */
package kd.bos.orm.query;

public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
    public static final String is_notnull = "is not null";
}
