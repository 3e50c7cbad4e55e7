// Stand-in for Oracle Database's server-side oracle.sql.DATE: holds a date and time.
package oracle.sql;

import java.sql.Timestamp;

public class DATE {

    private final Timestamp value;

    public DATE(Timestamp value) {
        // Keeps fractional seconds, which Oracle's DATE drops.
        this.value = value;
    }

    public Timestamp timestampValue() {
        return value;
    }
}
