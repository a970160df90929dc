/*
 * Stores match results in a SQLite table of start and end times, two team names and two scores,
 * one row per match. The nested helper creates the table and its index. open() must be called
 * before any query or write, since every method uses the database it obtains, and close() releases
 * it. Inserts and updates format dates as text through the shared formatter, and the fetch methods
 * return cursors that the caller must close.
 */
package com.evvabex.carrom3d;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ScoreBoardDbAdapter {
    
    public static final String KEY_ROWID = "_id";
    /**
     * Dates are written as text in this pattern, so stored values sort as strings in time order.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    
    private static final String DATABASE_NAME = "carromthreed";
    private static final String DATABASE_TABLE = "scoreboard";
    private static final int DATABASE_VERSION = 2;
    
    private static final String DATABASE_CREATE =
			"create table if not exists "+DATABASE_TABLE+" (_id integer primary key autoincrement, start_date date not null, end_date date not null, " +
			"teama varchar(32) not null, teamb varchar(32) not null, scorea int not null, scoreb int not null);";

    private static final String DATABASE_INDEX1 =
			"create index if not exists score_idx on "+DATABASE_TABLE+"(_id);";

    
    private final Context mCtx;
    
    private static class DatabaseHelper extends SQLiteOpenHelper {
        
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_CREATE);
            db.execSQL(DATABASE_INDEX1);
        }
        
        /**
         * Runs the same create statements again; because they use "if not exists", an existing
         * table is kept unchanged when the version rises.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }
    }    

    public ScoreBoardDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }    

    public ScoreBoardDbAdapter open() throws SQLException 
    {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        // Repeats the create statement on every open so the table exists even in a database file
        // whose onCreate already ran; "if not exists" makes this a no-op otherwise.
        mDb.execSQL(DATABASE_CREATE);
        return this;
    }

    public void close() 
    {
        mDbHelper.close();
    }
    
    public long createEntry(Date sdate, Date edate, String teama, String teamb, int scorea, int scoreb) 
    {
    	int n_try=0;
    	// The loop body runs once. A successful insert returns the new row id, while an exception
    	// is swallowed, followed by a one-second sleep, and the method returns 0.
    	while(n_try<1)
    	{
    		try
    		{
    	        ContentValues initialValues = new ContentValues();
    	        initialValues.put("start_date", dateFormat.format(sdate));
    	        initialValues.put("end_date", dateFormat.format(edate));
    	        initialValues.put("teama", teama);
    	        initialValues.put("teamb", teamb);
    	        initialValues.put("scorea", scorea);
    	        initialValues.put("scoreb", scoreb);
    	        return mDb.insert(DATABASE_TABLE, null, initialValues);
    		}catch(Exception ex){}
    		try
    		{
    			Thread.sleep(1000);
    		}catch(InterruptedException e){}
    		n_try++;
    	}
    	return 0;
    }

    public boolean deleteAllScores() {
    	int cnt = mDb.delete(DATABASE_TABLE, null, null);
    	// True when at least one row was removed, so an empty table gives false.
    	return (cnt > 0);
    }
    
    public boolean deleteKey(int rowId) {
    	int cnt = mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null);
    	return (cnt > 0);
    }

    public Cursor fetchAllKeys() {
        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, "end_date", "teama", "teamb", "scorea", "scoreb"}, null, null, null, null, null);
    }

    public Cursor fetchAllScoresOrdered() {
        // Newest first by row id, capped at 100 rows.
        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, "end_date", "teama", "teamb", "scorea", "scoreb"}, null, null, null, null, " "+KEY_ROWID+" DESC", " 100");
    }

    public Cursor fetchKeyCursor(int id) throws SQLException {
        // Unlike the list queries this reads start_date, not end_date. The cursor is moved to its
        // first row, so a caller should check its count before reading, since an unknown id leaves
        // it empty.
        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, "start_date", "teama", "teamb", "scorea", "scoreb"}, KEY_ROWID + "=" + id, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public boolean updateKey(int rowId, Date edate, String teama, String teamb, int scorea, int scoreb) 
    {
        ContentValues args = new ContentValues();
        args.put("end_date", dateFormat.format(edate));
        args.put("teama", teama);
        args.put("teamb", teamb);
        args.put("scorea", scorea);
        args.put("scoreb", scoreb);
        // True only if a row with rowId existed; start_date keeps the value it was first written
        // with.
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    int getMaxId()
    {
    	Cursor cur = mDb.rawQuery("SELECT MAX("+KEY_ROWID+") AS max_id FROM "+DATABASE_TABLE, null);
    	int maxid=0;
    	// MAX yields a single row, so the do-while reads one value.
    	if (cur.moveToFirst()) {
            do { maxid = cur.getInt(0);} while (cur.moveToNext());
    	}
    	cur.close();
    	return maxid;
    }
}
