/* Stand-in for the host platform's ORM filter. */
package kd.bos.orm.query;

public class QFilter {
    private final String property;
    private final String compare;
    private final Object value;

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    @Override
    public String toString() {
        return property + " " + compare + " " + value;
    }
}
