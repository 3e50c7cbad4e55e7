// Stand-in for Oracle Database's server-side SQLJ runtime: runs a profile entry by carrying out
// the DBMS_LOB call that its SQL names on the BLOB bound as parameter 1.
package sqlj.runtime;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.BLOB;
import sqlj.runtime.profile.RTStatement;
import sqlj.runtime.ref.DefaultContext;

public class ExecutionContext {

    private static final Pattern LOB_CALL =
        Pattern.compile("DBMS_LOB\\.(\\w+)\\s*\\(\\s*:1\\s*(?:,\\s*(\\w+)\\s*)?\\)", Pattern.CASE_INSENSITIVE);
    private RTStatement stmt;

    /**
     * ctx is ignored here.
     */
    public RTStatement registerStatement(DefaultContext ctx, Object profileKey, int stmtNdx) {
        stmt = new RTStatement(((List<?>) profileKey).get(stmtNdx).toString());
        return stmt;
    }

    public void execute() throws SQLException {
        Matcher m = LOB_CALL.matcher(stmt.getSql());
        if (!m.find()) throw new SQLException("not a DBMS_LOB call: " + stmt.getSql());
        String call = m.group(1).toUpperCase(Locale.ROOT);
        if (call.equals("CREATETEMPORARY")) {
            stmt.setObject(1, new BLOB());
        } else if (call.equals("FREETEMPORARY")) {
            stmt.getObject(1, BLOB.class).freeTemporary();
        } else if (call.equals("TRIM")) {
            // The new length must be a literal in the SQL text, because a bind variable such as :2
            // fails the pattern, unlike Oracle's runtime, which binds it.
            stmt.getObject(1, BLOB.class).trim(Long.parseLong(m.group(2)));
        } else {
            throw new SQLException("DBMS_LOB." + call + " is not carried out by this stand-in");
        }
    }

    public void releaseStatement() {
        stmt = null;
    }
}
