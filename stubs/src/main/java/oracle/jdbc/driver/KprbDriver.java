// Stand-in for Oracle Database's own connection, jdbc:oracle:kprb:. It hands on to one in-memory
// H2 database in Oracle mode, kept open while the JVM runs; its prepared statements are
// OraclePreparedStatement.
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.sql.DATE;

public class KprbDriver implements Driver {

    private static final String URL = "jdbc:oracle:kprb:";
    private static final String H2_URL = "jdbc:h2:mem:kprb;MODE=Oracle;DB_CLOSE_DELAY=-1";

    static {
        try {
            DriverManager.registerDriver(new KprbDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        Connection conn = DriverManager.getConnection(H2_URL);
        return proxy(Connection.class, (p, m, a) -> {
            Object r = call(m, conn, a);
            return m.getName().equals("prepareStatement") ? oracleStatement((PreparedStatement) r) : r;
        });
    }

    private static OraclePreparedStatement oracleStatement(PreparedStatement stmt) {
        return proxy(OraclePreparedStatement.class, (p, m, a) -> {
            if (!m.getName().equals("setDATE")) return call(m, stmt, a);
            stmt.setTimestamp((Integer) a[0], ((DATE) a[1]).timestampValue());
            return null;
        });
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(KprbDriver.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private static Object call(Method m, Object target, Object[] args) throws Throwable {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        // Only this exact URL is taken, while Oracle's server-side driver also answers
        // jdbc:default:connection.
        return URL.equals(url);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
