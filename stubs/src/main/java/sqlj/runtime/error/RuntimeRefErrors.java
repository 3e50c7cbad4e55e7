// Stand-in for Oracle Database's server-side SQLJ runtime: the errors that generated code raises.
package sqlj.runtime.error;

import java.sql.SQLException;

public class RuntimeRefErrors {

    public static void raise_NULL_CONN_CTX() throws SQLException {
        throw new SQLException("found null connection context");
    }

    public static void raise_NULL_EXEC_CTX() throws SQLException {
        throw new SQLException("found null execution context");
    }
}
