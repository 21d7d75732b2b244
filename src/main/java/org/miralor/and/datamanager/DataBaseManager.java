/*
 * Persists app data in SQLite through three tables. The first holds numbered slots with one
 * Java-serialized object each, the second holds sets keyed by id with a serialized info object,
 * and the third holds scanwords keyed by id. A scanword's server data is a serialized blob, while
 * the player's state lives in separate columns. Every public method is synchronized on the
 * manager, so calls from different threads run one at a time. Reading a scanword rebuilds it from
 * the blob, overlays the state columns and recomputes its solved questions and keyword.
 */
package org.miralor.and.datamanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite database "smappsscanword": numbered general-data slots holding one serialized
 * object each, the downloaded sets and their scanwords with each scanword's state.
 */
public class DataBaseManager extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "smappsscanword";
	/**
	 * Raising this number runs onUpgrade, which drops every table and recreates them empty, losing
	 * all slots, sets and saved progress.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_GENERAL = "general_data";
	private static final String TABLE_SETS = "sets";
	private static final String TABLE_SCANWORDS = "scanwords";

	public DataBaseManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_GENERAL + " (slot INTEGER PRIMARY KEY, data BLOB)");
		db.execSQL("CREATE TABLE " + TABLE_SETS + " (id INTEGER PRIMARY KEY, info BLOB)");
		// The state columns sit beside the data blob so progress can be saved with a plain update,
		// without reserializing the scanword.
		db.execSQL("CREATE TABLE " + TABLE_SCANWORDS + " (id INTEGER PRIMARY KEY, set_id INTEGER, data BLOB,"
				+ " answers TEXT, hints TEXT, finished INTEGER DEFAULT 0, opened INTEGER DEFAULT 0,"
				+ " changed INTEGER DEFAULT 0, free INTEGER DEFAULT 0, offered INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GENERAL);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCANWORDS);
		onCreate(db);
	}

	private static byte[] serialize(Object data) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// close flushes the object stream into the byte buffer; reading the bytes before that
		// could return an incomplete stream.
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(data);
		out.close();
		return bytes.toByteArray();
	}

	private static Object deserialize(byte[] data) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	/**
	 * Stores the (Serializable) object in the slot; null empties the slot.
	 */
	public synchronized void storeGeneralData(Object data, int slot) {
		SQLiteDatabase db = getWritableDatabase();
		if (data == null) {
			db.delete(TABLE_GENERAL, "slot = ?", new String[] { String.valueOf(slot) });
			return;
		}
		try {
			ContentValues values = new ContentValues();
			values.put("slot", slot);
			// serialize throws for an object that is not Serializable; the catch logs it and the
			// slot keeps its previous row.
			values.put("data", serialize(data));
			// slot is the primary key, so REPLACE overwrites an existing slot instead of failing.
			db.insertWithOnConflict(TABLE_GENERAL, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			Log.e("DataBaseManager", "storeGeneralData " + slot, e);
		}
	}

	/**
	 * The object stored in the slot, or null when the slot is empty or unreadable.
	 */
	public synchronized Object retrieveGeneralData(int slot) {
		Cursor cursor = getReadableDatabase().query(TABLE_GENERAL, new String[] { "data" }, "slot = ?",
				new String[] { String.valueOf(slot) }, null, null, null);
		try {
			if (!cursor.moveToFirst())
				return null;
			// A blob that no longer deserializes, for example after a stored class changes its
			// serialVersionUID, is logged and read as an empty slot.
			return deserialize(cursor.getBlob(0));
		} catch (Exception e) {
			Log.e("DataBaseManager", "retrieveGeneralData " + slot, e);
			return null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Stores a downloaded set and its scanwords; a scanword stored before keeps its state.
	 */
	public synchronized void storeSet(SkanwordsSetInfo info, List<Miralor> scanwords) {
		SQLiteDatabase db = getWritableDatabase();
		// One transaction per set: if anything in the try throws, endTransaction runs without
		// setTransactionSuccessful, and the set row and all its scanword rows roll back together.
		db.beginTransaction();
		try {
			ContentValues setValues = new ContentValues();
			setValues.put("id", info.getId());
			setValues.put("info", serialize(info));
			db.insertWithOnConflict(TABLE_SETS, null, setValues, SQLiteDatabase.CONFLICT_REPLACE);
			for (Miralor miralor : scanwords) {
				ContentValues values = new ContentValues();
				values.put("set_id", info.getId());
				values.put("data", serialize(miralor));
				values.put("free", miralor.isFree() ? 1 : 0);
				values.put("offered", miralor.isOffered() ? 1 : 0);
				// The update touches only set_id, data, free and offered, so the answers, hints,
				// finished, opened and changed columns of a scanword already stored stay as they
				// were.
				int updated = db.update(TABLE_SCANWORDS, values, "id = ?", new String[] { String.valueOf(miralor.getId()) });
				// With no row yet, the insert adds the id and the object's own answers, hints and
				// finished flag; opened and changed take their column default 0.
				if (updated == 0) {
					values.put("id", miralor.getId());
					values.put("answers", miralor.getAnswers());
					values.put("hints", miralor.getHints());
					values.put("finished", miralor.isFinished() ? 1 : 0);
					db.insert(TABLE_SCANWORDS, null, values);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("DataBaseManager", "storeSet " + info.getId(), e);
		} finally {
			db.endTransaction();
		}
	}

	public synchronized List<SkanwordsSetInfo> getStoredSetInfos() {
		List<SkanwordsSetInfo> list = new ArrayList<SkanwordsSetInfo>();
		// Ordered by set id. A row whose blob fails to deserialize is logged and left out, so the
		// list may hold fewer entries than the table.
		Cursor cursor = getReadableDatabase().query(TABLE_SETS, new String[] { "info" }, null, null, null, null, "id");
		try {
			while (cursor.moveToNext()) {
				try {
					list.add((SkanwordsSetInfo) deserialize(cursor.getBlob(0)));
				} catch (Exception e) {
					Log.e("DataBaseManager", "getStoredSetInfos", e);
				}
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	private List<Miralor> queryScanwords(String selection, String[] args) {
		List<Miralor> list = new ArrayList<Miralor>();
		Cursor cursor = getReadableDatabase().query(TABLE_SCANWORDS,
				new String[] { "data", "answers", "hints", "set_id", "opened", "changed", "free" },
				selection, args, null, null, "set_id DESC, id");
		try {
			while (cursor.moveToNext()) {
				try {
					Miralor miralor = (Miralor) deserialize(cursor.getBlob(0));
					// The state columns overwrite whatever the blob held, so saved progress wins
					// over the downloaded copy.
					miralor.setAnswers(cursor.getString(1));
					miralor.setHints(cursor.getString(2));
					miralor.setOpened(cursor.getInt(4) != 0);
					miralor.setChanged(cursor.getInt(5) != 0);
					miralor.setFree(cursor.getInt(6) != 0);
					miralor.setSetId(cursor.getInt(3));
					miralor.setImageDir(SkanwordsDataManager.getSetMediaDir(cursor.getInt(3)).getAbsolutePath());
					// Must follow setAnswers and setHints: the solved count and finished flag are
					// recomputed from the answers just loaded, not taken from the finished column.
					miralor.calculateFinishedQuestions();
					miralor.checkKeyword();
					list.add(miralor);
				} catch (Exception e) {
					Log.e("DataBaseManager", "queryScanwords", e);
				}
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * The scanword with its saved state and local picture folder, or null when not stored.
	 */
	public synchronized Miralor getFullskanwordData(int miralorId) {
		List<Miralor> list = queryScanwords("id = ?", new String[] { String.valueOf(miralorId) });
		return list.isEmpty() ? null : list.get(0);
	}

	public synchronized List<Miralor> getScanwordsOfSet(int setId) {
		return queryScanwords("set_id = ?", new String[] { String.valueOf(setId) });
	}

	/**
	 * Started (some letter entered, not finished) or finished scanwords of every stored set.
	 */
	public synchronized List<Miralor> getScanwordsByState(boolean finished) {
		if (finished)
			return queryScanwords("finished = ?", new String[] { "1" });
		// Started means not finished with at least one non-space letter. An answers string of only
		// spaces trims to '' and is left out, as is a null one.
		return queryScanwords("finished = ? AND answers IS NOT NULL AND TRIM(answers) <> ''", new String[] { "0" });
	}

	/**
	 * {count, started, solved} of a stored set's scanwords.
	 */
	public synchronized int[] getSetProgress(int setId) {
		// An aggregate without GROUP BY returns one row even when the set has no scanwords, so
		// moveToFirst finds it and the count is 0. The middle sum uses the same started rule as
		// getScanwordsByState.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*),"
				+ " SUM(CASE WHEN finished = 0 AND answers IS NOT NULL AND TRIM(answers) <> '' THEN 1 ELSE 0 END),"
				+ " SUM(finished) FROM " + TABLE_SCANWORDS + " WHERE set_id = ?", new String[] { String.valueOf(setId) });
		try {
			cursor.moveToFirst();
			return new int[] { cursor.getInt(0), cursor.getInt(1), cursor.getInt(2) };
		} finally {
			cursor.close();
		}
	}

	/**
	 * {free, offered} of a stored scanword, null when it is not stored.
	 */
	public synchronized boolean[] getScanwordAccess(int miralorId) {
		Cursor cursor = getReadableDatabase().query(TABLE_SCANWORDS, new String[] { "free", "offered" }, "id = ?",
				new String[] { String.valueOf(miralorId) }, null, null, null);
		try {
			if (!cursor.moveToFirst())
				return null;
			return new boolean[] { cursor.getInt(0) != 0, cursor.getInt(1) != 0 };
		} finally {
			cursor.close();
		}
	}

	public synchronized void setScanwordFree(int miralorId, boolean free) {
		ContentValues values = new ContentValues();
		values.put("free", free ? 1 : 0);
		// A scanword with no row stays absent: the update affects zero rows and nothing is
		// inserted.
		getWritableDatabase().update(TABLE_SCANWORDS, values, "id = ?", new String[] { String.valueOf(miralorId) });
	}

	/**
	 * Saves the scanword's state columns (answers, hints, flags).
	 */
	public synchronized void saveScanwordState(Miralor miralor) {
		ContentValues values = new ContentValues();
		// getAnswers and getHints pad to the grid's cell count first, so the saved strings are at
		// least width * height long.
		values.put("answers", miralor.getAnswers());
		values.put("hints", miralor.getHints());
		values.put("finished", miralor.isFinished() ? 1 : 0);
		values.put("opened", miralor.isOpened() ? 1 : 0);
		values.put("changed", miralor.isChanged() ? 1 : 0);
		// Only an existing row is updated; a scanword never passed to storeSet gets no saved
		// state.
		getWritableDatabase().update(TABLE_SCANWORDS, values, "id = ?", new String[] { String.valueOf(miralor.getId()) });
	}
}
