/*
 * Stores file content on the local file system and keeps one metadata row per file in a database
 * table. Each file gets a generated id that is both the table's primary key and the base of its
 * stored file name, under folders built from the upload timestamp. The constructors first check
 * that the root directory, the table and every expected column are present. Adding a file writes
 * the bytes to disk before inserting and committing the row, and cleans up both if anything fails.
 * Reads are gated by canRead and updates and removals by canWrite, which test bit 1 and bit 2 of
 * the record's public, group and private access values.
 */
package com.bradera.repository;

import com.bradera.framework.config.Config;
import com.bradera.framework.db.DatabaseHelper;
import com.bradera.framework.db.DbConnection;
import com.bradera.framework.db.DbConnectionPool;
import com.bradera.framework.db.DbTableSpec;
import com.bradera.framework.repository.FileRecord;
import com.bradera.framework.repository.FileRepository;
import com.bradera.framework.repository.FileRepositoryException;
import com.bradera.util.Security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <p>Title: For file saving service, but without dependency to Jcr or any third party library</p>
 * <p>Description: use file system and mysql database to save and retrieve files</p>
 *
 *
 */
public class DefaultFileRepository
    implements FileRepository<FileRepository.Parameter> {

  //******************************************************

  public static final int QUERY_MAX = 50;
  /**
   * Shared across all instances; add formats with a clone of it because SimpleDateFormat keeps
   * mutable state and is not thread-safe.
   */
  public static final SimpleDateFormat SDF = new SimpleDateFormat(
      "yyyyMMddHHmmss");
  /**
   * Config key for the root directory; its value is required, and the constructor rejects a null
   * or empty one.
   */
  public static final String FILE_REPOSITORY_ROOT = "FileRepositoryRoot";
  public static final String FILE_REPOSITORY_TABLE = "FileRepositoryTable";
  public static final String FILE_REPOSITORY_WS = "FileRepositoryWS";
  /**
   * Every column the constructor requires the table to have; toRecord and the SELECT statements
   * rely on this same order for the 16 result columns.
   */
  public static final String[] FILE_REPOSITORY_TABLE_FIELDS = new String[] {
      "FILE_ID",
      "FILE_PATH",
      "FILE_ORG_NAME",
      "FILE_EXT",
      "FILE_SIZE",
      "FILE_REFERENCE_ID",
      "FILE_PUBLIC_ACCESS",
      "FILE_GROUP_ACCESS",
      "FILE_PRIVATE_ACCESS",
      "FILE_OWNER",
      "FILE_GROUP",
      "FILE_EFFECT_START",
      "FILE_EFFECT_END",
      "FILE_STATUS",
      "FILE_MODIFIED_DATETIME",
      "FILE_MODIFIED_BY"};

  //******************************************************

  protected String root = "/";

  /**
   * Replaced by the constructor argument, so this default only shows the expected form of the
   * table name.
   */
  protected String table = "CMS_FILE";

  /**
   * Optional web service setting; it stays null when the repository is built through the
   * three-argument constructor.
   */
  protected String ws = "";

  /**
   * Source of every connection and query in this class; the constructor rejects null, so later
   * methods can use it without checking.
   */
  protected DbConnectionPool dbPool = null;

  //******************************************************

  /**
   * constructor reading the repository settings from config
   * @param config Config
   * @param dbPool DbConnectionPool
   * @throws FileRepositoryException
   */
  public DefaultFileRepository(Config config, DbConnectionPool dbPool) throws
      FileRepositoryException {

    // Reads the root, table and web service values from config and passes them on, so the same
    // validation applies as with direct arguments.
    this(config.get(FILE_REPOSITORY_ROOT),
         config.get(FILE_REPOSITORY_TABLE),
         config.get(FILE_REPOSITORY_WS),
         dbPool);
  }

  public DefaultFileRepository(String fileRepositoryRoot,
                               String fileRepositoryTable, DbConnectionPool dbPool) throws
      FileRepositoryException {

    // Builds the repository without the optional web service setting.
    this(fileRepositoryRoot, fileRepositoryTable, null, dbPool);

  }

  public DefaultFileRepository(String fileRepositoryRoot,
                               String fileRepositoryTable,
                               String fileRepositoryWS, DbConnectionPool dbPool) throws
      FileRepositoryException {

    // Fields are assigned before validation because getUsage and getSchema, used in the error
    // messages, read this.table.
    this.root = fileRepositoryRoot;
    this.table = fileRepositoryTable;
    this.ws = fileRepositoryWS;
    this.dbPool = dbPool;

    // An empty or missing root is refused before any directory or database work is done.
    if (this.root == null || this.root.isEmpty()) {
      throw new FileRepositoryException(
          "invalid FileRepositoryRoot or you should add FileRepositoryRoot=... to config file \r\n" +
          this.getUsage());
    } else {

      // Trimming comes after the empty check, so a root made only of spaces passes that check and
      // then becomes empty here.
      this.root = this.root.trim();

      // Drops a single trailing slash or backslash so that root plus a record path, which always
      // begins with File.separator, yields exactly one separator; for example "/data/files/"
      // becomes "/data/files".
      if (this.root.charAt(this.root.length() - 1) == '/' ||
          this.root.charAt(this.root.length() - 1) == '\\') {
        this.root = this.root.substring(0, this.root.length() - 1);
      }

      File mkRoot;

      // Creates the root and any missing parents; the result of mkdirs is not checked, so a
      // directory that cannot be created shows up only on the first add.
      if (!(mkRoot = new File(this.root)).exists()) {
        mkRoot.mkdirs();
      }

    }

    if (this.table == null || this.table.isEmpty()) {

      throw new FileRepositoryException(
          "invalid FileRepositoryTable or you should add FileRepositoryTable=... to config file \r\n" +
          this.getUsage());

    } else {

      // The pool is checked only once a table name is present, because the table check that
      // follows needs a database connection.
      if (this.dbPool == null) {
        throw new FileRepositoryException("failure DbConnectionPool");
      }

      try {

        DbTableSpec tbl;

        // Looks up the table's column layout; a null result means the table does not exist, and
        // the message includes the usage text.
        if ( (tbl = DatabaseHelper.getTableSpec(this.dbPool, this.table, 1)) ==
            null) {
          throw new FileRepositoryException("table " + this.table +
                                            " not found \r\n" + this.getUsage());
        }

        // Each required column is checked by name, and the first missing one is reported together
        // with the full CREATE TABLE text from getSchema.
        for (int i = 0; i < FILE_REPOSITORY_TABLE_FIELDS.length; i++) {

          if (tbl.getColumn(FILE_REPOSITORY_TABLE_FIELDS[i]) == null) {

            throw new FileRepositoryException("field " +
                                              FILE_REPOSITORY_TABLE_FIELDS[i] +
                                              " not found in table " +
                                              this.table + "\r\n" +
                                              this.getSchema());
          }

        }

      }
      catch (Exception ex) {
        // Wraps every failure from this block, including the FileRepositoryException thrown above
        // for a missing table or column, so callers get one exception type whose cause holds the
        // detail.
        throw new FileRepositoryException(ex.fillInStackTrace());
      }

    }

  }

  //******************************************************

  /**
   * add file to file repository
   * @param src InputStream
   * @param orgName String
   * @param referenceId String
   * @param publicAccess int
   * @param groupAccess int
   * @param privateAccess int
   * @param owner String
   * @param group String
   * @param effectStart Date
   * @param effectEnd Date
   * @param status int
   * @param modifiedBy String
   * @param parameter T
   * @throws FileRepositoryException
   * @return FileRecord
   */
  public synchronized FileRecord add(InputStream src, String orgName,
                                     String referenceId,
                                     int publicAccess, int groupAccess,
                                     int privateAccess,
                                     String owner, String group,
                                     Date effectStart, Date effectEnd,
                                     int status, String modifiedBy,
                                     FileRepository.Parameter parameter) throws
      FileRepositoryException {

    // Used to make sure the generated id is not already in the table before anything is written to
    // disk.
    String sqlCheck = "SELECT FILE_ID" +
        " FROM " + this.table + " WHERE FILE_ID= ?";

    // Binds 16 placeholders in the same order as FILE_REPOSITORY_TABLE_FIELDS; the value array
    // below must keep that order.
    String sqlUpdate = "INSERT INTO " + this.table + " (" +
        "FILE_ID," +
        " FILE_PATH," +
        " FILE_ORG_NAME," +
        " FILE_EXT," +
        "FILE_SIZE," +
        " FILE_REFERENCE_ID," +
        " FILE_PUBLIC_ACCESS," +
        " FILE_GROUP_ACCESS," +
        " FILE_PRIVATE_ACCESS," +
        " FILE_OWNER," +
        " FILE_GROUP," +
        " FILE_EFFECT_START," +
        " FILE_EFFECT_END," +
        " FILE_STATUS," +
        " FILE_MODIFIED_DATETIME," +
        " FILE_MODIFIED_BY" +
        ") VALUES (" +
        "?, ?, ?, ?, ?, " +
        "?, ?, ?, ?, ?, " +
        "?, ?, ?, ?, ?, ?)";

    // Declared outside the try so the catch and finally blocks can roll back, close and delete
    // whatever was opened before a failure.
    DbConnection conn = null;
    FileOutputStream out = null;
    File f = null;

    try {

      FileRecord rec = new FileRecord();

      // The timestamp has 14 digits, and it feeds both the id hash and the folder path, so both
      // come from the same moment.
      String dateTime = ((SimpleDateFormat) SDF.clone()).format(new Date());
      // The id is an MD5 of the timestamp, a random number and the call arguments, so two uploads
      // in the same second still differ unless random and arguments both coincide; the duplicate
      // check below guards against that.
      String code = Security.md5(dateTime + "-" + Math.random() * 9999 + "-" +
                                 orgName + "-" +
                                 referenceId + "-" + publicAccess + "-" +
                                 groupAccess + "-" + "-" + privateAccess + "-" +
                                 owner + "-" + group + "-" + status + "-" +
                                 modifiedBy);
      // Becomes six nested folders taken from the timestamp in turn (year, month, day, hour,
      // minute, second), each segment added after File.separator, so at most the files added in
      // one second share a folder.
      String path = "";
      // Takes the text after the last dot and upper-cases it, so "report.pdf" gives "PDF"; with no
      // dot lastIndexOf returns -1, the substring starts at 0, and "README" gives "README".
      String ext = orgName.substring(orgName.lastIndexOf(".") + 1).
          toUpperCase();

      //"yyyyMMddHHmmss"
      path = path + File.separator + dateTime.substring(0, 4);
      path = path + File.separator + dateTime.substring(4, 6);
      path = path + File.separator + dateTime.substring(6, 8);
      path = path + File.separator + dateTime.substring(8, 10);
      path = path + File.separator + dateTime.substring(10, 12);
      path = path + File.separator + dateTime.substring(12, 14);

      // The record is filled before any I/O, so its id, path and extension decide both the stored
      // file name and the row values.
      rec.setId(code);
      rec.setPath(path);
      rec.setOrgName(orgName);
      rec.setExt(ext);
      rec.setReferenceId(referenceId);
      rec.setPublicAccess(publicAccess);
      rec.setGroupAccess(groupAccess);
      rec.setPrivateAccess(privateAccess);
      rec.setOwner(owner);
      rec.setGroup(group);

      // Null effect dates stay unset on the record and are inserted as null.
      if (effectStart != null) {
        rec.setEffectStart(new Timestamp(effectStart.getTime()));
      }

      if (effectEnd != null) {
        rec.setEffectEnd(new Timestamp(effectEnd.getTime()));
      }

      rec.setStatus(status);
      // The modification time is taken when the record is built, not when the row is committed.
      rec.setModifiedDateTime(new Timestamp( (new Date()).getTime()));
      rec.setModifiedBy(modifiedBy);

      //check
      List checkLst = null;

      // A null result and an empty list both count as no clash; only a returned row aborts the
      // add.
      if ( (checkLst = DatabaseHelper.sqlExecuteQuery(dbPool,
          sqlCheck, 1, new Object[] {
          rec.getId()})) != null) {
        if (checkLst.size() > 0) {
          throw new FileRepositoryException(
              "duplicated generated file id");
        }
      }

      //file
      f = new File(this.root + rec.getPath() + File.separator + rec.getId() +
                   "." + rec.getExt());
      // Creates the timestamp folders under the root before the stream opens; without this
      // FileOutputStream would fail on a new path.
      new File(this.root + rec.getPath()).mkdirs();

      // Opens the destination, creating the file or truncating an existing one with the same name.
      out = new FileOutputStream(f);

      int len = -1;
      byte[] b = new byte[1024 * 10];

      // Copies in 10 KB chunks until read returns -1 and adds each chunk length to the record
      // size, so the stored size is the exact byte count copied, zero for an empty stream.
      while ( (len = src.read(b)) >= 0) {
        out.write(b, 0, len);
        rec.setSize(rec.getSize() + len);
      }

      //database
      conn = dbPool.reserveConnection();

      // The row is inserted only after the whole file is on disk, so a committed row always refers
      // to a completed copy.
      DatabaseHelper.
          sqlExecuteUpdate(conn, sqlUpdate,
                            1,
                            new Object[] {
                            rec.getId(),
                            rec.getPath(),
                            rec.getOrgName(),
                            rec.getExt(),
                            new Long(rec.getSize()),
                            rec.getReferenceId(),
                            new Integer(rec.getPublicAccess()),
                            new Integer(rec.getGroupAccess()),
                            new Integer(rec.getPrivateAccess()),
                            rec.getOwner(),
                            rec.getGroup(),
                            rec.getEffectStart(),
                            rec.getEffectEnd(),
                            new Integer(rec.getStatus()),
                            rec.getModifiedDateTime(),
                            rec.getModifiedBy()});

      // Commits on this reserved connection, which means the helper's update does not commit on
      // its own here.
      conn.commit();

      return rec;

    }
    catch (Exception e) {
      // Rolls back the insert if it happened; each cleanup step has its own try so one failing
      // step does not skip the others.
      try {
        conn.rollback();
      }
      catch (Exception ex) {}

      // The stream must be closed before deletion, since an open handle can stop the delete on
      // some platforms.
      try {
        out.close();
      }
      catch (Exception ex) {}

      // Removes the partly written or orphaned file so a failed add leaves nothing on disk.
      try {
        f.delete();
      }
      catch (Exception ex) {}

      // Rethrows with the original message and the cause attached, so the reason stays visible to
      // the caller.
      throw new FileRepositoryException(e.getMessage(), e.fillInStackTrace());
    }
    finally {
      // Runs on success as well; closing a second time after the catch has already closed the
      // stream has no further effect.
      try {
        out.close();
      }
      catch (Exception ex) {}

      try {
        // The connection goes back to the pool in every case; any failure while releasing it is
        // ignored.
        dbPool.releaseConnection(conn);
      }
      catch (Exception ex) {}

    }

  }

  /**
   * add file to file repository
   * @param src File
   * @param referenceId String
   * @param publicAccess int
   * @param groupAccess int
   * @param privateAccess int
   * @param owner String
   * @param group String
   * @param effectStart Date
   * @param effectEnd Date
   * @param status int
   * @param modifiedBy String
   * @param parameter T
   * @throws FileRepositoryException
   * @return FileRecord
   */
  public synchronized FileRecord add(File src,
                                     String referenceId, int publicAccess,
                                     int groupAccess, int privateAccess,
                                     String owner, String group,
                                     Date effectStart, Date effectEnd,
                                     int status, String modifiedBy,
                                     FileRepository.Parameter parameter) throws
      FileRepositoryException {

    // The stream opened here is owned by this method and is closed in the finally block once the
    // inner add returns or fails.
    FileInputStream in = null;

    try {

      in = new FileInputStream(src);

      // The file's own name becomes the original name, so its extension decides the stored
      // extension.
      return this.add(in, src.getName(), referenceId,
                      publicAccess, groupAccess, privateAccess,
                      owner, group,
                      effectStart, effectEnd,
                      status, modifiedBy, parameter);

    }
    catch (Exception ex) {
      // Exceptions from the inner add are wrapped a second time, keeping their message.
      throw new FileRepositoryException(ex.getMessage(), ex.fillInStackTrace());
    }
    finally {
      // Closing the source does not affect the stored copy, which the inner add has already
      // written and closed.
      try {
        in.close();
      }
      catch (Exception ex) {}
    }

  }

  /**
   * add file to file repository
   * @param fullFileName String
   * @param referenceId String
   * @param publicAccess int
   * @param groupAccess int
   * @param privateAccess int
   * @param owner String
   * @param group String
   * @param effectStart Date
   * @param effectEnd Date
   * @param status int
   * @param modifiedBy String
   * @param parameter T
   * @throws FileRepositoryException
   * @return FileRecord
   */
  public synchronized FileRecord add(String fullFileName,
                                     String referenceId, int publicAccess,
                                     int groupAccess, int privateAccess,
                                     String owner, String group,
                                     Date effectStart, Date effectEnd,
                                     int status, String modifiedBy,
                                     FileRepository.Parameter parameter) throws
      FileRepositoryException {

    // Resolves the name to a File and hands off, so all three add variants end in the stream-based
    // add.
    return this.add(new File(fullFileName),
                    referenceId, publicAccess, groupAccess, privateAccess,
                    owner, group,
                    effectStart, effectEnd,
                    status, modifiedBy, parameter);

  }

  /**
   * remove a file from file repository
   * @param rec FileRecord
   * @param group String
   * @param owner String
   * @param parameter T
   * @throws FileRepositoryException
   * @return boolean
   */
  public synchronized boolean remove(FileRecord rec,
                                     String group,
                                     String owner,
                                     FileRepository.Parameter parameter) throws
      FileRepositoryException {

    DbConnection conn = null;

    // Deletes by primary key, so at most one row is removed.
    String sqlDeleteFile = "DELETE FROM " + this.table +
        " WHERE FILE_ID = ?";

    try {

      // Thrown inside the try, so this error also goes through the catch, which wraps it with the
      // same message.
      if (rec == null) {
        throw new FileRepositoryException("file record null");
      }

      // Only the record the caller passes in is checked; it is not reloaded from the table before
      // the permission test.
      if (!canWrite(rec, group, owner)) {
        throw new FileRepositoryException("permission denied");
      }

      // Rebuilt the same way add built it: root, timestamp path, separator, id, dot, extension.
      File f = new File(this.root + rec.getPath() + File.separator +
                        rec.getId() + "." +
                        rec.getExt());
      conn = dbPool.reserveConnection();
      // The row is deleted and committed before the file, so if the database step fails the stored
      // file is left in place.
      DatabaseHelper.sqlExecuteUpdate(conn, sqlDeleteFile,
                                       1,
                                       new Object[] {rec.getId()});

      //commit
      conn.commit();

      //delete
      f.delete();
    }
    catch (Exception e) {
      // Rolls back whatever the delete did, and any failure during the rollback itself is ignored.
      try {
        conn.rollback();
      }
      catch (Exception ex) {}

      throw new
          FileRepositoryException(e.getMessage(), e.fillInStackTrace());
    }
    finally {
      // Returns the connection to the pool whether the removal succeeded or failed.
      dbPool.releaseConnection(conn);
    }

    // Reached only when no exception was thrown; the result of f.delete is not checked, so true
    // does not prove the file is gone.
    return true;
  }

  /**
   * update file meta data
   * @param fileId String
   * @param referenceId String
   * @param publicAccess int
   * @param groupAccess int
   * @param privateAccess int
   * @param owner String
   * @param group String
   * @param effectStart Date
   * @param effectEnd Date
   * @param status int
   * @param userGroup String
   * @param userId String
   * @param parameter T
   * @throws FileRepositoryException
   * @return boolean
   */
  public synchronized boolean update(String fileId, String referenceId,
                                     int publicAccess, int groupAccess,
                                     int privateAccess, String owner,
                                     String group, Date effectStart,
                                     Date effectEnd,
                                     int status,
                                     String userGroup, String userId,
                                     FileRepository.Parameter parameter
                                     ) throws FileRepositoryException {

    // Loads the current row through get, which throws if the id is unknown or the caller cannot
    // read it; an update therefore needs both read and write rights.
    FileRecord rec = this.get(fileId, userGroup, userId, parameter);

    // Write rights are judged on the stored owner, group and access values, not on the new ones
    // passed in.
    if (!canWrite(rec, userGroup, userId)) {
      throw new FileRepositoryException("permission denied");
    }

    // Every metadata column except id, path, name, extension and size is overwritten, so null
    // arguments clear the stored value.
    String sql = "UPDATE " + this.table +
        " SET FILE_REFERENCE_ID = ?, " +
        "FILE_PUBLIC_ACCESS = ?, FILE_GROUP_ACCESS = ?, " +
        "FILE_PRIVATE_ACCESS = ?, FILE_OWNER = ?, " +
        "FILE_GROUP = ?, FILE_EFFECT_START = ?, " +
        "FILE_EFFECT_END = ?, FILE_STATUS = ?, " +
        "FILE_MODIFIED_DATETIME = ?, FILE_MODIFIED_BY = ? " +
        "WHERE FILE_ID = ?";

    DbConnection conn = null;

    try {

      //database
      conn = dbPool.reserveConnection();

      // Dates are converted to Timestamp only when present; the modification time is now and the
      // modifier is the calling user id.
      DatabaseHelper.sqlExecuteUpdate(conn, sql,
                                       1,
                                       new Object[] {
                                       referenceId,
                                       new Integer(publicAccess),
                                       new Integer(groupAccess),
                                       new Integer(privateAccess),
                                       owner,
                                       group,
                                       effectStart == null ? null : new Timestamp(effectStart.getTime()),
                                       effectEnd == null ? null : new Timestamp(effectEnd.getTime()),
                                       new Integer(status),
                                       new Timestamp( (new Date()).getTime()),
                                       userId,
                                       fileId});

      // Commits the update on the reserved connection before true is returned.
      conn.commit();

      return true;

    }
    catch (Exception e) {
      try {
        conn.rollback();
      }
      catch (Exception ex) {}

      // Failures are rethrown with the original message; rollback errors inside the catch are
      // ignored.
      throw new FileRepositoryException(e.getMessage(), e.fillInStackTrace());
    }
    finally {

      dbPool.releaseConnection(conn);

    }

  }

  /**
   * convert the file metadata result set into file record
   * @param fileMetaDataRS ArrayList
   * @return FileRecord
   */
  private static FileRecord toRecord(ArrayList fileMetaDataRS) {

    // Maps a row by position in the column order of the SELECT statements; a change to that order
    // must be made in both places.
    FileRecord rec = new FileRecord();

    rec.setId( (String) fileMetaDataRS.get(0));
    rec.setPath( (String) fileMetaDataRS.get(1));
    rec.setOrgName( (String) fileMetaDataRS.get(2));
    rec.setExt( (String) fileMetaDataRS.get(3));
    // FILE_SIZE is read as an Integer and widened to long, matching the INT column type that
    // getSchema declares.
    rec.setSize(Long.valueOf( ( (Integer) fileMetaDataRS.get(4)).intValue()));
    rec.setReferenceId( (String) fileMetaDataRS.get(5));
    rec.setPublicAccess( ( (Integer) fileMetaDataRS.get(6)).intValue());
    rec.setGroupAccess( ( (Integer) fileMetaDataRS.get(7)).intValue());
    rec.setPrivateAccess( ( (Integer) fileMetaDataRS.get(8)).intValue());
    rec.setOwner( (String) fileMetaDataRS.get(9));
    rec.setGroup( (String) fileMetaDataRS.get(10));
    rec.setEffectStart( (Timestamp) fileMetaDataRS.get(11));
    rec.setEffectEnd( (Timestamp) fileMetaDataRS.get(12));
    rec.setStatus( ( (Integer) fileMetaDataRS.get(13)).intValue());
    rec.setModifiedDateTime( (Timestamp) fileMetaDataRS.get(14));
    rec.setModifiedBy( (String) fileMetaDataRS.get(15));

    return rec;

  }

  /**
   * used to check if the user has read permission on the file
   * @param rec FileRecord
   * @param group String
   * @param owner String
   * @return boolean
   */
  private static boolean canRead(FileRecord rec, String group, String owner) {

    // Bit 1 of each access value means read; public read grants access to anyone, with no group or
    // owner needed.
    if ( (rec.getPublicAccess() & 1) > 0) {
      return true;
    }

    // Group read applies only when the stored group and the caller's group are both non-null and
    // equal.
    if ( (rec.getGroupAccess() & 1) > 0) {

      if (rec.getGroup() != null && group != null) {

        if (rec.getGroup().equals(group)) {
          return true;
        }

      }

    }

    // Private read applies only to the matching owner; a null on either side never matches.
    if ( (rec.getPrivateAccess() & 1) > 0) {

      if (rec.getOwner() != null && owner != null) {

        if (rec.getOwner().equals(owner)) {
          return true;
        }

      }

    }

    // No rule matched, for example when all three access values have bit 1 clear.
    return false;

  }

  /**
   * used to check if the user has write permission on the file
   * @param rec FileRecord
   * @param group String
   * @param owner String
   * @return boolean
   */
  private static boolean canWrite(FileRecord rec, String group, String owner) {

    // Bit 2 means write, so an access value of 3 grants both read and write while 1 grants read
    // only.
    if ( (rec.getPublicAccess() & 2) > 0) {
      return true;
    }

    if ( (rec.getGroupAccess() & 2) > 0) {

      if (rec.getGroup() != null && group != null) {

        if (rec.getGroup().equals(group)) {
          return true;
        }

      }

    }

    // The owner gets write rights only when the private value has bit 2 set; owning the file alone
    // is not enough.
    if ( (rec.getPrivateAccess() & 2) > 0) {

      if (rec.getOwner() != null && owner != null) {

        if (rec.getOwner().equals(owner)) {
          return true;
        }

      }

    }

    return false;

  }

  /**
   * get file meta data using file id
   * @param fileId String
   * @param userGroup String
   * @param userId String
   * @param parameter T
   * @throws FileRepositoryException
   * @return FileRecord
   */
  public FileRecord get(String fileId, String userGroup, String userId,
                        FileRepository.Parameter parameter) throws
      FileRepositoryException {

    // Column order here must match toRecord's indexes 0 to 15.
    String sql = "SELECT FILE_ID, FILE_PATH, FILE_ORG_NAME, FILE_EXT," +
        "FILE_SIZE, FILE_REFERENCE_ID, FILE_PUBLIC_ACCESS, " +
        "FILE_GROUP_ACCESS, FILE_PRIVATE_ACCESS, FILE_OWNER, " +
        "FILE_GROUP, FILE_EFFECT_START, FILE_EFFECT_END, " +
        "FILE_STATUS, FILE_MODIFIED_DATETIME, FILE_MODIFIED_BY " +
        "FROM " + this.table + " WHERE FILE_ID= ?";

    try {

      List ret;

      // A null result and an empty result both lead to the same not-found error.
      if ( (ret = DatabaseHelper.
            sqlExecuteQuery(dbPool, sql, 1,
                            new Object[] {fileId})) != null) {

        if (ret.size() > 0) {

          // Only the first row is used; FILE_ID is the primary key, so at most one row can match.
          FileRecord rec = toRecord( (ArrayList) ret.get(0));

          if (canRead(rec, userGroup, userId)) {
            return rec;
          }
          else {
            throw new FileRepositoryException("permission denied");
          }

        }
        else {
          // Thrown inside the try, so the catch rewraps it with the same message.
          throw new FileRepositoryException(
              "file record with file id (" + fileId + ") not found");
        }

      }
      else {
        throw new FileRepositoryException(
            "file record with file id (" + fileId + ") not found");
      }

    }
    catch (Exception e) {
      // Every failure, including permission denied and not found, reaches the caller as a
      // FileRepositoryException.
      throw new FileRepositoryException(e.getMessage(), e.fillInStackTrace());
    }

  }

  /**
   * query file records with the given user, date and status
   * @param referenceId String
   * @param owner String
   * @param group String
   * @param editingDateTime Date
   * @param status int
   * @param userGroup String
   * @param userId String
   * @param parameter T
   * @throws FileRepositoryException
   * @return List
   */
  public List<FileRecord> query(String referenceId,
                                String owner, String group,
                                 Date editingDateTime, int status,
                                 String userGroup,
                                 String userId,
                                 FileRepository.Parameter parameter
                          )throws FileRepositoryException {

    // Holds only rows the caller can read, so it may be shorter than the number of rows matched.
    List<FileRecord> ret = new ArrayList();

    String sql = "SELECT FILE_ID, FILE_PATH, FILE_ORG_NAME, FILE_EXT," +
        "FILE_SIZE, FILE_REFERENCE_ID, FILE_PUBLIC_ACCESS, " +
        "FILE_GROUP_ACCESS, FILE_PRIVATE_ACCESS, FILE_OWNER, " +
        "FILE_GROUP, FILE_EFFECT_START, FILE_EFFECT_END, " +
        "FILE_STATUS, FILE_MODIFIED_DATETIME, FILE_MODIFIED_BY " +
        "FROM " + this.table + " ";

    // Each condition is appended with a leading "AND ", which is stripped once the clause is
    // complete.
    String where = "";

    // values bound to the placeholders of the where clause, in order
    List<Object> params = new ArrayList<Object>();

    try {

      // Null or empty filters are skipped, so they do not restrict the query.
      if (referenceId != null && !referenceId.isEmpty()) {

        if (referenceId.indexOf("*") >= 0) {
          // A "*" wildcard becomes the SQL "%" and switches the test to LIKE, so "INV*" matches
          // every reference id that starts with INV.
          referenceId = referenceId.replace("*", "%");
          where = where + "AND FILE_REFERENCE_ID LIKE ? ";
        } else {
          where = where + "AND FILE_REFERENCE_ID = ? ";
        }
        params.add(referenceId);

      }

      if (owner != null && !owner.isEmpty()) {

        if (owner.indexOf("*") >= 0) {
          owner = owner.replace("*", "%");
          where = where + "AND FILE_OWNER LIKE ? ";
        } else {
          where = where + "AND FILE_OWNER = ? ";
        }
        params.add(owner);

      }

      if (group != null && !group.isEmpty()) {

        if (group.indexOf("*") >= 0) {
          group = group.replace("*", "%");
          where = where + "AND FILE_GROUP LIKE ? ";
        } else {
          where = where + "AND FILE_GROUP = ? ";
        }
        params.add(group);

      }

      // A status of zero or below becomes an exact filter; a positive status adds no status
      // condition at all.
      if (status <= 0) {
        where = where + "AND FILE_STATUS = " + status + " ";
      }

      // Writes the statement with its placeholders to standard output; the bound values are not
      // shown.
      System.out.println("sql:" + sql + "WHERE " + where);

      // With no condition at all the query would scan the whole table, so it is refused rather
      // than run.
      if (where == null || where.isEmpty()) {

        throw new FileRepositoryException("too many file records");

      } else {

        where = where.substring(4);

        // Stripping the first four characters removes the leading "AND "; for example "AND
        // FILE_OWNER = ? AND FILE_STATUS = 0 " becomes "FILE_OWNER = ? AND FILE_STATUS = 0 ".
        List lst = DatabaseHelper.
            sqlExecuteQuery(dbPool, sql + "WHERE " + where, 1,
                            params.toArray());

        // only the first QUERY_MAX rows are considered
        for (int i = 0; i < lst.size() && i < QUERY_MAX; i++) {

          // At most QUERY_MAX rows are mapped, and the read check comes after that cap, so
          // unreadable rows still count toward the 50.
          FileRecord rec = toRecord( (ArrayList) lst.get(i));

          if (canRead(rec, userGroup, userId)) {
            ret.add(rec);
          }

        }

      }

      // An empty list means no readable matches, not an error.
      return ret;

    }
    catch (Exception e) {
      throw new FileRepositoryException(e.getMessage(), e.fillInStackTrace());
    }

  }

  /**
   * get the file content
   * @param rec FileRecord
   * @param group String
   * @param owner String
   * @param parameter T
   * @throws FileRepositoryException
   * @return InputStream
   */
  public synchronized InputStream getStream(FileRecord rec,
                               String group,
                               String owner,
                                FileRepository.Parameter parameter
                               ) throws FileRepositoryException {

    try {

      // Both checks throw inside the try and are rewrapped by the catch with the same message.
      if (rec == null) {
        throw new FileRepositoryException("file record null");
      } else if (!canRead(rec, group, owner)) {
        throw new FileRepositoryException("permission denied");
      }

      // Uses the same path layout as add and getPath.
      File f = new File(this.root + rec.getPath() + File.separator +
                        rec.getId() + "." +
                        rec.getExt());

      // The caller owns the returned stream and must close it; a missing file fails here and is
      // rethrown as FileRepositoryException.
      return new FileInputStream(f);

    }
    catch (Exception e) {
      throw new FileRepositoryException(e.getMessage(), e.fillInStackTrace());
    }

  }

  /**
   * get the file holding path
   * @param rec FileRecord
   * @param group String
   * @param owner String
   * @param parameter T
   * @throws FileRepositoryException
   * @return String
   */
  public String getPath(FileRecord rec,
                        String group,
                        String owner,
                        FileRepository.Parameter parameter
                        ) throws FileRepositoryException {

    try {

      // Applies the same read rule as getStream, so a path is handed out only to a caller who
      // could open the content.
      if (rec == null) {
        throw new FileRepositoryException("file record null");
      } else if (!canRead(rec, group, owner)) {
        throw new FileRepositoryException("permission denied");
      }

      // Builds the path without touching the disk, so it is returned even when no file exists
      // there.
      return this.root + rec.getPath() + File.separator + rec.getId() + "." +
          rec.getExt();

    }
    catch (Exception e) {
      throw new FileRepositoryException(e.getMessage(), e.fillInStackTrace());
    }

  }

  /**
   * get the Schema of the file meta data table
   *
   * @return String
   */
  public String getSchema() {

    // MySQL-style DDL whose columns match FILE_REPOSITORY_TABLE_FIELDS; the UTF8_BIN collation
    // makes id, owner and group comparisons case-sensitive, and the text starts by dropping any
    // existing table of that name.
    String schema = "" +
        "DROP TABLE IF EXISTS " + this.table + "\r\nCREATE TABLE " + this.table + "(\r\n" +
        "FILE_ID VARCHAR(255),\r\nFILE_PATH VARCHAR(255),\r\n" +
        "FILE_ORG_NAME VARCHAR(255),\r\nFILE_EXT VARCHAR(255),\r\n" +
        "FILE_SIZE INT,\r\nFILE_REFERENCE_ID VARCHAR(255),\r\n" +
        "FILE_PUBLIC_ACCESS INT,\r\nFILE_GROUP_ACCESS INT,\r\n" +
        "FILE_PRIVATE_ACCESS INT,\r\nFILE_OWNER VARCHAR(255),\r\n" +
        "FILE_GROUP VARCHAR(255),\r\nFILE_EFFECT_START DATETIME,\r\n" +
        "FILE_EFFECT_END DATETIME,\r\nFILE_STATUS INT,\r\n" +
        "FILE_MODIFIED_DATETIME DATETIME,\r\nFILE_MODIFIED_BY VARCHAR(255),\r\n" +
        "PRIMARY KEY(FILE_ID)\r\n) DEFAULT CHARSET=UTF8 COLLATE UTF8_BIN;\r\n";

    return schema;

  }

  /**
   * get usage description of this file repository
   *
   * @return String
   */
  public String getUsage() {

    // Plain-text help describing the root and table settings as required and the web service
    // setting as optional, appended to the constructor's configuration errors.
    String usage = "DefaultFileRepository needs the following configs: \r\n" +
        "# mandatory config, the root path of the file placed \r\n" +
        "# example: \r\n" +
        "# " + DefaultFileRepository.FILE_REPOSITORY_ROOT +
        "=/data/files \r\n\r\n" +
        "# mandatory config, the table for store file meta data. \r\n" +
        "# example: \r\n" +
        "# " + DefaultFileRepository.FILE_REPOSITORY_TABLE + "=DD_FILE \r\n\r\n" +
        "# optional config, the web service url for get the file. \r\n" +
        "# example: \r\n" +
        "# " + DefaultFileRepository.FILE_REPOSITORY_WS +
        "=http://files.example/rest/file/get\r\n";

    return usage;

  }

}
