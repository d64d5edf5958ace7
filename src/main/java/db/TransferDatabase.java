/*
 * Keeps finished transfers in a local SQLite file: the upload table maps a local path to its
 * length, server name and URL, and the download table maps a URL to a saved path and a status. The
 * one instance opens the file on first use, reopens it if it was closed and creates any missing
 * tables. INSERT OR REPLACE lets a later save overwrite the row for the same key.
 */
package db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TransferDatabase {

	private static TransferDatabase instance;

	private final Context context;

	private SQLiteDatabase db;

	private TransferDatabase(Context context) {
		this.context = context;
	}

	public static synchronized TransferDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new TransferDatabase(context);
		}
		return instance;
	}

	private synchronized SQLiteDatabase open() {
		if (db == null || !db.isOpen()) {
			db = context.openOrCreateDatabase("btp_transfer.db", Context.MODE_PRIVATE, null);
			db.execSQL("CREATE TABLE IF NOT EXISTS upload (path TEXT PRIMARY KEY, length INTEGER, name TEXT, url TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS download (url TEXT PRIMARY KEY, path TEXT, status INTEGER)");
		}
		return db;
	}

	private String get(String column, String table, String key, String value) {
		// Column, table and key are written into the SQL text, while value is bound as a
		// parameter; the first row's column comes back as a string, or null when no row matches.
		Cursor cursor = open().rawQuery("SELECT " + column + " FROM " + table + " WHERE " + key + " = ?", new String[] { value });
		String result = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return result;
	}

	public boolean hasUploadRecord(String path) {
		return get("path", "upload", "path", path) != null;
	}

	public long getUploadedLength(String path) {
		// With no row, get returns null and parseLong throws, so callers check hasUploadRecord
		// first.
		return Long.parseLong(get("length", "upload", "path", path));
	}

	public String getUploadedFileName(String path) {
		return get("name", "upload", "path", path);
	}

	public String getUploadedUrl(String path) {
		return get("url", "upload", "path", path);
	}

	public void saveUpload(String path, long length, String name, String url) {
		open().execSQL("INSERT OR REPLACE INTO upload VALUES (?, ?, ?, ?)", new Object[] { path, length, name, url });
	}

	public boolean hasDownloadRecord(String url) {
		return get("url", "download", "url", url) != null;
	}

	public int getDownloadStatus(String url) {
		String status = get("status", "download", "url", url);
		// 0 means there is no record; ResponseHandler saves 1 once the file is written.
		return status == null ? 0 : Integer.parseInt(status);
	}

	public String getDownloadPath(String url) {
		return get("path", "download", "url", url);
	}

	public void saveDownload(String url, String path, int status) {
		open().execSQL("INSERT OR REPLACE INTO download VALUES (?, ?, ?)", new Object[] { url, path, status });
	}
}
