// Stand-in for Oracle Database's server-side oracle.sql.BLOB: the LOB's bytes are kept in memory.
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Arrays;

public class BLOB {

    private byte[] bytes = new byte[0];
    /**
     * This is an int, so this stub holds at most about 2 GB, far below Oracle's LOB limit.
     */
    private int length;

    public InputStream getBinaryStream() throws SQLException {
        return new ByteArrayInputStream(open(), 0, length);
    }

    /** Writes from the start of the LOB over what is there; bytes past the end of what is written stay. */
    public OutputStream getBinaryOutputStream() throws SQLException {
        open();
        return new OutputStream() {
            private int pos;

            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                if (pos + len > bytes.length) bytes = Arrays.copyOf(bytes, Math.max(pos + len, 2 * bytes.length));
                System.arraycopy(b, off, bytes, pos, len);
                pos += len;
                length = Math.max(length, pos);
            }
        };
    }

    public int getBufferSize() {
        // Fixed here, whereas Oracle's BLOB derives the buffer size from the LOB's chunk size.
        return 32768;
    }

    public long length() throws SQLException {
        open();
        return length;
    }

    public void trim(long newLength) throws SQLException {
        if (newLength < 0 || newLength > length()) throw new SQLException("invalid LOB length: " + newLength);
        length = (int) newLength;
    }

    public void freeTemporary() {
        bytes = null;
        length = 0;
    }

    private byte[] open() throws SQLException {
        if (bytes == null) throw new SQLException("invalid LOB locator: the temporary LOB was freed");
        return bytes;
    }
}
