/*
 * Keeps camera.db, which has a camera table and a video table that stores file paths per camera id
 * and type. open must run before any query or delete, because db is null until then.
 */
package object.p2pipcam.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseUtil {
	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public DatabaseUtil(Context context) {
		helper = new SQLiteOpenHelper(context, "camera.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("create table camera (_id integer primary key, name text, did text)");
				db.execSQL("create table video (_id integer primary key, did text, filepath text, type text)");
			}

			// The version stays 1 and this hook does nothing, so existing tables are never
			// changed.
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	public Cursor fetchAllCameras() {
		return db.query("camera", null, null, null, null, null, null);
	}

	public Cursor queryAllVideo(String did) {
		// Only rows typed exactly video come back; other types stored in the same table are
		// skipped.
		return db.query("video", null, "did=? and type=?", new String[] {did, "video"}, null, null, null);
	}

	public boolean deleteVideoOrPicture(String did, String filepath, String type) {
		return db.delete("video", "did=? and filepath=? and type=?", new String[] {did, filepath, type}) > 0;
	}
}
