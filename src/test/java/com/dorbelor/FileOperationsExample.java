/*
 * Runs FileOperations end to end over the jdbc:oracle:kprb: connection. createSchema must run
 * first so that NN$FOPS$DIR_LIST exists, and each printRows shows the rows that the listing call
 * just before it left there.
 */
package com.dorbelor;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Scanner;

/**
 * Does the database's part: creates NN$FOPS$DIR_LIST, lists the directory args[0], packs its first
 * file into the ZIP args[1] and lists that ZIP, printing the table's rows each time.
 */
public class FileOperationsExample {

    public static void main(String[] args) throws SQLException {
        Connection conn = DriverManager.getConnection("jdbc:oracle:kprb:");
        createSchema(conn);
        FileOperations.dirList(args[0], 0);
        printRows(conn);
        ResultSet rs = conn.createStatement().executeQuery(
            "SELECT MIN(FILENAME) FROM NN$FOPS$DIR_LIST WHERE FILETYPE = 'FILE'");
        // MIN over the FILE rows always returns exactly one row, holding NULL when there are none,
        // so a single next() reaches it; MIN makes the pick the lowest file name.
        rs.next();
        String name = rs.getString(1);
        FileOperations.saveFile(FileOperations.createZip(FileOperations.loadFile(args[0] + "/" + name), name, 9), args[1]);
        // Empties the directory rows so the next printout holds only the ZIP's entries.
        conn.createStatement().execute("DELETE FROM NN$FOPS$DIR_LIST");
        FileOperations.zipList(args[1]);
        printRows(conn);
    }

    static void createSchema(Connection conn) throws SQLException {
        InputStream in = FileOperations.class.getResourceAsStream("dir_list.sql");
        // \\A matches only at the start of input, so next() returns the whole resource, which runs
        // as one statement; the resource name resolves in FileOperations's package.
        conn.createStatement().execute(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }

    private static void printRows(Connection conn) throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery("SELECT FILENAME, FILETYPE, FILESIZE, MTIME FROM NN$FOPS$DIR_LIST ORDER BY FILENAME");
        while (rs.next()) {
            System.out.println(rs.getString(1) + "\t" + rs.getString(2) + "\t" + rs.getLong(3) + "\t" + rs.getTimestamp(4));
        }
        System.out.println();
    }
}
