/*
 * Tests FileOperations' file, compression and ZIP calls. Each test writes input under a per-test
 * TemporaryFolder, loads it into BLOBs with loadFile, and reads results back through BLOB streams
 * and java.util.zip. Entries come back as "name=content" strings in stream order, so one string
 * comparison checks names, contents and order together. Calls that change a ZIP in place take a
 * one-element BLOB array.
 */
package com.dorbelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import oracle.sql.BLOB;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileOperationsTest {

    /**
     * JUnit gives each test a fresh root directory and deletes it afterwards, so tests never see
     * each other's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] TEXT = "Hello, hello, hello, FileOperations!".getBytes();

    private String file(String name, byte[] content) throws IOException {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content);
        return f.getPath();
    }

    private BLOB blob(byte[] content) throws Exception {
        return FileOperations.loadFile(file("blob" + System.nanoTime(), content));
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // On a ZipInputStream, read returns -1 at the end of the current entry, which is how
        // entries gets each entry's content alone.
        for (int b; (b = in.read()) != -1; ) out.write(b);
        return out.toByteArray();
    }

    /** Each entry of a ZIP BLOB as "name=content". */
    private static List<String> entries(BLOB zip) throws Exception {
        List<String> list = new ArrayList<String>();
        ZipInputStream zis = new ZipInputStream(zip.getBinaryStream());
        // A directory entry has no bytes and shows as "dir/=".
        for (ZipEntry e; (e = zis.getNextEntry()) != null; ) list.add(e.getName() + "=" + new String(bytes(zis)));
        return list;
    }

    @Test
    public void loadFileThenSaveFileGivesTheSameBytes() throws Exception {
        BLOB b = FileOperations.loadFile(file("in", TEXT));
        assertEquals(TEXT.length, b.length());
        String out = new File(tmp.getRoot(), "out").getPath();
        FileOperations.saveFile(b, out);
        assertArrayEquals(TEXT, Files.readAllBytes(new File(out).toPath()));
    }

    @Test
    public void deflateThenInflate() throws Exception {
        BLOB d = FileOperations.deflate(blob(TEXT));
        // A first byte of 0x78, the usual zlib header byte, shows that deflate gives zlib-wrapped
        // data; since it is under 0x80, the signed byte compares equal to the int.
        assertEquals(0x78, bytes(d.getBinaryStream())[0]);
        assertArrayEquals(TEXT, bytes(FileOperations.inflate(d).getBinaryStream()));
    }

    @Test
    public void gzipThenUngzip() throws Exception {
        BLOB g = FileOperations.gzip(blob(TEXT));
        // 0x1f is the first gzip magic byte.
        assertEquals(0x1f, bytes(g.getBinaryStream())[0]);
        assertArrayEquals(TEXT, bytes(FileOperations.ungzip(g).getBinaryStream()));
    }

    @Test
    public void createZipWithFileAndDirectoryEntry() throws Exception {
        assertEquals("[a.txt=" + new String(TEXT) + "]", entries(FileOperations.createZip(blob(TEXT), "a.txt", 9)).toString());
        // A null BLOB makes a directory entry, and "dir" comes back as "dir/", so the slash is
        // added when it is missing.
        assertEquals("[dir/=]", entries(FileOperations.createZip(null, "dir", 0)).toString());
    }

    @Test
    public void addToZipAddsAndReplacesInPlace() throws Exception {
        BLOB zip = FileOperations.createZip(blob("old".getBytes()), "a.txt", 6);
        BLOB[] io = {zip};
        FileOperations.addToZip(io, blob("b".getBytes()), "b.txt", 6);
        FileOperations.addToZip(io, null, "dir/", 6);
        // Replacing a.txt drops its old entry and appends the new one last, hence the order b.txt,
        // dir/, a.txt.
        FileOperations.addToZip(io, blob("new".getBytes()), "a.txt", 6);
        // io[0] still holds the very BLOB passed in, so addToZip rewrote that BLOB rather than
        // storing a new one.
        assertSame(zip, io[0]);
        assertEquals("[b.txt=b, dir/=, a.txt=new]", entries(zip).toString());
    }

    @Test
    public void deleteFromZipShrinksTheBlobInPlace() throws Exception {
        BLOB zip = FileOperations.createZip(blob(TEXT), "a.txt", 6);
        BLOB[] io = {zip};
        FileOperations.addToZip(io, blob(TEXT), "b.txt", 6);
        long before = zip.length();
        FileOperations.deleteFromZip(io, "a.txt");
        assertEquals("[b.txt=" + new String(TEXT) + "]", entries(zip).toString());
        // A shorter length shows the BLOB was cut down, not just overwritten from the start.
        assertTrue(zip.length() < before);
    }

    @Test
    public void addToZipAndDeleteFromZipTakeEntriesWithSizesInTheirLocalHeaders() throws Exception {
        // as most zip tools write them; level 0 makes the copy's compressed size differ
        Deflater d = new Deflater(0, true);
        d.setInput(TEXT);
        d.finish();
        ZipEntry e = new ZipEntry("a.txt");
        // Deflating all of TEXT into a large enough buffer returns its compressed length before
        // the entry is written.
        e.setCompressedSize(d.deflate(new byte[1000]));
        e.setSize(TEXT.length);
        CRC32 crc = new CRC32();
        crc.update(TEXT);
        e.setCrc(crc.getValue());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(out);
        // At closeEntry, ZipOutputStream checks that its own output matches the preset compressed
        // size and throws ZipException otherwise; level 0 nowrap on both sides makes the two
        // equal.
        zos.setLevel(0);
        // With size, compressed size and CRC all set, the sizes go in the local header and no data
        // descriptor follows the data.
        zos.putNextEntry(e);
        zos.write(TEXT);
        zos.close();
        // Separate BLOBs are made from the same bytes, so the add and the delete each change their
        // own copy.
        BLOB[] added = {blob(out.toByteArray())}, deleted = {blob(out.toByteArray())};
        FileOperations.addToZip(added, blob("b".getBytes()), "b.txt", 9);
        // b.txt is not in this ZIP, so the deletion must leave a.txt untouched, as checked below.
        FileOperations.deleteFromZip(deleted, "b.txt");
        assertEquals("[a.txt=" + new String(TEXT) + ", b.txt=b]", entries(added[0]).toString());
        assertEquals("[a.txt=" + new String(TEXT) + "]", entries(deleted[0]).toString());
    }

    @Test
    public void loadFileFromZipFileAndBlob() throws Exception {
        BLOB zip = FileOperations.createZip(blob(TEXT), "a.txt", 9);
        String zipFile = new File(tmp.getRoot(), "z.zip").getPath();
        FileOperations.saveFile(zip, zipFile);
        assertArrayEquals(TEXT, bytes(FileOperations.loadFileFromZIP(zipFile, "a.txt").getBinaryStream()));
        assertArrayEquals(TEXT, bytes(FileOperations.loadFileFromZIP(zip, "a.txt").getBinaryStream()));
        // An entry missing from a BLOB gives null, whereas the file overload throws SQLException
        // for it, as the last test shows.
        assertNull(FileOperations.loadFileFromZIP(zip, "missing.txt"));
    }

    @Test
    public void deleteRenameAndCopyFile() throws Exception {
        String a = file("a", TEXT);
        String b = new File(tmp.getRoot(), "b").getPath();
        String c = new File(tmp.getRoot(), "c").getPath();
        FileOperations.renameFile(a, b);
        assertFalse(new File(a).exists());
        FileOperations.copyFile(b, c);
        assertArrayEquals(TEXT, Files.readAllBytes(new File(c).toPath()));
        FileOperations.deleteFile(b);
        assertFalse(new File(b).exists());
        // c outlives the deletion of b, so copyFile made a separate file.
        assertTrue(new File(c).exists());
    }

    @Test
    public void createDirectoryWithAndWithoutParents() throws Exception {
        File deep = new File(tmp.getRoot(), "x/y/z");
        FileOperations.createDirectory(deep.getPath(), 0);
        // With 0, the missing parents x and y mean nothing is created and no exception escapes;
        // with 1, the whole chain is made.
        assertFalse(deep.exists());
        FileOperations.createDirectory(deep.getPath(), 1);
        assertTrue(deep.isDirectory());
        File one = new File(tmp.getRoot(), "one");
        FileOperations.createDirectory(one.getPath(), 0);
        assertTrue(one.isDirectory());
    }

    @Test
    public void missingFileOrEntryRaisesSqlException() throws Exception {
        String missing = new File(tmp.getRoot(), "missing").getPath();
        String zipFile = new File(tmp.getRoot(), "z.zip").getPath();
        FileOperations.saveFile(FileOperations.createZip(blob(TEXT), "a.txt", 9), zipFile);
        assertThrows(SQLException.class, () -> FileOperations.loadFile(missing));
        assertThrows(SQLException.class, () -> FileOperations.loadFileFromZIP(missing, "a.txt"));
        assertThrows(SQLException.class, () -> FileOperations.loadFileFromZIP(zipFile, "missing.txt"));
    }
}
