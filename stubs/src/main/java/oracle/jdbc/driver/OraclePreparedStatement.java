// Stand-in for Oracle Database's server-side prepared statement: a PreparedStatement that binds DATE.
package oracle.jdbc.driver;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.DATE;

public interface OraclePreparedStatement extends PreparedStatement {

    /**
     * Only setDATE is declared here; Oracle's class has many more setters.
     */
    void setDATE(int parameterIndex, DATE value) throws SQLException;
}
