/*
 * Stores alarms in one SQLite table, one row per alarm with hour, minute, a per-day repeat byte
 * array, sound and vibration flags and an active flag. The nested helper creates the table on
 * first open and drops and recreates it on a version change. Callers must call open() or
 * openForRead() before any read or write, because every data method uses the db field set there,
 * and close() when done. getAll, checkTimeUP and isAlarmToday each scan the whole table through
 * getAllTitles and read columns by position.
 */
package com.dorvedor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dorvedor.fun.DateItem;
import com.dorvedor.fun.Set;

import java.util.List;

public class AlarmDB {
	
	public static Object lock = new Object();
	
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	private final Context context;
	private static final String TAG = "DBAdapter";
	private static final String DATABASE_NAME = "alarmdb";
	private static final String DATABASE_TABLE = DATABASE_NAME;
	private static final int DATABASE_VERSION = 1;
	
	public static final String KEY_ROWID = "_id";
	public static final String KEY_HOUR = "hou";
	public static final String KEY_MIN = "min";
	public static final String KEY_REPEAT = "repeat";
	public static final String KEY_RING = "ring";
	public static final String KEY_VIB = "vib";
	public static final String KEY_ACTIVE = "active";
	
	/**
	 * Column order for every query; getAll, checkTimeUP and isAlarmToday read by index 0 to 6, so
	 * reordering this array changes what those indexes mean.
	 */
	private static final String[] tableName = new String[] { 
		KEY_ROWID,KEY_HOUR,KEY_MIN,KEY_REPEAT,KEY_RING,KEY_VIB,KEY_ACTIVE };

	/**
	 * The repeat column holds a byte array indexed by the day number passed to checkTimeUP and
	 * isAlarmToday, where a byte of 1 marks that day.
	 */
	private static final String DATABASE_CREATE = 
		"create table " + DATABASE_NAME +  
	    " (_id integer primary key autoincrement, " + 
		 KEY_HOUR + " integer not null, " + 
		 KEY_MIN + " integer not null, " + 
		 KEY_REPEAT + " blob not null, " + 
		 KEY_RING + " integer not null, " + 
		 KEY_VIB + " integer not null, " + 
		 KEY_ACTIVE + " integer not null);";

	private static final String Drop = "DROP TABLE IF EXISTS "+DATABASE_NAME;
	
	
    /**
     * The synchronized overrides serialize opening and closing on the same helper instance; each
     * AlarmDB builds its own helper.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            Log.w(TAG, "Upgrading database from version " + oldVersion 
                    + " to "
                    + newVersion + ", which will destroy all old data");
            // Dropping before recreating means a version change discards every stored alarm rather
            // than migrating it.
            db.execSQL(Drop);
            onCreate(db);
        }
        
        
        @Override
        public synchronized SQLiteDatabase getWritableDatabase() {
        	return super.getWritableDatabase();
        }
        
        @Override
        public synchronized SQLiteDatabase getReadableDatabase() {
        	return super.getReadableDatabase();
        }
        
        @Override
        public synchronized void close() {
        	super.close();
        }
    }    

    public AlarmDB(Context ctx) 
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }
        
    /**
     * Sets the db field that insert, update, delete and query calls use; returns this so calls can
     * be chained.
     */
    public AlarmDB open() throws SQLException 
    {
        db = DBHelper.getWritableDatabase();
        return this;
    }

    public AlarmDB openForRead()
    {
        db = DBHelper.getReadableDatabase();
        return this;
    }
    
    public void close() 
    {
        // Closes the helper's database; the db field still points at it, so data methods need
        // open() or openForRead() again first.
        DBHelper.close();
    }
    
    
    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 if the insert failed.
     */
    public long insertTitle(DateItem di)
    {
        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_HOUR, di.hour);
        initialValues.put(KEY_MIN, di.min);
        initialValues.put(KEY_REPEAT, di.repeat);
        initialValues.put(KEY_RING, di.ring);
        initialValues.put(KEY_VIB, di.vib);
        initialValues.put(KEY_ACTIVE, di.active);
        
        return db.insert(DATABASE_TABLE, null, initialValues);
    }

    public boolean deleteTitle(long rowId)
    {
        // True only when a row with that id existed and was removed.
        return db.delete(DATABASE_TABLE, KEY_ROWID + 
                "=" + rowId, null) > 0;
    }
    
    public void deleteAllTitle()
    {
        db.delete(DATABASE_TABLE, null, null);
    }

    public Cursor getAllTitles()
    {
        return db.query(DATABASE_TABLE, tableName, null, null, null, null, null);
    }

    /**
     * Distinct query on one id, moved to its first row; with no matching id the cursor is empty,
     * so callers must check before reading it and must close it.
     */
    public Cursor getTitle(long rowId) throws SQLException 
    {
        Cursor mCursor =
                db.query(true, DATABASE_TABLE,tableName,KEY_ROWID + "=" + rowId, null,null, null, null, null);
        if (mCursor != null) 
        {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public boolean updateTitle(long rowId, DateItem di)
    {
        ContentValues args = new ContentValues();


        args.put(KEY_HOUR, di.hour);
        args.put(KEY_MIN, di.min);
        args.put(KEY_REPEAT, di.repeat);
        args.put(KEY_RING, di.ring);
        args.put(KEY_VIB, di.vib);
        args.put(KEY_ACTIVE, di.active);
        
        // Overwrites all six data columns of the row; returns false when no row has that id.
        return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    public void getAll(List <DateItem> diList) 
    {
    	// Clearing first makes the list a fresh copy of the table rather than an append.
    	diList.clear();
		
		Cursor c = this.getAllTitles();
		
		if (c.moveToFirst()) {
		
			do{/*KEY_ROWID, KEY_HOUR, KEY_MIN, KEY_REPEAT, KEY_RING, KEY_VIB, KEY_ACTIVE*/
				 DateItem di = new DateItem(
				 c.getInt(0),c.getInt(1),c.getInt(2),c.getBlob(3),
				 c.getInt(4),c.getInt(5),c.getInt(6),false);
				
				diList.add(di);
			}while(c.moveToNext());
		}
		
		c.close();
	}

/**
 * Returns true for the first active alarm repeating on day d at exactly h:m, and copies its sound
 * and vibration flags into set; with no match, set is left unchanged. Example: a row 7, 30,
 * repeat[2]=1, ring 1, vib 0, active 1 checked with d=2, h=7, m=30 gives setAlarmSoundTip(true),
 * setAlarmVibTip(false) and true.
 */
public boolean checkTimeUP(Set set,int d, int h, int m) 
    {
    	boolean result = false;

    	Cursor c = this.getAllTitles();
		
		if (c.moveToFirst()) {
    	
			do{/*tableName=[_id,hou,min,repeat,ring,vib,active]; */

				int hou = c.getInt(1);
				int min = c.getInt(2);
				
				byte[] repeat = c.getBlob(3);
				
				int enable = c.getInt(6);
				
				// d must be lower than the stored repeat array length.
				int isToday = repeat[d];
				
				if( enable == 1 && isToday == 1  && hou == h && min == m ){
					
					int r = c.getInt(4);// 0代表无声，1有声
					int v = c.getInt(5);// 0代表无震动，1震动
					
					set.setAlarmSoundTip(r == 1);
					
					set.setAlarmVibTip(v == 1);
					
					result = true;
					
					// Later rows are not examined, so when two alarms match, the first in cursor
					// order sets the flags.
					break;
					
				}
				
			}while(c.moveToNext());
		}
		
		c.close();
    	
		return result;
    }
    
   /**
    * Like checkTimeUP but ignores the time and changes nothing: true if any active alarm repeats
    * on day d.
    */
   public boolean isAlarmToday(int d){

   	boolean result = false;

   	Cursor c = this.getAllTitles();
		
		if (c.moveToFirst()) {
   	
			do{/*tableName=[_id,hou,min,repeat,ring,vib,active]; */

				byte[] repeat = c.getBlob(3);
				
				int enable = c.getInt(6);
				
				int isToday = repeat[d];
				
				if( enable == 1 && isToday == 1 ){
					
					result = true;
					
					break;
					
				}
				
			}while(c.moveToNext());
		}
		
		c.close();
   	
		return result;
   }   
}
