/*
 * Keeps log entries in an SQLite table, each row holding a long value in column million plus
 * subject and content text. The helper creates the table on first open and silently drops and
 * recreates it on a version change. Callers open the database with open() or openForRead() before
 * any call and close() it after. Reading walks the table from its last row backward, both when
 * listing entries and when isAddLog checks whether the newest row already carries a given value.
 */
package com.dorvedor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvedor.fun.DateItem;

import java.util.List;

public class LogDB {
	
	public static Object lock = new Object();
	
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	private final Context context;
	private static final String DATABASE_NAME = "logdb";
	private static final String DATABASE_TABLE = DATABASE_NAME;
	private static final int DATABASE_VERSION = 1;
	
	public static final String KEY_ROWID = "_id";
	public static final String KEY_MILLION = "million";
	public static final String KEY_SUB = "sub";
	public static final String KEY_CON = "content";
	
	/**
	 * Column order used by getAll and isAddLog, which read index 1 as the million value.
	 */
	private static final String[] tableName = new String[] { 
		KEY_ROWID,KEY_MILLION,KEY_SUB,KEY_CON };

	/**
	 * million is declared long, so it takes a 64-bit value read back with getLong.
	 */
	private static final String DATABASE_CREATE = 
		"create table " + DATABASE_NAME +  
	    " (_id integer primary key autoincrement, " + 
	     KEY_MILLION + " long not null, " + 
	     KEY_SUB + " text not null, " + 
	     KEY_CON + " text not null);";

	private static final String Drop = "DROP TABLE IF EXISTS "+DATABASE_NAME;
	
	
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
            // A version change discards all stored log entries.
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

    public LogDB(Context ctx) 
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }
        
    public LogDB open() throws SQLException 
    {
        // Must run before any insert, update or delete, since those use the db field set here.
        db = DBHelper.getWritableDatabase();
        return this;
    }

    public LogDB openForRead()
    {
        db = DBHelper.getReadableDatabase();
        return this;
    }
    
    public void close() 
    {
        DBHelper.close();
    }
    
    
    public long insertTitle(DateItem di)
    {
        ContentValues initialValues = new ContentValues();

        initialValues.put(KEY_MILLION, di.million);
        initialValues.put(KEY_SUB, di.subject);
        initialValues.put(KEY_CON, di.content);
        
        // Returns the new row id, or -1 if the insert failed.
        return db.insert(DATABASE_TABLE, null, initialValues);
    }

    public boolean deleteTitle(long rowId)
    {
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
     * Cursor is positioned on the matching row, or is empty when the id is absent; the caller
     * closes it.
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
        

        args.put(KEY_MILLION, di.million);
        args.put(KEY_SUB, di.subject);
        args.put(KEY_CON, di.content);

        // Replaces million, subject and content of the row; false when the id matches no row.
        return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    
	/**
	 * Fills the list in the reverse of the order getAllTitles returns: rows returned as A, B, C
	 * end up as C, B, A.
	 */
	public void getAll(List <DateItem> diList) 
	{	
		diList.clear();
		
		Cursor c = this.getAllTitles();
		
		// newest entries first
		if (c.moveToLast()) {
		
			do{
				 // The id is read with getInt, so row ids beyond the int range would not be read
				 // back intact.
				 DateItem di = new DateItem(
						 c.getInt(0),c.getLong(1),c.getString(2),
						 c.getString(3),false);
				
				 diList.add(di);
			}while(c.moveToPrevious());
		}
		
		c.close();
	}
	
	/**
	 * Looks only at the last row of the cursor: an empty table gives false, and a match in any
	 * earlier row is ignored. Example: last row holds 5 and today is 5, so the result is true.
	 */
	public boolean isAddLog( long today ) 
	{
		boolean result = false;
			
		Cursor c = this.getAllTitles();
		
		if (c.moveToLast()){		
	  
			if( c.getLong(1) == today)
				
				result = true;
			
		}
		
		c.close();
		
		return result;
	}
   
}
