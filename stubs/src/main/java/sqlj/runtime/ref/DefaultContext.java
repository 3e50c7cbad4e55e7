// Stand-in for Oracle Database's server-side SQLJ runtime: the session's default connection context.
package sqlj.runtime.ref;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import sqlj.runtime.ExecutionContext;
import sqlj.runtime.profile.Loader;

public class DefaultContext {

    private static final DefaultContext DEFAULT = new DefaultContext();
    private final ExecutionContext execCtx = new ExecutionContext();

    public static DefaultContext getDefaultContext() {
        return DEFAULT;
    }

    public ExecutionContext getExecutionContext() {
        return execCtx;
    }

    /** Reads the profile (plain text, one statement per line) and returns its entries as the key. */
    public static Object getProfileKey(Loader loader, String profileName) throws SQLException {
        // Looks for a .sql resource, whereas Oracle's SQLJ runtime loads a serialized .ser
        // profile.
        String resource = profileName.replace('.', '/') + ".sql";
        InputStream in = loader.getResourceAsStream(resource);
        if (in == null) throw new SQLException("profile not found: " + resource);
        List<String> entries = new ArrayList<String>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (!line.trim().isEmpty()) entries.add(line.trim());
            }
        } catch (IOException e) {
            throw new SQLException(e.getMessage());
        }
        return entries;
    }
}
