package com.evvabex.carrom3d;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Key/value store kept in one SQLite table. The schema does not make keys unique, so one key can
 * have several rows; addValue updates instead of inserting when the key exists.
 */
public class CarromDbAdapter {
	
    public static final String KEY_TITLE = "key";
    public static final String KEY_BODY = "value";
    
    private static final String DATABASE_NAME = "carromthreed";
    private static final String DATABASE_TABLE = "keyvalues";
    private static final int DATABASE_VERSION = 2;
    
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * "if not exists" lets this same statement run from onCreate, onUpgrade and open() without
     * failing on a table that is already there.
     */
    private static final String DATABASE_CREATE =
        "create table  if not exists " + DATABASE_TABLE + " (_id integer primary key autoincrement, "
        + KEY_TITLE + " text not null, " + KEY_BODY + " text not null);";
    
    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            
        	// Reruns the create statement without dropping anything, so existing rows survive a
        	// version bump, but column changes are never applied to an existing table.
        	onCreate(db);
        }
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public CarromDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the key/value database, creating it and its table if needed.
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public CarromDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        // onCreate only runs for a new database file, so creating here again makes sure the table
        // exists even when the file is already at the current version.
        mDb.execSQL(DATABASE_CREATE);
        return this;
    }

    public void close() {
        mDbHelper.close();
    }


    /**
     * Insert a new row with the given key and value.
     * 
     * @param title the key
     * @param body the value
     * @return rowId or -1 if failed
     */
    public long createKeyValue(String title, String body) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TITLE, title);
        initialValues.put(KEY_BODY, body);

        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Delete the rows with the given key
     * 
     * @param titleId key of the rows to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteKey(String titleId) {

        // Removes every row with this key, not just one.
        return mDb.delete(DATABASE_TABLE, KEY_TITLE + "=?", new String[] {titleId}) > 0;
    }

    /**
     * Return a Cursor over all key/value pairs in the database
     * 
     * @return Cursor over all key/value pairs
     */
    public Cursor fetchAllKeys() {

        return mDb.query(DATABASE_TABLE, new String[] {KEY_TITLE,
                KEY_BODY}, null, null, null, null, null);
    }

    /**
     * Return a Cursor positioned at the row that matches the given key
     * 
     * @param titleId key of the row to retrieve
     * @return Cursor positioned to matching row, if found
     */
    public Cursor fetchKeyCursor(String titleId) throws SQLException {

        // When nothing matches, moveToFirst fails and isAfterLast() is true; callers use that to
        // tell a missing key apart.
        Cursor mCursor =

            mDb.query(true, DATABASE_TABLE, new String[] {
            		KEY_TITLE, KEY_BODY}, KEY_TITLE + "=?",
                    new String[] {titleId}, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    /**
     * Update the value of the rows with the given key
     * 
     * @param title key of the rows to update
     * @param body value to set
     * @return true if a row was successfully updated, false otherwise
     */
    public boolean updateKey(String title, String body) {
        ContentValues args = new ContentValues();
        args.put(KEY_TITLE, title);
        args.put(KEY_BODY, body);

        // Rewrites every row with this key. Returns false when no row has the key, and inserts
        // nothing in that case.
        return mDb.update(DATABASE_TABLE, args, KEY_TITLE + "=?", new String[] {title}) > 0;
    }
    
	/**
	 * Update-or-insert that tries at most three times. Any exception counts as one failure and is
	 * followed by a one-second sleep. After the third failure the value is dropped without notice.
	 */
	public void addValue(String key, String value) {
		// try up to 3 times, sleeping a second after each failure
		for(int i = 0;i<3;) {
			try {
				Cursor cx = fetchKeyCursor(key);
				boolean rowsAreAvailable = (cx != null && !cx.isAfterLast());
				if (cx != null) {
					cx.close();
				}
				if (!rowsAreAvailable) {
					createKeyValue(key, value);
				} else{
					updateKey(key, value);
				}
				break;
			} catch (Exception e) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ignore) {

				}
				i++;
			}
		}
	}
    
	public String getValue(String key) {
		Cursor cx = fetchKeyCursor(key);
		if (cx == null) return null;
		String str = null;
		if (!cx.isAfterLast()) {
			// Index 1 is KEY_BODY because of the projection order in fetchKeyCursor.
			str = cx.getString(1); // 0th is the key column
		}
		cx.close();
		return str;
	}
	
	/**
	 * A missing key, an empty value or the literal "null" gives 0. Any other non-numeric text
	 * throws NumberFormatException.
	 */
	public int getIntValue(String key) {
		String val = getValue(key);
		if (val == null || "".equals(val) || "null".equals(val)) {
			return 0;
		}
		return Integer.parseInt(val);
	}
	
	/** Like getIntValue, a missing key, an empty value or "null" gives 0. */
	public long getLongValue(String key) {
		String val = getValue(key);
		if (val == null || "".equals(val) || "null".equals(val)) {
			return 0;
		}
		return Long.parseLong(val);
	}
	
}
