// Stand-in for Oracle Database's server-side SQLJ runtime: one profile entry's SQL and its bind values.
package sqlj.runtime.profile;

public class RTStatement {

    private final String sql;
    /**
     * Only bind indexes below 10 fit here, unlike Oracle's runtime.
     */
    private final Object[] params = new Object[10];

    public RTStatement(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }

    public void setObject(int index, Object value) {
        params[index] = value;
    }

    public <T> T getObject(int index, Class<T> type) {
        return type.cast(params[index]);
    }
}
