/*
 * Stores download records, cached image bitmaps and recommended app entries in a local SQLite
 * database with three tables. The constructor opens one writable handle through the nested
 * SQLiteOpenHelper, which creates the tables on first use and drops and recreates them when the
 * schema version rises. Each add method first looks for a row by its lookup key (file name, image
 * URL or app id) and then calls the matching update or insert method, so the same query-then-write
 * order repeats for all three tables. Read methods map cursor rows back onto model objects, and
 * reading an app row also queries the image table for its icon, which ties the two tables
 * together. Most methods return false or null when the handle is missing or closed, and SQL errors
 * are printed and turned into a false result.
 */
package com.quararex.recommend.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quararex.recommend.Const;
import com.quararex.recommend.model.AppInfo;
import com.quararex.recommend.model.AppInfoList;
import com.quararex.recommend.model.DownloadInfo;
import com.quararex.recommend.model.DownloadInfoList;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Holds one SQLiteDatabase handle, opened in the constructor and shared by every method; after
 * close() the download and app methods return false or null through their isOpen checks.
 */
public class AppDBHelper {
	/**
	 * sqlite存储文件名
	 */
	public static final String DATABASE_NAME = "sn_rmd.db";
	/**
	 * Raising this number makes onUpgrade drop all three tables, so every stored download, image
	 * and app row is lost on the next open.
	 */
	public static final int DATABASE_VERSION = 3;

	/**
	 * Download column names. The file name column is the match key for the full row update and for
	 * addDownloadInfo, while the app key column is the match key for deletes and the size-only
	 * update.
	 */
	public static final String DOWNLOAD_KEY_ID = "id";
	public static final String DOWNLOAD_KEY_APPKEY = "appkey";
	public static final String DOWNLOAD_KEY_APPTITLE = "apptitle";
	public static final String DOWNLOAD_KEY_FILENAME = "filename";
	public static final String DOWNLOAD_KEY_FILESIZE = "filesize";
	public static final String DOWNLOAD_KEY_DOWNDATE = "downloaddate";
	public static final String DOWNLOAD_KEY_DOWNLOADED_SIZE = "downloadedsize";
	public static final String DOWNLOAD_KEY_STATUS = "status";
	public static final String DOWNLOAD_KEY_FILEURL = "fileurl";
	public static final String DOWNLOAD_KEY_FILEPATH = "filepath";


	/**
	 * App column names. The appid column is the match key in addAppInfo, updateAppInfo and
	 * getAppInfo, but the table puts no unique constraint on it.
	 */
	public static final String APPINFO_KEY_ID = "appid";
	public static final String APPINFO_KEY_SIZE = "size";
	public static final String APPINFO_KEY_PKGVERCODE = "pkgversioncode";
	public static final String APPINFO_KEY_PKGNAME = "pkgname";
	public static final String APPINFO_KEY_SORTNO = "sortno";
	public static final String APPINFO_KEY_LANGUAGE = "language";
	public static final String APPINFO_KEY_PKGVERSIONNAME = "pkgversionname";
	public static final String APPINFO_KEY_AUTHOR = "author";
	public static final String APPINFO_KEY_NAME = "name";
	public static final String APPINFO_KEY_DESC = "desc";
	public static final String APPINFO_KEY_DOWNLOADURL = "downurl";
	public static final String APPINFO_KEY_VERSION = "version";
	public static final String APPINFO_KEY_CREATETIME = "createtime";
	public static final String APPINFO_KEY_ICONURL = "iconurl";
	public static final String APPINFO_KEY_SCREENSHOTURL = "screenshoturl";
	public static final String APPINFO_KEY_DOWNLOADNUM = "downnum";
	public static final String APPINFO_KEY_PKGSIZE = "pkgsize";
	
	/**
	 * Image rows are matched by URL in every lookup; the size column holds the byte length of the
	 * encoded PNG, not pixel dimensions.
	 */
	public static final String IMAGE_KEY_URL = "imageurl";
	public static final String IMAGE_KEY_IMAGEBLOB = "imageblob";
	public static final String IMAGE_KEY_SIZE = "imagesize";
	
	public static final String TABLE_DOWNLOAD = "r_downloaded";
	/**
	 * Nothing in this schema makes the file name unique; only the lookup in addDownloadInfo keeps
	 * one row per file name, and insertDownloadInfo alone can add duplicates.
	 */
	private static final String TABLE_DOWNLOAD_CREATE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ " " + TABLE_DOWNLOAD + "("
			+ " " + DOWNLOAD_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ " " + DOWNLOAD_KEY_APPKEY + " VARCHAR(256) NOT NULL,"
			+ " " + DOWNLOAD_KEY_APPTITLE + " VARCHAR(256) NOT NULL,"
			+ " " + DOWNLOAD_KEY_FILENAME + " VARCHAR(256) NOT NULL,"
			+ " " + DOWNLOAD_KEY_FILESIZE + " INTEGER,"
			+ " " + DOWNLOAD_KEY_DOWNLOADED_SIZE + " INTEGER,"
			+ " " + DOWNLOAD_KEY_DOWNDATE+ " INTEGER,"
			+ " " + DOWNLOAD_KEY_FILEURL+ " VARCHAR(256),"
			+ " " + DOWNLOAD_KEY_FILEPATH+ " VARCHAR(256),"
			+ DOWNLOAD_KEY_STATUS+ " INTEGER"
			+ ")";	

	public static final String TABLE_IMAGE = "r_image";
	/**
	 * The URL column has no primary key or unique index, so only the lookup in addImageInfo
	 * prevents a second row for the same URL.
	 */
	private static final String TABLE_IMAGE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ " " + TABLE_IMAGE + "("
			+ " " + IMAGE_KEY_URL + " VARCHAR(1024) NOT NULL,"
			+ " " + IMAGE_KEY_IMAGEBLOB + " BLOB ,"
			+ " " + IMAGE_KEY_SIZE + " INTEGER" + " )";	

	public static final String TABLE_APPINFO = "r_appinfo";
	/**
	 * Several numeric-looking fields, such as size, version code and creation time, are declared
	 * as text; only sortno, version and downnum are INTEGER.
	 */
	private static final String TABLE_APPINFO_CREATE_SQL = "CREATE TABLE IF NOT EXISTS "
			+ " " + TABLE_APPINFO + "("
			+ " " + APPINFO_KEY_ID + " VARCHAR(64) NOT NULL,"
			+ " " + APPINFO_KEY_SIZE + " VARCHAR(64) ,"
			+ " " + APPINFO_KEY_PKGVERCODE + " VARCHAR(64) ,"
			+ " " + APPINFO_KEY_PKGNAME + " VARCHAR(128) ,"
			+ " " + APPINFO_KEY_SORTNO + " INTEGER,"
			+ " " + APPINFO_KEY_LANGUAGE + " VARCHAR(64) ,"
			+ " " + APPINFO_KEY_PKGVERSIONNAME + " VARCHAR(64)  ,"
			+ " " + APPINFO_KEY_AUTHOR + " VARCHAR(256)  ,"
			+ " " + APPINFO_KEY_NAME + " VARCHAR(256)  ,"
			+ " " + APPINFO_KEY_DESC + " VARCHAR(2048)  ,"
			+ " " + APPINFO_KEY_DOWNLOADURL + " VARCHAR(256)  ,"
			+ " " + APPINFO_KEY_VERSION + " INTEGER,"
			+ " " + APPINFO_KEY_CREATETIME + " VARCHAR(64)  ,"
			+ " " + APPINFO_KEY_ICONURL + " VARCHAR(256)  ,"
			+ " " + APPINFO_KEY_SCREENSHOTURL + " VARCHAR(2048)  ,"
			+ " " + APPINFO_KEY_DOWNLOADNUM + " INTEGER,"
			+ " " + APPINFO_KEY_PKGSIZE + " VARCHAR(16)"
			+ " )";
	
	/**
	 * These statements remove all rows but keep the tables, unlike onUpgrade, which drops and
	 * recreates them.
	 */
	private static final String DELETE_TABLE_DOWNLOAD = "DELETE FROM "
			+ TABLE_DOWNLOAD;
	private static final String DELETE_TABLE_IMAGE = "DELETE FROM "
			+ TABLE_IMAGE;
	private static final String DELETE_TABLE_APPINFO = "DELETE FROM "
		+ TABLE_APPINFO;
	
	/**
	 * Projection for download queries. getAllDownloadList finds each column by name, so what
	 * matters is which columns are in this set, not their order.
	 */
	private static final String[] DOWNLOAD_COLS = {
		DOWNLOAD_KEY_ID,
		DOWNLOAD_KEY_APPKEY,
		DOWNLOAD_KEY_APPTITLE,
		DOWNLOAD_KEY_FILENAME,
		DOWNLOAD_KEY_FILESIZE,
		DOWNLOAD_KEY_DOWNDATE,
		DOWNLOAD_KEY_DOWNLOADED_SIZE,
		DOWNLOAD_KEY_FILEURL,
		DOWNLOAD_KEY_FILEPATH,
		DOWNLOAD_KEY_STATUS
	};
	
	/**
	 * getImageInfo reads only the blob column from this projection.
	 */
	private static final String[] IMAGE_COLS = {
		IMAGE_KEY_URL,
		IMAGE_KEY_IMAGEBLOB,
		IMAGE_KEY_SIZE
	};


	/**
	 * Reads look columns up by name, so order here does not matter. A column must be listed here
	 * to be readable, though. The size column is absent, so getAppInfoFromCursor never reads it;
	 * the version column holds isNew (1 new, 0 not).
	 */
	private static final String[] APPINFO_COLS = {
			APPINFO_KEY_ID,
			APPINFO_KEY_PKGVERCODE,
			APPINFO_KEY_PKGNAME,
			APPINFO_KEY_SORTNO,
			APPINFO_KEY_LANGUAGE,
			APPINFO_KEY_PKGVERSIONNAME,
			APPINFO_KEY_AUTHOR,
			APPINFO_KEY_NAME,
			APPINFO_KEY_DESC,
			APPINFO_KEY_DOWNLOADURL,
			APPINFO_KEY_VERSION,
			APPINFO_KEY_CREATETIME,
			APPINFO_KEY_ICONURL,
			APPINFO_KEY_SCREENSHOTURL,
			APPINFO_KEY_DOWNLOADNUM,
			APPINFO_KEY_PKGSIZE
	};
	/**
	 * Single-column projections, so the package-name and id list queries fetch just one column
	 * instead of the whole app row.
	 */
	private static final String[] APPINFO_NAME_COLS = {
			APPINFO_KEY_PKGNAME
	};
	private static final String[] APPINFO_ID_COLS = {
		APPINFO_KEY_ID
	};

	/**
	 * SQLiteOpenHelper runs onCreate or onUpgrade from inside getWritableDatabase, so the schema
	 * is ready before open() returns.
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper {

		public DBOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// If one CREATE fails, the statements after it are skipped. The exception is printed
			// and not rethrown, so opening still succeeds.
			try {
				db.execSQL(TABLE_DOWNLOAD_CREATE_SQL);
				db.execSQL(TABLE_IMAGE_CREATE_SQL);
				db.execSQL(TABLE_APPINFO_CREATE_SQL);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Whatever oldVersion is, the upgrade discards all data: the three tables are dropped
			// and onCreate recreates them empty.
			try {
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGE);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPINFO);
				onCreate(db);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Assigned in open(). close() closes the handle but keeps the reference, so later checks see a
	 * closed handle rather than null.
	 */
	private SQLiteDatabase db;
	private final DBOpenHelper dbOpenHelper;

	/**
	 * Opens the database at once, so constructing an instance does disk work and may run onCreate
	 * or onUpgrade.
	 */
	public AppDBHelper(Context context) {
		dbOpenHelper = new DBOpenHelper(context);
		open();
	}
	
	/**
	 * Returns false after close(), since the handle is kept but closed.
	 */
	public boolean isOpen(){
		return db.isOpen();
	}

    private void open() {
        db = null;
        // This call triggers schema creation or upgrade the first time the file is opened at a new
        // version.
        db = dbOpenHelper.getWritableDatabase();
    }

    public void close() {
        if (db != null) {
            db.close();
        }
    }

	/**
	 * Empties the three tables in order. An SQLException in one delete skips the deletes after it,
	 * and the caller is not told.
	 */
	public void deleteTables() {
		try {
			db.execSQL(DELETE_TABLE_DOWNLOAD);
			db.execSQL(DELETE_TABLE_IMAGE);
			db.execSQL(DELETE_TABLE_APPINFO);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds a new row without checking for an existing one; addDownloadInfo is the route that keeps
	 * one row per file name. The download date is the current time in milliseconds.
	 */
	public boolean insertDownloadInfo(String strAppKey,String strAppTitle, String strFileName, long nFileSize,
			long nDownSize, String strFileUrl, String strLocalPath,int nStatus) {
		if(db != null && db.isOpen()){
			boolean bRet = false;
			ContentValues initialValues = new ContentValues();
			initialValues.put(DOWNLOAD_KEY_APPKEY, strAppKey);
			initialValues.put(DOWNLOAD_KEY_APPTITLE, strAppTitle);
			initialValues.put(DOWNLOAD_KEY_FILENAME, strFileName);
			initialValues.put(DOWNLOAD_KEY_FILESIZE, nFileSize);
			initialValues.put(DOWNLOAD_KEY_DOWNLOADED_SIZE, nDownSize);
			initialValues.put(DOWNLOAD_KEY_DOWNDATE, System.currentTimeMillis());
			initialValues.put(DOWNLOAD_KEY_FILEURL, strFileUrl);
			initialValues.put(DOWNLOAD_KEY_FILEPATH, strLocalPath);
			initialValues.put(DOWNLOAD_KEY_STATUS, nStatus);
	
			try {
				// insert returns the new row id, or -1 on failure, so a positive id means success.
				bRet = db.insert(TABLE_DOWNLOAD, null, initialValues) > 0;
			} catch (SQLException e) {
				e.printStackTrace();
				bRet = false;
			}
			return bRet;
		}else{
			return false;
		}
	}

	public boolean deleteDownloadInfo(String strAppKey) {
		if(db != null && db.isOpen()){
			boolean bRet = false;
			try {
				// String.valueOf turns a null key into the text "null", so a null argument matches
				// only rows whose app key is that literal text; it does not throw.
				bRet = db.delete(TABLE_DOWNLOAD, DOWNLOAD_KEY_APPKEY + "=?",
						new String[] { String.valueOf(strAppKey) }) > 0;
			} catch (SQLException e) {
				e.printStackTrace();
				bRet = false;
			}
			return bRet;
		}else{
			return false;
		}
	}

	public boolean deleteAllDownloadInfo() {
		if(db != null && db.isOpen()){
			boolean bRet = false;
			try {
				// Returns false both on failure and when the table was already empty, because
				// delete then reports zero rows.
				bRet = db.delete(TABLE_DOWNLOAD, null, null) > 0;
			} catch (SQLException e) {
				e.printStackTrace();
				bRet = false;
			}
			return bRet;
		}else{
			return false;
		}
	}

	/**
	 * Overwrites the whole row matched by file name, app key included, and resets the download
	 * date to now; the app key here is a written value, not a match key.
	 */
	public boolean updateDownloadInfo(String strAppKey, String strAppTitle, String strFileName,
			long nFileSize, long nDownSize, String strFileUrl, String strLocalPath,int nStatus) {
		if(db != null && db.isOpen()){
			boolean bRet = false;
			ContentValues initialValues = new ContentValues();
			initialValues.put(DOWNLOAD_KEY_APPKEY, strAppKey);
			initialValues.put(DOWNLOAD_KEY_APPTITLE, strAppTitle);
			initialValues.put(DOWNLOAD_KEY_FILENAME, strFileName);
			initialValues.put(DOWNLOAD_KEY_FILESIZE, nFileSize);
			initialValues.put(DOWNLOAD_KEY_DOWNLOADED_SIZE, nDownSize);
			initialValues.put(DOWNLOAD_KEY_DOWNDATE, System.currentTimeMillis());
			initialValues.put(DOWNLOAD_KEY_FILEURL, strFileUrl);
			initialValues.put(DOWNLOAD_KEY_FILEPATH, strLocalPath);
			initialValues.put(DOWNLOAD_KEY_STATUS, nStatus);

			try {
				// True only if some row with this file name existed. With no match nothing is
				// inserted, which is why addDownloadInfo checks first.
				bRet = db.update(TABLE_DOWNLOAD, initialValues,
						DOWNLOAD_KEY_FILENAME + "=?",
						new String[] { String.valueOf(strFileName) }) > 0;
			} catch (SQLException e) {
				e.printStackTrace();
				bRet = false;
			}
			return bRet;
		}else{
			return false;
		}
	}

	/**
	 * Updates only the downloaded size of the entry with the given app key.
	 */
	public boolean updateDownloadInfo(String strAppKey, long nDownSize) {
		if(db != null && db.isOpen()){
			boolean bRet = false;
			ContentValues initialValues = new ContentValues();
			initialValues.put(DOWNLOAD_KEY_DOWNLOADED_SIZE, nDownSize);

			try {
				// Every row sharing the app key gets the new size. The download date and all other
				// columns stay as they were, unlike in the full update.
				bRet = db.update(TABLE_DOWNLOAD, initialValues,
						DOWNLOAD_KEY_APPKEY + "=?", new String[] { String.valueOf(strAppKey) }) > 0;
			} catch (SQLException e) {
				e.printStackTrace();
				bRet = false;
			}
			return bRet;
		}else{
			return false;
		}
	}

	/**
	 * Updates the row with this file name if one exists, otherwise inserts a new one. The sizes
	 * are int here and widen to long for the helpers, so they are limited to Integer.MAX_VALUE
	 * bytes.
	 */
	public boolean addDownloadInfo(String strAppKey,String strAppTitle, String strFileName,
			int nFileSize, int nDownSize, String strFileUrl,
			String strLocalPath, int nStatus) {
		if(db != null && db.isOpen()){
			boolean bRet = false;
			Cursor mCursor = null;
			try {
				mCursor = db.query(TABLE_DOWNLOAD, DOWNLOAD_COLS,
						DOWNLOAD_KEY_FILENAME + "=?", new String[] { String.valueOf(strFileName) },
						null, null, null, null);
				// Only the row count is used. The cursor is closed in finally whichever branch
				// runs or fails.
				if (mCursor.getCount() > 0) {
					bRet = updateDownloadInfo(strAppKey, strAppTitle, strFileName,
							nFileSize, nDownSize, strFileUrl, strLocalPath,nStatus);
				} else {
					bRet = insertDownloadInfo(strAppKey, strAppTitle, strFileName,
							nFileSize, nDownSize, strFileUrl, strLocalPath,nStatus);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Throwable e) {
				// any other failure is ignored as well
			} finally {
				if (mCursor != null && !mCursor.isClosed()) {
					mCursor.close();
				}
			}
			return bRet;
		}else{
			Log.d(Const.Tag,"addDownloadInfo, but db is not open");
			return false;
		}
	}
	
	/**
	 * The same update-or-insert driven by a DownloadInfo, with strFileTitle stored in the apptitle
	 * column. A null data argument throws inside the try, the Throwable catch absorbs it, and the
	 * method returns false.
	 */
	public boolean addDownloadInfo(DownloadInfo data) {
		if(db != null && db.isOpen()){
			boolean bRet = false;
			Cursor mCursor = null;
			try {
				mCursor = db.query(TABLE_DOWNLOAD, DOWNLOAD_COLS,
						DOWNLOAD_KEY_FILENAME + "=?", new String[] { String.valueOf(data.strFileName) },
						null, null, null, null);
				if (mCursor.getCount() > 0) {
					bRet = updateDownloadInfo(data.strAppKey, data.strFileTitle, data.strFileName,
							data.nFileSize, data.nFileDownloadedSize, data.strFileUrl, data.strLocalPath,data.nStatus);
				} else {
					bRet = insertDownloadInfo(data.strAppKey, data.strFileTitle, data.strFileName,
							data.nFileSize, data.nFileDownloadedSize, data.strFileUrl, data.strLocalPath,data.nStatus);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Throwable e) {
				// any other failure is ignored as well
			} finally {
				if (mCursor != null && !mCursor.isClosed()) {
					mCursor.close();
				}
			}
			return bRet;
		}else{
			Log.d(Const.Tag,"addDownloadInfo, but db is not open");
			return false;
		}
	}

	/**
	 * Lists every download row in table order. It returns an empty list for an empty table and
	 * null only when the database is closed. Null app key, file name, URL and path values are
	 * replaced with empty strings.
	 */
	public DownloadInfoList getAllDownloadList() {
		if(db != null && db.isOpen()){
			DownloadInfoList downList = null;
			Cursor exchangeCur = db.query(TABLE_DOWNLOAD, DOWNLOAD_COLS, null, null, null,
					null, null);
			if (exchangeCur != null) {
				downList = new DownloadInfoList();
				if (exchangeCur.moveToFirst()) {
					do {
						DownloadInfo data = new DownloadInfo();
						int nColumn = exchangeCur
								.getColumnIndex(DOWNLOAD_KEY_APPKEY);
						data.strAppKey = exchangeCur.getString(nColumn);
						if(data.strAppKey == null)
							data.strAppKey = "";
						nColumn = exchangeCur
								.getColumnIndex(DOWNLOAD_KEY_APPTITLE);
						data.strFileTitle = exchangeCur.getString(nColumn);
						if(data.strFileTitle==null)
							data.strFileName = "";
						nColumn = exchangeCur
								.getColumnIndex(DOWNLOAD_KEY_FILENAME);
						data.strFileName = exchangeCur.getString(nColumn);
						if(data.strFileName==null)
							data.strFileName = "";
						nColumn = exchangeCur
								.getColumnIndex(DOWNLOAD_KEY_FILESIZE);
						data.nFileSize = exchangeCur.getInt(nColumn);
						nColumn = exchangeCur
								.getColumnIndex(DOWNLOAD_KEY_DOWNLOADED_SIZE);
						data.nFileDownloadedSize = exchangeCur.getInt(nColumn);
						nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_FILEURL);
						data.strFileUrl = exchangeCur.getString(nColumn);
						if(data.strFileUrl==null)
							data.strFileUrl = "";
						nColumn = exchangeCur
								.getColumnIndex(DOWNLOAD_KEY_FILEPATH);
						data.strLocalPath = exchangeCur.getString(nColumn);
						if(data.strLocalPath==null)
							data.strLocalPath = "";
						nColumn = exchangeCur
								.getColumnIndex(DOWNLOAD_KEY_DOWNDATE);
						data.nDownloadTime = exchangeCur.getLong(nColumn);
						nColumn = exchangeCur.getColumnIndex(DOWNLOAD_KEY_STATUS);
						data.nStatus = exchangeCur.getInt(nColumn);
						// A stored status of 0 is reported as 1, so callers never see 0. For
						// example, 0 reads as 1, while 2 stays 2.
						if (data.nStatus ==0){
							data.nStatus = 1;
						}
						downList.addDownloadInfo(data);
					} while (exchangeCur.moveToNext());
				}
				if (exchangeCur != null && !exchangeCur.isClosed()) {
					exchangeCur.close();
				}
			}
			return downList;
		}else{
			Log.d(Const.Tag,"getAllDownloadList, but db is not open");
			return null;
		}
	}
	
	/**
	 * Encodes the bitmap as lossless PNG, so the quality argument 100 has no effect, and stores
	 * the bytes with their length. Always adds a row; addImageInfo avoids duplicate URLs.
	 */
	public boolean insertImageInfo(String strImageUrl, Bitmap bm){
		if(db != null && db.isOpen()){
			boolean bRet = false;
			ByteArrayOutputStream bitmapBlob = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, bitmapBlob);
			ContentValues initialValues = new ContentValues();
			initialValues.put(IMAGE_KEY_URL, strImageUrl);
			initialValues.put(IMAGE_KEY_IMAGEBLOB, bitmapBlob.toByteArray());
			initialValues.put(IMAGE_KEY_SIZE, bitmapBlob.size());
			try {
				bRet = db.insert(TABLE_IMAGE, null, initialValues) > 0;
			} catch (SQLException e) {
				e.printStackTrace();
				bRet = false;
			}
			return bRet;
		}else{
			return false;
		}
	}
	
	/**
	 * Deletes every row for the URL. Unlike the download and app methods, the image methods do not
	 * check that the database is open before using it.
	 */
	public boolean deleteImageInfo(String strUrl) {
		boolean bRet = false;
			try {
				bRet = db.delete(TABLE_IMAGE, IMAGE_KEY_URL + "=?",
						new String[] { String.valueOf(strUrl) }) > 0;
			} catch (SQLException e) {
				e.printStackTrace();
				bRet = false;
			}
		return bRet;
	}
	
	/**
	 * Replaces the blob and size on every row with this URL; returns false without inserting when
	 * no row matches.
	 */
	public boolean updateImageInfo(String strUrl, Bitmap bm) {
			boolean bRet = false;
			ByteArrayOutputStream bitmapBlob = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, bitmapBlob);
			ContentValues initialValues = new ContentValues();
			initialValues.put(IMAGE_KEY_URL, strUrl);
			initialValues.put(IMAGE_KEY_IMAGEBLOB, bitmapBlob.toByteArray());
			initialValues.put(IMAGE_KEY_SIZE, bitmapBlob.size());
			
			try {
				bRet = db.update(TABLE_IMAGE, initialValues,
						IMAGE_KEY_URL + "=?",
						new String[] { String.valueOf(strUrl) }) > 0;
			} catch (SQLException e) {
				e.printStackTrace();
				bRet = false;
			}
			return bRet;
	}
	
	/**
	 * Updates the row for this URL if one exists, otherwise inserts. A null bitmap makes compress
	 * throw inside the helper, and the Throwable catch here turns that into false.
	 */
	public boolean addImageInfo(String strUrl, Bitmap bm) {
		boolean bRet = false;
		Cursor mCursor = null;
		try {
			mCursor = db.query(TABLE_IMAGE, IMAGE_COLS,
					IMAGE_KEY_URL + "=?", new String[] { String.valueOf(strUrl) },
					null, null, null, null);
			if (mCursor.getCount() > 0) {
				bRet = updateImageInfo(strUrl, bm);
			} else {
				bRet = insertImageInfo(strUrl, bm);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			// any other failure is ignored as well
		} finally {
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
		}
		return bRet;
	}
	
	/**
	 * Decodes the blob of the first matching row. Returns null when no row matches or when
	 * decodeByteArray cannot decode the bytes.
	 */
	public Bitmap getImageInfo(String strUrl){
		Bitmap bmp = null;
		Cursor imageCur = db.query(TABLE_IMAGE, IMAGE_COLS,
				IMAGE_KEY_URL + "=?", new String[] { String.valueOf(strUrl) }, null, null,
				null);
		if (imageCur != null) {
			if(imageCur.moveToFirst()){
				int nColumn = imageCur
				.getColumnIndex(IMAGE_KEY_IMAGEBLOB);
				byte [] blob = imageCur.getBlob(nColumn);
				bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length);
			}
			if (imageCur != null && !imageCur.isClosed()) {
				imageCur.close();
			}
		}
		return bmp;
	}

	/**
	 * Returns false for a null appInfo. The version column holds isNew. pkgSize fills
	 * both the size and pkgsize columns.
	 */
	public boolean insertAppInfo(AppInfo appInfo) {
		if(db != null && db.isOpen()){
			boolean bRet = false;
			if(appInfo == null){
				return bRet;
			}
			ContentValues initialValues = new ContentValues();
			initialValues.put(APPINFO_KEY_ID,appInfo.appId);
			initialValues.put(APPINFO_KEY_SIZE,appInfo.pkgSize);
			initialValues.put(APPINFO_KEY_PKGVERCODE,appInfo.pkgVersionCode);
			initialValues.put(APPINFO_KEY_PKGNAME,appInfo.pkgName);
			initialValues.put(APPINFO_KEY_SORTNO,appInfo.sortNo);
			initialValues.put(APPINFO_KEY_LANGUAGE,appInfo.language);
			initialValues.put(APPINFO_KEY_PKGVERSIONNAME,appInfo.pkgVersionName);
			initialValues.put(APPINFO_KEY_AUTHOR,appInfo.author);
			initialValues.put(APPINFO_KEY_NAME,appInfo.name);
			initialValues.put(APPINFO_KEY_DESC,appInfo.desc);
			initialValues.put(APPINFO_KEY_DOWNLOADURL,appInfo.downloadUrl);
			// Stored as 1 or 0. getAppInfoFromCursor reads it back as true only for exactly 1.
			initialValues.put(APPINFO_KEY_VERSION,appInfo.isNew ? 1 : 0);
			initialValues.put(APPINFO_KEY_CREATETIME,appInfo.createTime);
			initialValues.put(APPINFO_KEY_ICONURL,appInfo.iconUrl);
			initialValues.put(APPINFO_KEY_SCREENSHOTURL,appInfo.screenShotUrl);
			initialValues.put(APPINFO_KEY_DOWNLOADNUM,appInfo.downloadNum);
			initialValues.put(APPINFO_KEY_PKGSIZE,appInfo.pkgSize);
			try {
				// insert returns -1 on failure and a positive row id on success.
				if(db.insert(TABLE_APPINFO, null, initialValues)>0){
					bRet = true;
				}else{
					bRet = false;
				}
			} catch (SQLException e) {
				e.printStackTrace();
				bRet = false;
			}	
			return bRet;
		}else{
			return false;
		}
	}

	public boolean deleteAppInfoById(String strAppId) {
		if(db != null && db.isOpen()){
			boolean bRet = false;
			try {
				// Removes every row carrying this id; more than one can exist because appid is not
				// unique.
				bRet = db.delete(TABLE_APPINFO, APPINFO_KEY_ID + "=?",
						new String[] { String.valueOf(strAppId) }) > 0;
			} catch (SQLException e) {
				e.printStackTrace();
				bRet = false;
			}
			return bRet;
		}else{
			return false;
		}
	}
	
	public boolean deleteAppInfoByName(String strAppName) {
		if(db != null && db.isOpen()){
			boolean bRet = false;
			try {
				// Matches the display name column, not the package name; deleteAppInfoByPkgName
				// matches the package name.
				bRet = db.delete(TABLE_APPINFO, APPINFO_KEY_NAME + "=?",
						new String[] { String.valueOf(strAppName) }) > 0;
			} catch (SQLException e) {
				e.printStackTrace();
				bRet = false;
			}
			return bRet;
		}else{
			return false;
		}
	}
	
	public boolean deleteAppInfoByPkgName(String strAppPkgName) {
		if(db != null && db.isOpen()){
			boolean bRet = false;
			try {
				bRet = db.delete(TABLE_APPINFO, APPINFO_KEY_PKGNAME + "=?",
						new String[] { String.valueOf(strAppPkgName) }) > 0;
			} catch (SQLException e) {
				e.printStackTrace();
				bRet = false;
			}
			return bRet;
		}else{
			return false;
		}
	}

	public boolean deleteAllAppInfo() {
		if(db != null && db.isOpen()){
			boolean bRet = false;
			try {
				bRet = db.delete(TABLE_APPINFO, null, null) > 0;
			} catch (SQLException e) {
				e.printStackTrace();
				bRet = false;
			}
			return bRet;
		}else{
			return false;
		}
	}

	/**
	 * Overwrites every column of rows whose appid matches. A null appInfo throws
	 * NullPointerException here, because this method has no null check.
	 */
	public boolean updateAppInfo(AppInfo appInfo) {
		if(db != null && db.isOpen()){
			boolean bRet = false;
			ContentValues initialValues = new ContentValues();
			initialValues.put(APPINFO_KEY_ID,appInfo.appId);
			initialValues.put(APPINFO_KEY_SIZE,appInfo.pkgSize);
			initialValues.put(APPINFO_KEY_PKGVERCODE,appInfo.pkgVersionCode);
			initialValues.put(APPINFO_KEY_PKGNAME,appInfo.pkgName);
			initialValues.put(APPINFO_KEY_SORTNO,appInfo.sortNo);
			initialValues.put(APPINFO_KEY_LANGUAGE,appInfo.language);
			initialValues.put(APPINFO_KEY_PKGVERSIONNAME,appInfo.pkgVersionName);
			initialValues.put(APPINFO_KEY_AUTHOR,appInfo.author);
			initialValues.put(APPINFO_KEY_NAME,appInfo.name);
			initialValues.put(APPINFO_KEY_DESC,appInfo.desc);
			initialValues.put(APPINFO_KEY_DOWNLOADURL,appInfo.downloadUrl);
			// Always 0, so re-adding a known app through addAppInfo clears its new flag, even when
			// appInfo.isNew is true.
			initialValues.put(APPINFO_KEY_VERSION,0);
			initialValues.put(APPINFO_KEY_CREATETIME,appInfo.createTime);
			initialValues.put(APPINFO_KEY_ICONURL,appInfo.iconUrl);
			initialValues.put(APPINFO_KEY_SCREENSHOTURL,appInfo.screenShotUrl);
			initialValues.put(APPINFO_KEY_DOWNLOADNUM,appInfo.downloadNum);
			initialValues.put(APPINFO_KEY_PKGSIZE,appInfo.pkgSize);

			try {
				bRet = db.update(TABLE_APPINFO, initialValues,
						APPINFO_KEY_ID + "=?",
						new String[] { String.valueOf(appInfo.appId) }) > 0;
			} catch (SQLException e) {
				e.printStackTrace();
				bRet = false;
			}
			return bRet;
		}else{
			return false;
		}
	}
	
	/**
	 * Goes to updateAppInfo when the id already exists, which resets isNew to false, and otherwise
	 * to insertAppInfo, which keeps isNew. A null appInfo throws on appInfo.appId inside the try,
	 * and the method returns false.
	 */
	public boolean addAppInfo(AppInfo appInfo) {
		if(db != null && db.isOpen()){
			boolean bRet = false;
			Cursor mCursor = null;
			try {
				mCursor = db.query(TABLE_APPINFO, APPINFO_COLS,
						APPINFO_KEY_ID + "=?", new String[] { String.valueOf(appInfo.appId) },
						null, null, null, null);
				if (mCursor.getCount() > 0) {
					bRet = updateAppInfo(appInfo);
				} else {
					bRet = insertAppInfo(appInfo);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Throwable e) {
				// any other failure is ignored as well
			} finally {
				if (mCursor != null && !mCursor.isClosed()) {
					mCursor.close();
				}
			}
			return bRet;
		}else{
			return false;
		}		
	}
	
	/**
	 * Reads the cursor's current row, so the caller must already have moved onto a row. Every
	 * column read here must be in the query's projection, or getColumnIndex gives -1 and the
	 * getter fails. Each call also queries the image table once for the icon.
	 */
	private AppInfo getAppInfoFromCursor(Cursor appInfoCur){
		AppInfo appInfo = new AppInfo();
		int nColumn = appInfoCur
		.getColumnIndex(APPINFO_KEY_ID);
		appInfo.appId = appInfoCur.getString(nColumn);
		nColumn = appInfoCur
		.getColumnIndex(APPINFO_KEY_PKGVERCODE);
		appInfo.pkgVersionCode = appInfoCur.getInt(nColumn);
		nColumn = appInfoCur
		.getColumnIndex(APPINFO_KEY_PKGNAME);
		appInfo.pkgName = appInfoCur.getString(nColumn);
		nColumn = appInfoCur
		.getColumnIndex(APPINFO_KEY_SORTNO);
		appInfo.sortNo = appInfoCur.getInt(nColumn);
		nColumn = appInfoCur
		.getColumnIndex(APPINFO_KEY_VERSION);
		// Only 1 counts as new; 0 or any other number reads as false.
		appInfo.isNew = appInfoCur.getInt(nColumn) == 1;
		nColumn = appInfoCur
		.getColumnIndex(APPINFO_KEY_LANGUAGE);
		appInfo.language=appInfoCur.getString(nColumn);
		nColumn = appInfoCur
		.getColumnIndex(APPINFO_KEY_PKGVERSIONNAME);
		appInfo.pkgVersionName = appInfoCur.getString(nColumn);
		nColumn = appInfoCur
		.getColumnIndex(APPINFO_KEY_AUTHOR);
		appInfo.author = appInfoCur.getString(nColumn);
		nColumn = appInfoCur
		.getColumnIndex(APPINFO_KEY_NAME);
		appInfo.name = appInfoCur.getString(nColumn);
		nColumn = appInfoCur
		.getColumnIndex(APPINFO_KEY_DESC);
		appInfo.desc = appInfoCur.getString(nColumn);
		nColumn = appInfoCur
		.getColumnIndex(APPINFO_KEY_CREATETIME);
		appInfo.createTime = appInfoCur.getString(nColumn);
		nColumn = appInfoCur
		.getColumnIndex(APPINFO_KEY_ICONURL);
		appInfo.iconUrl = appInfoCur.getString(nColumn);
		// The icon is taken from the image table, keyed by a fixed base address plus the stored
		// icon path, and iconBitmap stays null if nothing was cached under that key. A null icon
		// path is joined as the text "null".
		appInfo.iconBitmap = getImageInfo("http://res.appstore.example"+appInfo.iconUrl);
		nColumn = appInfoCur
		.getColumnIndex(APPINFO_KEY_SCREENSHOTURL);
		appInfo.screenShotUrl = appInfoCur.getString(nColumn);
		nColumn =  appInfoCur
		.getColumnIndex(APPINFO_KEY_DOWNLOADURL);
		appInfo.downloadUrl = appInfoCur.getString(nColumn);
		nColumn = appInfoCur
		.getColumnIndex(APPINFO_KEY_DOWNLOADNUM);
		appInfo.downloadNum =appInfoCur.getInt(nColumn);
		nColumn = appInfoCur
		.getColumnIndex(APPINFO_KEY_PKGSIZE);
		appInfo.pkgSize = appInfoCur.getString(nColumn);
		
		return appInfo;
	}

	/**
	 * Returns every app row with its icon and, when an application context is available, its
	 * install status. Gives an empty list for no rows and null when the database is closed.
	 */
	public AppInfoList getAppInfoList() {
		if(db != null && db.isOpen()){
			AppInfoList appInfoList = null;
			Cursor appInfoCur = db.query(TABLE_APPINFO, APPINFO_COLS, null, null, null,
					null, null);
			if (appInfoCur != null) {
				appInfoList = new AppInfoList();
				// The context comes from the shared DataCenter instance; if it is null, install
				// status is left unset on every entry.
				DataCenter dc = DataCenter.getInstance();
				Context sysContext = dc.getApplicationContext();
				if (appInfoCur.moveToFirst()) {
					do {
						AppInfo appInfo = getAppInfoFromCursor(appInfoCur);
						if(sysContext!=null){
							appInfo.setInstallStatus(sysContext);
						}
						appInfoList.addAppInfo(appInfo);
					} while (appInfoCur.moveToNext());
				}
				if (appInfoCur != null && !appInfoCur.isClosed()) {
					appInfoCur.close();
				}
			}
			return appInfoList;
		}else{
			return null;
		}
	}
	/**
	 * 获取包名列表
	 * @return 包名列表
	 */
	public ArrayList<String> getAppInfoNameList() {
		if(db != null && db.isOpen()){
			ArrayList<String> appInfoNameList = null;
			Cursor appInfoCur = db.query(TABLE_APPINFO, APPINFO_NAME_COLS, null, null, null,
					null, null);
			if (appInfoCur != null) {
				appInfoNameList = new ArrayList<String>();
				int nColumn;
				if (appInfoCur.moveToFirst()) {
					do {
						nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_PKGNAME);
						String strName = appInfoCur.getString(nColumn);
						// Null and whitespace-only names are dropped; for example, "  " trims to
						// empty and is skipped. Duplicate package names are kept, in table order.
						if(strName!= null && !strName.trim().equalsIgnoreCase("")){
							appInfoNameList.add(strName);
						}						
					} while (appInfoCur.moveToNext());
				}
				if (appInfoCur != null && !appInfoCur.isClosed()) {
					appInfoCur.close();
				}
			}
			return appInfoNameList;
		}else{
			return null;
		}
	}
	/**
	 * get app recommend id list
	 * @return
	 */
	public ArrayList<String> getAppInfoIdList() {
		if(db != null && db.isOpen()){
			ArrayList<String> appInfoIdList = null;
			Cursor appInfoCur = db.query(TABLE_APPINFO, APPINFO_ID_COLS, null, null, null,
					null, null);
			if (appInfoCur != null) {
				appInfoIdList = new ArrayList<String>();
				int nColumn;
				if (appInfoCur.moveToFirst()) {
					do {
						nColumn = appInfoCur.getColumnIndex(APPINFO_KEY_ID);
						String strAppId = appInfoCur.getString(nColumn);
						// The same filter for ids: null or blank ids are skipped, and duplicates
						// are kept because appid is not unique.
						if(strAppId!= null && !strAppId.trim().equalsIgnoreCase("")){
							appInfoIdList.add(strAppId);
						}						
					} while (appInfoCur.moveToNext());
				}
				if (appInfoCur != null && !appInfoCur.isClosed()) {
					appInfoCur.close();
				}
			}
			return appInfoIdList;
		}else{
			return null;
		}
	}
	
	/**
	 * Returns the first row with this id, or null when none matches or the database is closed. The
	 * cursor is closed on both branches.
	 */
	public AppInfo getAppInfo(String strAppId) {
		if(db != null && db.isOpen()){
			AppInfo appInfo = null;
			Cursor appInfoCur = db.query(TABLE_APPINFO, APPINFO_COLS, 
					APPINFO_KEY_ID + "=?",
					new String[] { String.valueOf(strAppId) }, null, null, null);
			if (appInfoCur != null) {
				if (appInfoCur.moveToFirst()) {
					appInfo = getAppInfoFromCursor(appInfoCur);
					if (appInfoCur != null && !appInfoCur.isClosed()) {
						appInfoCur.close();
					}
				} else {
					if (appInfoCur != null && !appInfoCur.isClosed()) {
						appInfoCur.close();
					}
				}
			}
			return appInfo;
		}else{
			return null;
		}
	}
}
