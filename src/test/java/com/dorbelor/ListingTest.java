/*
 * Checks the rows that dirList and zipList leave in NN$FOPS$DIR_LIST, read back over the
 * jdbc:oracle:kprb: connection. The schema is made once per class and the table is emptied before
 * each test, since rows persist in the shared database between tests. A test that lists twice
 * empties the table again in between.
 */
package com.dorbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.sql.BLOB;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ListingTest {

    /**
     * Epoch milliseconds set on every created file and folder, so MTIME can be compared exactly;
     * it is a whole number of seconds.
     */
    private static final long MTIME = 1700000000000L;
    private static Connection conn;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void createSchema() throws SQLException {
        conn = DriverManager.getConnection("jdbc:oracle:kprb:");
        FileOperationsExample.createSchema(conn);
    }

    @Before
    public void emptyTable() throws SQLException {
        conn.createStatement().execute("DELETE FROM NN$FOPS$DIR_LIST");
    }

    /** Each row as "name type size", with " @mtime" when withTime. */
    private static List<String> rows(boolean withTime) throws SQLException {
        List<String> rows = new ArrayList<String>();
        ResultSet rs = conn.createStatement().executeQuery(
            "SELECT FILENAME, FILETYPE, FILESIZE, MTIME FROM NN$FOPS$DIR_LIST ORDER BY FILENAME");
        while (rs.next()) {
            rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getLong(3) + (withTime ? " @" + rs.getTimestamp(4).getTime() : ""));
        }
        return rows;
    }

    private File file(String name, String content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content.getBytes());
        // Set after writing, since the write itself moves the time to now.
        f.setLastModified(MTIME);
        return f;
    }

    @Test
    public void dirListShowsHiddenFilesOnlyWhenAsked() throws Exception {
        file("a.txt", "abc");
        file(".hidden", "h");
        tmp.newFolder("sub").setLastModified(MTIME);
        FileOperations.dirList(tmp.getRoot().getPath(), 0);
        // Flag 0 leaves out .hidden; the folder lists as DIR with size 0, and rows come sorted by
        // the query's ORDER BY.
        assertEquals("[a.txt FILE 3 @" + MTIME + ", sub DIR 0 @" + MTIME + "]", rows(true).toString());
        emptyTable();
        FileOperations.dirList(tmp.getRoot().getPath(), 1);
        // Flag 1 adds .hidden, which sorts first.
        assertEquals("[.hidden FILE 1, a.txt FILE 3, sub DIR 0]", rows(false).toString());
    }

    @Test
    public void dirListOnNoDirectoryLeavesNoRow() throws Exception {
        // A plain file path and a missing path both add no rows and throw nothing.
        FileOperations.dirList(file("a.txt", "abc").getPath(), 1);
        FileOperations.dirList(new File(tmp.getRoot(), "missing").getPath(), 1);
        assertEquals(0, rows(false).size());
    }

    @Test
    public void zipListOfZipBlobAndZipFile() throws Exception {
        BLOB zip = FileOperations.createZip(FileOperations.loadFile(file("a.txt", "abcd").getPath()), "a.txt", 9);
        // The array is thrown away because zip itself is changed; "dir" lists as "dir/" below.
        FileOperations.addToZip(new BLOB[] {zip}, null, "dir", 9);
        FileOperations.zipList(zip);
        List<String> fromBlob = rows(true);
        assertEquals("[a.txt FILE 4, dir/ DIR 0]", rows(false).toString());
        emptyTable();
        String zipFile = new File(tmp.getRoot(), "z.zip").getPath();
        FileOperations.saveFile(zip, zipFile);
        FileOperations.zipList(zipFile);
        // Listing the saved file gives the same rows as listing the BLOB, times included.
        assertEquals(fromBlob, rows(true));
    }

    @Test
    public void zipListOnNoZipRaisesSqlException() throws Exception {
        String notZip = file("a.txt", "not a zip").getPath();
        // Bytes that are not a ZIP throw SQLException rather than listing nothing.
        assertThrows(SQLException.class, () -> FileOperations.zipList(notZip));
    }
}
