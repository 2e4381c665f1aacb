/*
 * Wraps the app's SQLite database. It holds a titles table with one row per study and a vehicles
 * table with one row per recorded vehicle, linked through the vehicle's text studyid column.
 * open() must run before any other call because it is what assigns db, and close() shuts the
 * helper down. The single-field getters each read one study row by _id. The cursor queries leave
 * their cursor on the first row for the caller to close. The totalVehicles family counts a study's
 * vehicle rows, narrowed by approach, movement, type and a time window.
 */
package com.torberio.datalogger;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

	public class Z_DBAdapter {
	    public static final String KEY_NAME = "studyname";
	    public static final String KEY_CITY = "locationCity";	
	    public static final String KEY_ADDRESS = "locationAddress";	
	    public static final String KEY_ANALYST = "analyst";
	    public static final String KEY_DATEPERFORMED = "performed";
	    public static final String KEY_DATEFINISHED = "enddate";
	    public static final String KEY_WEATHER = "weather";
	    
	    public static final String KEY_NB = "nameNB";	
	    public static final String KEY_SB = "nameSB";
	    public static final String KEY_EB = "nameEB";
	    public static final String KEY_WB = "nameWB";
	    
	    
	    
	    public static final String KEY_StudyId = "studyid";
	    public static final String KEY_Approach = "approach";
	    public static final String KEY_Movement = "movement";
	    public static final String KEY_VehType = "vehtype";
	    public static final String KEY_TimeStamp = "tstamp";
	    
	    
	    /**
	     * SimpleCursorAdapter needs a column with exactly this name when a list binds directly to
	     * a cursor.
	     */
	    public static final String KEY_ROWID = "_id";

	    private static final String TAG = "Z_DBAdapter";
	    private DatabaseHelper DBHelper;
	    private SQLiteDatabase db;

		/**
		 * Null until open() has been called.
		 */
		public SQLiteDatabase getSQLiteDatabase() {
			return db;
		}

	    private static final String DATABASE_NAME = "tmcount";
	    public static final String STUDIES_TABLE = "titles";
	    public static final String VEHICLES_TABLE = "vehicles";
	    /**
	     * Passed to SQLiteOpenHelper. onUpgrade does nothing, so raising this number runs no
	     * schema change on an existing database.
	     */
	    private static final int DATABASE_VERSION = 4;

	    /**
	     * Name, city, address and analyst are required; the date, weather and approach-name
	     * columns may be null.
	     */
	    private static final String DATABASE_CREATE_STUDIES =
	        "create table " + STUDIES_TABLE + " ("
			+ KEY_ROWID + " integer primary key autoincrement, "
	        + KEY_NAME + " text not null, "
	    	+ KEY_CITY + " text not null, "
	        + KEY_ADDRESS + " text not null, "
	        + KEY_ANALYST + " text not null, "
	     // dates are stored in ISO8601 format
	        + KEY_DATEPERFORMED + " date, "
	        + KEY_DATEFINISHED + " date, "
	        + KEY_WEATHER + " text, "
	        + KEY_NB + " text, "
	        + KEY_SB + " text, "
	        + KEY_EB + " text, "
	        + KEY_WB + " text"

	    	+ ");";

	    /**
	     * studyid is declared text, so study ids are stored as text and the queries below match
	     * them as text.
	     */
	    private static final String DATABASE_CREATE_VEHICLES =
	        "create table " + VEHICLES_TABLE + " ("
			+ KEY_ROWID + " integer primary key autoincrement, "
	        + KEY_StudyId + " text not null, "
	        + KEY_Approach + " text not null, "
	        + KEY_Movement + " text not null, " 
	        + KEY_VehType + " text not null, "
	        + KEY_TimeStamp + " date);"; 

	    private final Context context;   

	    /**
	     * onCreate builds both tables the first time the database file is opened.
	     */
	    private static class DatabaseHelper extends SQLiteOpenHelper 
	    {
	        DatabaseHelper(Context context) {
	            super(context, DATABASE_NAME, null, DATABASE_VERSION);
	        }

	        @Override
	        public void onCreate(SQLiteDatabase db) {
	            db.execSQL(DATABASE_CREATE_STUDIES);
	            db.execSQL(DATABASE_CREATE_VEHICLES);
	        }

	        @Override
	        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        }
	    }    

	    public Z_DBAdapter(Context ctx) 
	    {
	        this.context = ctx;
	        DBHelper = new DatabaseHelper(context);
	    }
	        
	    public String getName(long rowId) throws SQLException 
	    {
			// The numeric id is spliced straight into the WHERE clause. The getters below repeat
			// this pattern with a different single column, and each returns null when that column
			// holds null.
			Cursor mCursor =db.query(true, STUDIES_TABLE, new String[]{KEY_NAME},KEY_ROWID + "=" +rowId, null, null, null, null, null);		

			if (mCursor != null) {
			    mCursor.moveToFirst();
			}
			String res = mCursor.getString(0);
			mCursor.close();
			return res;
	    }

	    public String getCityInfo(long rowId) throws SQLException 
	    {
			Cursor mCursor =db.query(true, STUDIES_TABLE, new String[]{KEY_CITY},KEY_ROWID + "=" +rowId, null, null, null, null, null);		

			if (mCursor != null) {
			    mCursor.moveToFirst();
			}
			String res = mCursor.getString(0);
			mCursor.close();
			return res;
	    }

	    public String getAddress(long rowId) throws SQLException 
	    {
			Cursor mCursor =db.query(true, STUDIES_TABLE, new String[]{KEY_ADDRESS},KEY_ROWID + "=" +rowId, null, null, null, null, null);		

			if (mCursor != null) {
			    mCursor.moveToFirst();
			}
			String res = mCursor.getString(0);
			mCursor.close();
			return res;
	    }
	    
	    public String getAnalyst(long rowId) throws SQLException 
	    {
			Cursor mCursor =db.query(true, STUDIES_TABLE, new String[]{KEY_ANALYST},KEY_ROWID + "=" +rowId, null, null, null, null, null);		

			if (mCursor != null) {
			    mCursor.moveToFirst();
			}
			String res = mCursor.getString(0);
			mCursor.close();
			return res;
	    }
	    
	    public String getNameNB(long rowId) throws SQLException 
	    {
			Cursor mCursor =db.query(true, STUDIES_TABLE, new String[]{KEY_NB},KEY_ROWID + "=" +rowId, null, null, null, null, null);		

			if (mCursor != null) {
			    mCursor.moveToFirst();
			}
			String res = mCursor.getString(0);
			mCursor.close();
			return res;
	    }
	    
	    public String getNameSB(long rowId) throws SQLException 
	    {
			Cursor mCursor =db.query(true, STUDIES_TABLE, new String[]{KEY_SB},KEY_ROWID + "=" +rowId, null, null, null, null, null);		

			if (mCursor != null) {
			    mCursor.moveToFirst();
			}
			String res = mCursor.getString(0);
			mCursor.close();
			return res;
	    }
	    
	    public String getNameEB(long rowId) throws SQLException 
	    {
			Cursor mCursor =db.query(true, STUDIES_TABLE, new String[]{KEY_EB},KEY_ROWID + "=" +rowId, null, null, null, null, null);		

			if (mCursor != null) {
			    mCursor.moveToFirst();
			}
			String res = mCursor.getString(0);
			mCursor.close();
			return res;
	    }
	    
	    public String getNameWB(long rowId) throws SQLException 
	    {
			Cursor mCursor =db.query(true, STUDIES_TABLE, new String[]{KEY_WB},KEY_ROWID + "=" +rowId, null, null, null, null, null);		

			if (mCursor != null) {
			    mCursor.moveToFirst();
			}
			String res = mCursor.getString(0);
			mCursor.close();
			return res;
	    }
	    

	    /**
	     * The delete methods return true only when at least one row was removed; deleting an id
	     * that no longer exists returns false.
	     */
	    public boolean deleteVehicle(long rowId) 
	    {
	        return db.delete(VEHICLES_TABLE, KEY_ROWID + 
	        "=" + rowId, null) > 0;
	    }
	    
	    public boolean deleteAllVehicles() 
	    {
	        return db.delete(VEHICLES_TABLE, null, null) > 0;
	    }
	    
	    public boolean deleteVehiclesInStudy(long studyId) 
	    {
	        // The id is written as a bare number against the text studyid column. SQLite's
	        // comparison affinity turns 7 into '7', so the rows stored by getAllVehicles-style
	        // text ids still match.
	        return db.delete(VEHICLES_TABLE, KEY_StudyId + 
	        "=" + studyId, null) > 0;
	    }
	    
	    /**
	     * getWritableDatabase creates the file and both tables through DatabaseHelper.onCreate on
	     * first use. Returning this lets callers chain the call.
	     */
	    public Z_DBAdapter open() throws SQLException 
	    {
	        db = DBHelper.getWritableDatabase();
	        return this;
	    }

	    /**
	     * Closes the database the helper opened, so further queries need another open().
	     */
	    public void close() 
	    {
	        DBHelper.close();
	    }
	    
	    /**
	     * Removes only the titles row; the study's vehicle rows need a separate
	     * deleteVehiclesInStudy call.
	     */
	    public boolean deleteStudy(long rowId) 
	    {
	        return db.delete(STUDIES_TABLE, KEY_ROWID + 
	        "=" + rowId, null) > 0;
	    }
	    
	    public boolean deleteAllStudies() 
	    {
	        return db.delete(STUDIES_TABLE, null, null) > 0;
	    }

	    /**
	     * Includes _id for list binding. With ISO8601 strings, descending text order puts the
	     * newest study first, and SQLite sorts NULL performed values last under DESC.
	     */
	    public Cursor getAllStudies() 
	    {
	        return db.query(STUDIES_TABLE, new String[] {KEY_ROWID, KEY_NAME, KEY_CITY, KEY_ADDRESS, KEY_ANALYST, KEY_DATEPERFORMED, KEY_WEATHER},
	                null, null, null, null, KEY_DATEPERFORMED+" DESC");
	    }
	    
	    
	    public Cursor getAllVehicles() 
	    {
	        return db.query(VEHICLES_TABLE, new String[] {KEY_TimeStamp, KEY_Approach, KEY_Movement, KEY_VehType},
	                null, null, null, null, null);
	    }
	
	    public Cursor getAllVehicles(long studyId, String approach, String movement) 
	    {
	    	
			// The three filters are bound as ? arguments and rows come back in ascending timestamp
			// order.
			Cursor mCursor = db.query(false, VEHICLES_TABLE, new String[] {KEY_TimeStamp, KEY_Approach, KEY_Movement, KEY_VehType}, KEY_StudyId+"=? AND "+KEY_Approach+"=? AND "+KEY_Movement+"=?", new String[] {String.valueOf(studyId), String.valueOf(approach), String.valueOf(movement)}, null, null, KEY_TimeStamp + " ASC", null);
			if (mCursor != null) {
			    mCursor.moveToFirst();
			}
			return mCursor;
	    }
	    
	    public Cursor getAllVehicles(long studyId) 
	    {
			// The id is quoted so it compares as text against the text studyid column; studyId 7
			// gives studyid='7'.
			Cursor mCursor = db.query(false, VEHICLES_TABLE, new String[] {KEY_TimeStamp, KEY_Approach, KEY_Movement, KEY_VehType}, KEY_StudyId+"='"+String.valueOf(studyId)+"'", null, null, null, KEY_TimeStamp + " ASC", null);
			if (mCursor != null) {
			    mCursor.moveToFirst();
			}   
			return mCursor;
	    }
	    
	    
	    public int totalVehicles(long rowId, String approach, String movement) throws SQLException  {
			// count(*) always yields exactly one row, so moveToFirst and getInt(0) are safe, and
			// the result is 0 when nothing matches.
			Cursor cq = db.rawQuery("select count(*) from vehicles WHERE "+KEY_StudyId+"=? AND "+KEY_Approach+"=? AND "+KEY_Movement+"=?", new String[] {String.valueOf(rowId), String.valueOf(approach), String.valueOf(movement)});
	    	cq.moveToFirst();
	    	int count= cq.getInt(0);
	    	cq.close();
	        return count;
	    }
	    public int totalVehicles(long rowId, String approach, String movement, String fromD, String toD) throws SQLException  {
			// The window is half-open: a row stamped exactly at toD is left for the window that
			// starts there. datetime(?) normalises both bounds to SQLite's date-time text form
			// before comparing.
			Cursor cq = db.rawQuery("select count(*) from vehicles WHERE "+KEY_StudyId+"=? AND "+KEY_Approach+"=? AND "+KEY_Movement+"=? AND "+KEY_TimeStamp+" >= datetime(?) AND "+KEY_TimeStamp+" < datetime(?)", new String[] {String.valueOf(rowId), String.valueOf(approach), String.valueOf(movement), String.valueOf(fromD), String.valueOf(toD)});
	    	cq.moveToFirst();
	    	int count= cq.getInt(0);
	    	cq.close();
	        return count;
	    }
	    
	    public int totalVehicles(long rowId, String approach, String movement, String vtype, String fromD, String toD) throws SQLException  {
			Cursor cq = db.rawQuery("select count(*) from vehicles WHERE "+KEY_StudyId+"=? AND "+KEY_Approach+"=? AND "+KEY_Movement+"=? AND "+KEY_VehType+"=? AND "+KEY_TimeStamp+" >= datetime(?) AND "+KEY_TimeStamp+" < datetime(?)", new String[] {String.valueOf(rowId), String.valueOf(approach), String.valueOf(movement), String.valueOf(vtype), String.valueOf(fromD), String.valueOf(toD)});
	    	cq.moveToFirst();
	    	int count= cq.getInt(0);
	    	cq.close();
	        return count;
	    }
	    
	    
	    
	    
	    public int totalVehiclesDate(long rowId, String fromD, String toD) throws SQLException  {
			// Counts the whole study across every approach and movement within the window, leaving
			// out rows whose movement is 'P'.
			Cursor cq = db.rawQuery("select count(*) from vehicles WHERE "+KEY_StudyId+"=? AND "+KEY_TimeStamp+" >= datetime(?) AND "+KEY_TimeStamp+" < datetime(?) AND "+KEY_Movement+" != 'P'", new String[] {String.valueOf(rowId), String.valueOf(fromD), String.valueOf(toD)});
	    	cq.moveToFirst();
	    	int count= cq.getInt(0);
	    	cq.close();
	        return count;
	    }
	    
	    public String getStartTime(long rowId) {
		    // Returns the raw stored text of the performed column, or null when it is unset;
		    // getEndTime does the same for enddate.
		    Cursor gq = db.rawQuery("select "+KEY_DATEPERFORMED+" from titles WHERE "+KEY_ROWID+"="+rowId, null);
		    gq.moveToFirst();
		    String res = gq.getString(0);
		    gq.close();
		    return res;
	    }
	    public String getEndTime(long rowId) {
		    Cursor gq = db.rawQuery("select "+KEY_DATEFINISHED+" from titles WHERE "+KEY_ROWID+"="+rowId, null);
		    gq.moveToFirst();
		    String res = gq.getString(0);
		    gq.close();
		    return res;
	    }

	    public Cursor getStudy(long rowId) throws SQLException 
	    {
			// The cursor is left on its first row and must be closed by the caller.
			Cursor mCursor =db.query(true, STUDIES_TABLE, new String[] {KEY_ROWID, KEY_NAME, KEY_CITY, KEY_ADDRESS, KEY_ANALYST, KEY_DATEPERFORMED, KEY_WEATHER},
            KEY_ROWID + "=" + rowId, null,
            null, null, null, null);		
			if (mCursor != null) {
			    mCursor.moveToFirst();
			}
			return mCursor;
		}

	}
