/*
 * Moves bytes between server files, zip archives and Oracle BLOBs, and exposes each operation as a
 * static method for the database to call. Every BLOB these methods produce comes from
 * createTempBLOB. Every full transfer runs through CopyStream, which closes both streams, so
 * closing is what flushes buffered and compressed output into a BLOB. The listing methods report
 * each entry by calling insertRow, which keeps one prepared insert in the static m_stmt across
 * calls. Any failure is rethrown as SQLException, carrying only the original message.
 */
package com.dorbelor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import oracle.jdbc.driver.OraclePreparedStatement;
import oracle.sql.BLOB;
import oracle.sql.DATE;

public class FileOperations {

    /**
     * Prepared on the first insertRow call and then reused by every later listing call, so the
     * connection behind it stays open after that first use.
     */
    private static PreparedStatement m_stmt;

    // Internal helper methods
    private static void CopyStream(InputStream ism, OutputStream osm)
        throws IOException {
        // buffer size is 32000 bytes
        byte[] buffer = new byte[32000];
        int    len   = 0;
        try {
            // Loops until read returns -1. Each write passes len because a read may fill only part
            // of the buffer; for example, a 70000-byte source could arrive as 32000, 32000 and
            // 6000 bytes.
            while ((len=ism.read(buffer)) !=-1)  {
                osm.write(buffer,0,len);
            }
        } finally {
            // Both streams are closed on every path. Closing the output is what pushes the last
            // buffered or compressed bytes out, so callers must not use either stream after this
            // returns.
            ism.close();
            osm.close();
        }
    }

    /**
     * Registers statement 0 of the profile found under key 0, binds a null BLOB to parameter 1,
     * executes it and returns the BLOB read back from that same parameter. Callers either fill
     * this BLOB and return it, or hand it to freeTempBLOB.
     */
    private static BLOB createTempBLOB()
    throws java.sql.SQLException {
        BLOB u = null;
        // The two null checks raise a runtime error before any statement is registered when there
        // is no default connection context or no execution context.
        sqlj.runtime.ref.DefaultContext __contextFor_2__ = sqlj.runtime.ref.DefaultContext.getDefaultContext();
	if (__contextFor_2__ == null) sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
	sqlj.runtime.ExecutionContext execCtx = __contextFor_2__.getExecutionContext();
	if (execCtx == null) sqlj.runtime.error.RuntimeRefErrors.raise_NULL_EXEC_CTX();
	// Holding the execution context's lock keeps register, execute and release from interleaving
	// with another thread that uses the same context.
	synchronized (execCtx) {
	sqlj.runtime.profile.RTStatement __stmt = execCtx.registerStatement(
	__contextFor_2__, FileOperations_SJProfileKeys.getKey(0), 0);
	try { {
		BLOB u1 = null;
		__stmt.setObject(1, u1);
		execCtx.execute();
		u = (BLOB) __stmt.getObject(1, BLOB.class);

		}
		} finally { execCtx.releaseStatement(); }}
	;
		return u;
	}

    /**
     * Runs profile statement 1 with the given BLOB bound as parameter 1; the BLOB read back from
     * that parameter is discarded. It is used on BLOBs from createTempBLOB, either once their
     * content has been copied elsewhere or after a failure.
     */
    private static void freeTempBLOB(BLOB t)
    throws java.sql.SQLException {
        sqlj.runtime.ref.DefaultContext __contextFor_2__ = sqlj.runtime.ref.DefaultContext.getDefaultContext();
	if (__contextFor_2__ == null) sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
	sqlj.runtime.ExecutionContext execCtx = __contextFor_2__.getExecutionContext();
	if (execCtx == null) sqlj.runtime.error.RuntimeRefErrors.raise_NULL_EXEC_CTX();
	synchronized (execCtx) {
	sqlj.runtime.profile.RTStatement __stmt = execCtx.registerStatement(
	__contextFor_2__, FileOperations_SJProfileKeys.getKey(0), 1);
	try { {
		BLOB u = t;
		__stmt.setObject(1, u);
		execCtx.execute();
		u = (BLOB) __stmt.getObject(1, BLOB.class);

		}
		} finally { execCtx.releaseStatement(); }}
	;
	}

    /**
     * Runs profile statement 2 with the BLOB as its single in-out parameter. addToZip and
     * deleteFromZip call it on oldb[0] just before writing the rebuilt archive back into it.
     */
    private static void truncateBLOB(BLOB t)
    throws java.sql.SQLException {
       sqlj.runtime.ref.DefaultContext __contextFor_2__ = sqlj.runtime.ref.DefaultContext.getDefaultContext();
       if (__contextFor_2__ == null) sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();
       sqlj.runtime.ExecutionContext execCtx = __contextFor_2__.getExecutionContext();
       if (execCtx == null) sqlj.runtime.error.RuntimeRefErrors.raise_NULL_EXEC_CTX();
       synchronized (execCtx) {
       sqlj.runtime.profile.RTStatement __stmt = execCtx.registerStatement(
       __contextFor_2__, FileOperations_SJProfileKeys.getKey(0), 2);
       try { {
               BLOB u = t;
               __stmt.setObject(1, u);
               execCtx.execute();
               u = (BLOB) __stmt.getObject(1, BLOB.class);

               }
               } finally { execCtx.releaseStatement(); }}
       ;
    }

    // Interface Procedures

    // Files handling
    public static BLOB loadFile(String fname)
        throws SQLException {

        // Returns a new BLOB holding the file's full content. A missing or unreadable file
        // surfaces as an SQLException that carries the file error's message.
        BLOB u = null;
        try{
            // Create New Temporary BLOB
            u = createTempBLOB();
            // Load file content to BLOB
            FileInputStream  fis = new FileInputStream(fname);
            // The output buffer is sized to the BLOB's own chunk size, so the BLOB receives its
            // writes in chunks of that size.
            BufferedOutputStream  bos = new BufferedOutputStream(u.getBinaryOutputStream(), u.getBufferSize());
            CopyStream(fis, bos);
        }  catch (Exception e) {
               throw new SQLException(e.getMessage());
        }
        return u;
    }

    /**
     * Writes the whole BLOB to fname, creating the file or overwriting it; CopyStream closes both
     * the BLOB stream and the file.
     */
    public static void  saveFile(BLOB t, String fname)
        throws SQLException {
        try{
            // Read BLOB and store to file
            InputStream bis = t.getBinaryStream();
            FileOutputStream fos = new FileOutputStream(fname);
            CopyStream(bis, fos);
        }     catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Inserts one listing row into NN$FOPS$DIR_LIST: the name, DIR or FILE, the size and the
     * modification time.
     */
    private static void insertRow(String fname, String ftype, long fsize, Timestamp ftime)
     throws SQLException {
         // The connection and the statement are created only once. Later calls just bind new
         // values into m_stmt.
         if (m_stmt == null) {
            java.sql.Connection conn = DriverManager.getConnection("jdbc:oracle:kprb:");
            m_stmt = conn.prepareStatement("INSERT INTO NN$FOPS$DIR_LIST (FILENAME, FILETYPE, FILESIZE, MTIME) VALUES (?, ?, ?, ?)");
         }
         if (m_stmt != null) {
            m_stmt.setString(1, fname);
            m_stmt.setString(2, ftype);
            m_stmt.setLong(3, fsize);
            ((OraclePreparedStatement)m_stmt).setDATE(4, new DATE(ftime));
            m_stmt.execute();
         }
     }

    /**
     * Adds one row for each entry directly inside directory_path, without recursing into
     * subdirectories. Hidden entries are skipped unless show_hidden_files is positive: 0 or -1
     * hides them, while 1 includes them.
     */
    public static void dirList(String directory_path, int show_hidden_files)
        throws SQLException {

        try {
            File dir = new File(directory_path);
            // listFiles returns null when the path is not a directory or cannot be read. The loop
            // then throws NullPointerException, which is caught below, so such a path simply
            // yields no rows.
            File[] fl = dir.listFiles();
            //
            // list files
            //
            for (int i = 0; i < fl.length; i++) {
                if (show_hidden_files>0 || !fl[i].isHidden()) {
                    // Names longer than 1024 characters are cut to their first 1023. Directories
                    // are always recorded with size 0, whatever length reports for them.
                    insertRow(fl[i].getName().length()> 1024 ? fl[i].getName().substring(0, 1023):fl[i].getName(),
                              fl[i].isDirectory()?"DIR":"FILE",  
                              fl[i].isDirectory()?0:fl[i].length(), 
                              new Timestamp(fl[i].lastModified()));
                }
            }
         } catch (NullPointerException e)  {
             // path is not a readable directory - do nothing
         } catch (SecurityException e)  {
               // operation not allowed by security manager
             throw new SQLException(e.getMessage());
         }
     }

     // ZIP handling
    public static void  zipList(String zipname)
        throws SQLException {
        // Reads the archive's central directory through ZipFile, so sizes and times are known
        // without decompressing anything. An entry with no time, where getTime returns -1, is
        // recorded at epoch zero.
        try{
            // Create zip stream 
            ZipFile zf = new ZipFile(zipname);
            try {
                Enumeration<? extends ZipEntry> entries = zf.entries();
                while( entries.hasMoreElements() ) {
                   ZipEntry entry = entries.nextElement();
                   insertRow(entry.getName().length()> 1024 ? entry.getName().substring(0, 1023):entry.getName(),
                                entry.isDirectory()?"DIR":"FILE",  
                                entry.isDirectory()?0:entry.getSize(), 
                                new Timestamp(entry.getTime()>0 ? entry.getTime():0));
               }
            } finally {
               // The archive is closed even when an insert fails, and only then does the catch
               // convert the error.
               zf.close();
            }
        }     catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Lists the archive held in the BLOB by reading it sequentially, because the stream cannot
     * seek. Listing therefore costs one full pass over every entry's data.
     */
    public static void  zipList(BLOB t)
        throws SQLException {
        try{
            // Create zip stream 
            ZipInputStream zis = new ZipInputStream(t.getBinaryStream());
            try {
                ZipEntry entry=null;
                // getNextEntry returns null after the last entry, which ends the loop.
                while((entry = zis.getNextEntry()) != null ) {
                      zis.closeEntry(); // reads the entry through, so that its size is known
                      insertRow(entry.getName().length()> 1024 ? entry.getName().substring(0, 1023):entry.getName(),
                                entry.isDirectory()?"DIR":"FILE",  
                                entry.isDirectory()?0:entry.getSize(), 
                                new Timestamp(entry.getTime()>0 ? entry.getTime():0));
               }
            } finally {
               zis.close();
            }
        }     catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Copies the entry named fname out of a zip file into a new BLOB. On any failure, the BLOB
     * created so far is freed before the SQLException is thrown.
     */
    public static BLOB loadFileFromZIP (String fzip, String fname)
        throws SQLException {
        BLOB t=null;
        try{
            // Create zip stream 
            ZipFile zf = new ZipFile(fzip);
            try {
                t = createTempBLOB();
                // Copy File to BLOB
                InputStream is = zf.getInputStream(zf.getEntry(fname));
                BufferedOutputStream  bos = new BufferedOutputStream(t.getBinaryOutputStream(), t.getBufferSize());
	        CopyStream(is, bos);
            } finally {
               // Runs before the catch, so the zip file is closed whether or not the copy
               // succeeded.
               zf.close();
            }
        }     
        catch (Exception e) {
               if (t != null) freeTempBLOB(t);
               throw new SQLException(e.getMessage());
        }
        return t;
    }

     /**
      * Scans entries from the start of the archive until one's name equals fname exactly. The
      * stream is then positioned at that entry's data. Returns null when no entry matches.
      */
     public static BLOB loadFileFromZIP (BLOB t, String fname)
        throws SQLException {
        BLOB u=null;
        try{
            // Create zip stream 
            ZipInputStream zis = new ZipInputStream(t.getBinaryStream());
            ZipEntry entry=null;
            while((entry = zis.getNextEntry()) != null ) {
                // Breaking leaves entry pointing at the match. Without a match, the loop ends with
                // entry set to null.
                if (entry.getName().equals(fname)) { break; }
            }
            // File found in the archive
            if (entry != null) {
                u = createTempBLOB();
                // Copy File to BLOB
                BufferedOutputStream  bos = new BufferedOutputStream(u.getBinaryOutputStream(), u.getBufferSize());
                // ZipInputStream returns -1 at the end of the current entry, so only the matched
                // entry's bytes are copied before CopyStream closes the stream.
                CopyStream(zis, bos);
            } else {
                zis.close();
            }

        }     catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
        return u;
    }

    // Files manipulation
    public static void deleteFile(String fname)
        throws SQLException {
        try{
            File f = new File(fname);
            // A false result from delete counts as an error only if the file still exists, so
            // deleting a name that does not exist succeeds silently.
            if (!f.delete() && f.exists()) throw new IOException("Cannot delete " + fname);
        }    catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    public static void renameFile(String fold, String fnew)
        throws SQLException {
        try{
            File fo = new File(fold);
            File fn = new File(fnew);
            // renameTo reports failure only by returning false; that result is turned into an
            // IOException so the caller's SQLException names both paths.
            if (!fo.renameTo(fn)) throw new IOException("Cannot rename " + fold + " to " + fnew);
        }    catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }
   
    public static void copyFile(String fold, String fnew)
        throws SQLException {
        try{
            FileInputStream  fis = new FileInputStream(fold);
            FileOutputStream  fos = new FileOutputStream(fnew);
            // CopyStream closes these buffered wrappers, which also closes the file streams
            // beneath them and flushes the copy.
            BufferedInputStream bis = new BufferedInputStream(fis);
            BufferedOutputStream  bos = new BufferedOutputStream(fos);
            CopyStream(bis, bos);
        }    catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    public static void  createDirectory(String fname, int recursive)
        throws SQLException {
        try{
            File f = new File(fname);
            // A positive recursive value uses mkdirs, which also creates missing parents;
            // otherwise mkdir needs the parent to exist already. Both report failure only through
            // their boolean result, which is not checked, so an existing directory raises no
            // error.
            if (recursive>0) {
               f.mkdirs();
            } else {
               f.mkdir();
            }
        }    catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }


    // ZIP and GZIP compression/decompression
    public static BLOB deflate (BLOB b)
        throws SQLException{
        // Compresses the whole BLOB into a new BLOB in zlib format. The final compressed block is
        // written when CopyStream closes the DeflaterOutputStream.
        BLOB u=null;

        try{
            u = createTempBLOB();
            DeflaterOutputStream def = new DeflaterOutputStream(new BufferedOutputStream(u.getBinaryOutputStream(), u.getBufferSize()));
            CopyStream(b.getBinaryStream(), def);
        } catch (Exception e) {
           throw new SQLException(e.getMessage());
        }
        return u;
    }

    public static BLOB gzip (BLOB b)
        throws SQLException{
        // Works like deflate but writes GZIP framing; the trailer, which holds the CRC and length,
        // is written when CopyStream closes the stream.
        BLOB u=null;

        try{
            u = createTempBLOB();
            GZIPOutputStream gzip = new GZIPOutputStream(new BufferedOutputStream(u.getBinaryOutputStream(), u.getBufferSize()));
            CopyStream(b.getBinaryStream(), gzip);
        } catch (Exception e) {
           throw new SQLException(e.getMessage());
        }
        return u;
    }

    public static BLOB inflate (BLOB b)
        throws SQLException{
        // Expects zlib-format input such as deflate produces; GZIP data goes through ungzip
        // instead.
        BLOB u=null;

        try{
            u = createTempBLOB();
            InflaterInputStream infl = new InflaterInputStream(b.getBinaryStream());
            CopyStream(infl, new BufferedOutputStream(u.getBinaryOutputStream(), u.getBufferSize()));
        }  catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
        return u;
    }

    public static BLOB ungzip (BLOB b)
        throws SQLException{
        BLOB u=null;

        try{
            u = createTempBLOB();
            // The GZIPInputStream constructor already reads the GZIP header, so input that is not
            // GZIP fails here, before any copying starts.
            GZIPInputStream gziu = new GZIPInputStream(b.getBinaryStream());
            CopyStream(gziu, new BufferedOutputStream(u.getBinaryOutputStream(), u.getBufferSize()));
        }  catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
        return u;
    }

    // Incremental ZIP archive handling
    public static BLOB createZip (BLOB b, String fname, int level)
        throws SQLException {
        // Builds a new archive holding a single entry. When b is null, the entry is instead an
        // empty directory whose name ends in "/"; for example, "docs" becomes "docs/".
        BLOB u=null;

        try{
            u = createTempBLOB();
            // Create zip stream 
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(u.getBinaryOutputStream(), u.getBufferSize()));
            zos.setMethod(ZipOutputStream.DEFLATED);
            // Deflater accepts levels 0 to 9, or -1 for the default. Any other value throws
            // IllegalArgumentException, which reaches the caller as SQLException.
            zos.setLevel(level);
            if (b != null) {
               ZipEntry entry = new ZipEntry(fname);
               // Records the uncompressed length in the entry header before the data is written.
               entry.setSize(b.length());
               zos.putNextEntry(entry);
               // CopyStream closes zos after the data, and that close writes the central directory
               // that finishes the archive.
               CopyStream(b.getBinaryStream(), zos);
            } else {
                zos.putNextEntry(fname.endsWith("/") ? new ZipEntry(fname):new ZipEntry(fname+"/"));
                // No CopyStream runs for a directory entry, so the archive has to be closed
                // explicitly here.
                zos.close();
            }
        }  catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
        return u;

    }

    /**
     * Rebuilds the archive held in oldb[0] with fname added or replaced. Every other entry is
     * copied into u, the new entry is appended last, and then oldb[0] is rewritten from u. The
     * result comes back through the content of oldb[0], not as a returned BLOB.
     */
    public static void addToZip (BLOB[] oldb, BLOB b, String fname, int level)
        throws SQLException {
        BLOB u=null;

        try{
            u = createTempBLOB();
            // Create zip stream 
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(u.getBinaryOutputStream(), u.getBufferSize()));
            ZipInputStream zis = new ZipInputStream(oldb[0].getBinaryStream());
            ZipEntry ze;
            byte[] buffer = new byte[u.getBufferSize()];
            int len   = 0;
            // copy old zip content
            while ((ze = zis.getNextEntry()) != null) {
                // An existing entry with the same name is dropped, so the archive never holds
                // fname twice. For example, adding "a.txt" to an archive of "a.txt" and "b.txt"
                // yields "b.txt" followed by the new "a.txt".
                if (!ze.getName().equals(fname)) {
                    ZipEntry ne = new ZipEntry(ze);
                    ne.setCompressedSize(-1); // compressed anew: the old compressed size does not hold
                    zos.putNextEntry(ne);
                    // Each read stops at the end of the current entry, so only this entry's bytes
                    // are copied into ne.
                    while ((len=zis.read(buffer)) !=-1) {
                         zos.write(buffer,0,len);
                    }
                }
            }
            // Closing the input releases oldb[0]'s read stream before that BLOB is cleared and
            // rewritten below.
            zis.close();
            // Add requested file to zip 
            zos.setMethod(ZipOutputStream.DEFLATED);
            zos.setLevel(level);
            if (b != null) {
               ZipEntry entry = new ZipEntry(fname);
               entry.setSize(b.length());
               zos.putNextEntry(entry);
               CopyStream(b.getBinaryStream(), zos);
            } else {
               zos.putNextEntry(fname.endsWith("/") ? new ZipEntry(fname):new ZipEntry(fname+"/"));
               zos.close();
            }
            // Copy temp BLOB to original one
            truncateBLOB(oldb[0]);
	    // The finished archive in u is copied back only after truncateBLOB has run, and CopyStream
	    // closes both streams.
	    CopyStream(u.getBinaryStream(), new BufferedOutputStream(oldb[0].getBinaryOutputStream(), oldb[0].getBufferSize()));
            freeTempBLOB(u);
        }  catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Runs the same copy loop as addToZip but adds nothing afterwards. A name that is not in the
     * archive still rebuilds oldb[0], with the same entries.
     */
    public static void deleteFromZip(BLOB[] oldb, String fname)
        throws SQLException {
        BLOB u=null;

        try{
            u = createTempBLOB();
            // Create zip stream 
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(u.getBinaryOutputStream(), u.getBufferSize()));
            ZipInputStream zis = new ZipInputStream(oldb[0].getBinaryStream());
            ZipEntry ze;
            byte[] buffer = new byte[u.getBufferSize()];
            int len   = 0;
            // copy old zip content
            while ((ze = zis.getNextEntry()) != null) {
                if (!ze.getName().equals(fname)) {
                    ZipEntry ne = new ZipEntry(ze);
                    ne.setCompressedSize(-1); // compressed anew: the old compressed size does not hold
                    zos.putNextEntry(ne);
                    while ((len=zis.read(buffer)) !=-1) {
                         zos.write(buffer,0,len);
                    }
                }
            }
            zis.close();
            // zos must be closed before u is read back, because closing flushes the buffer and
            // writes the central directory; reading u earlier would give an incomplete archive.
            zos.close();
            // Copy temp BLOB to original one
           truncateBLOB(oldb[0]);
           CopyStream(u.getBinaryStream(), new BufferedOutputStream(oldb[0].getBinaryOutputStream(), oldb[0].getBufferSize()));
            freeTempBLOB(u);
        }  catch (Exception e) {
            throw new SQLException(e.getMessage());
        }

    }

}
