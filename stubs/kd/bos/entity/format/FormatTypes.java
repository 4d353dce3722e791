/** Stand-in for the platform's kd.bos.entity.format.FormatTypes: the format kinds the code names (value = a field's region type). */
package kd.bos.entity.format;

public enum FormatTypes {
    Date(1),
    Time(2);

    private final int value;

    FormatTypes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
