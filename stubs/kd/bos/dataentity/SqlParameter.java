/* Stand-in for the host platform's SQL parameter: a name, a java.sql.Types type and a value. */
package kd.bos.dataentity;

public class SqlParameter {
    private final int type;
    private final Object value;

    public SqlParameter(String name, int type, Object value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
