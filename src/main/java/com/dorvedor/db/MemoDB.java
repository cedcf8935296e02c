/*
 * Stores memos in an SQLite table with year, month, day, subject, a long million value, an event
 * type and a day-of-week number. The helper creates the table on first open and drops and
 * recreates it on a version change. After open() or openForRead(), getAll lists every memo and
 * getMemoList keeps only memos that fall on a given date. The date arrives as an int array of
 * year, month, day and day of week, matched by event type: 0 needs the full date, 1 the day of
 * week, 2 the day of month. Rows with any other event type are never listed.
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

public class MemoDB {
	
	public static Object lock = new Object();
	
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	private final Context context;
	private static final String DATABASE_NAME = "memodb";
	private static final String DATABASE_TABLE = DATABASE_NAME;
	private static final int DATABASE_VERSION = 1;

	public static final String KEY_ROWID = "_id";
	public static final String KEY_YEAR = "year";
	public static final String KEY_MONTH = "month";
	public static final String KEY_DAY = "day";
	public static final String KEY_SUB = "sub";
	public static final String KEY_MILLION = "million";
	public static final String KEY_EVENT = "event";
	public static final String KEY_DOW = "dow";
	
	/**
	 * Column order fixes the cursor indexes that getAll and getMemoList read, 0 through 7.
	 */
	private static final String[] tableName = new String[] { 
		KEY_ROWID,KEY_YEAR,KEY_MONTH,KEY_DAY,KEY_SUB,KEY_MILLION,
		KEY_EVENT,KEY_DOW };

	/**
	 * event and dow are plain integers; getMemoList gives event 0, 1 and 2 their meaning.
	 */
	private static final String DATABASE_CREATE = 
		"create table " + DATABASE_NAME +  
	    " (_id integer primary key autoincrement, " + 
		 KEY_YEAR + " integer not null, " +
	     KEY_MONTH + " integer not null, " + 
	     KEY_DAY + " integer not null, " + 
	     KEY_SUB + " text not null, " +
	     KEY_MILLION + " long not null, " +  
	     KEY_EVENT + " integer not null, " +
	     KEY_DOW + " integer not null);";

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
            // Upgrading wipes every stored memo.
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

    public MemoDB(Context ctx) 
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }
        
    public MemoDB open() throws SQLException 
    {
        // Sets the db field used by all the data methods that follow.
        db = DBHelper.getWritableDatabase();
        return this;
    }

    public MemoDB openForRead() 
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
        
        initialValues.put(KEY_YEAR, di.year);
        initialValues.put(KEY_MONTH, di.month);
        initialValues.put(KEY_DAY, di.day);
        initialValues.put(KEY_SUB, di.subject);
        initialValues.put(KEY_MILLION, di.million);
        initialValues.put(KEY_EVENT, di.event);
        initialValues.put(KEY_DOW, di.dayOfWeek);
        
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
     * The cursor is moved to the matching row or is empty when the id is absent; the caller must
     * close it.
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
        

        args.put(KEY_YEAR, di.year);
        args.put(KEY_MONTH, di.month);
        args.put(KEY_DAY, di.day);
        args.put(KEY_SUB, di.subject);
        args.put(KEY_MILLION, di.million);
        args.put(KEY_EVENT, di.event);
        args.put(KEY_DOW, di.dayOfWeek);


        // All seven data columns are overwritten; false when no row has that id.
        return db.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    // id,year,month,day,sub,million,event,dayOfWeek
	public void getAll(List <DateItem> diList) 
    {
		// The list is replaced, not appended to.
		diList.clear();
		
		Cursor c = this.getAllTitles();
		
		if (c.moveToFirst()) {
		
			do{
				 // Constructor arguments follow the column order of tableName, with false as the
				 // last argument.
				 DateItem di = new DateItem(
						 c.getInt(0),c.getInt(1),c.getInt(2),c.getInt(3),
						 c.getString(4),c.getLong(5),c.getInt(6),c.getInt(7),false);
				
				 diList.add(di);
			}while(c.moveToNext());
		}
		
		c.close();
		
	}
	
	/**
	 * time must hold at least four entries: time[0] year, time[1] month, time[2] day, time[3] day
	 * of week, in the same numbering as the stored columns, since they are compared directly.
	 */
	public void getMemoList(List<DateItem> diList, int[] time) 
	{
		
		diList.clear();
		
		Cursor c = this.getAllTitles();
		
		if (c.moveToFirst()) {
		
			do{
				/*KEY_ROWID,KEY_YEAR,KEY_MONTH,KEY_DAY,
				 * KEY_SUB,KEY_MILLION, KEY_EVENT,
				 KEY_DOW */

				int y = c.getInt(1);
				int m = c.getInt(2);
				int d = c.getInt(3);
				
				int e = c.getInt(6);
				int w = c.getInt(7);
				
				// Example with time = {y, 5, 12, 3}: a one-off memo needs year y, month 5 and day
				// 12; a weekly memo matches any row with dow 3; a monthly memo matches day 12 in
				// any month and year.
				switch(e){
					case 0://一次性事件
						if( d == time[2] && m == time[1] && y == time[0] )
							
							diList.add(new DateItem(
									c.getInt(0),c.getInt(1),c.getInt(2),c.getInt(3),
									c.getString(4),c.getLong(5),c.getInt(6),c.getInt(7),false));
						
						break;
					case 1://每周事件
						if( w == time[3] )
							
							diList.add(new DateItem(
									c.getInt(0),c.getInt(1),c.getInt(2),c.getInt(3),
									c.getString(4),c.getLong(5),c.getInt(6),c.getInt(7),false));
						
						break;
					case 2://每月事件
						if( d == time[2] )
							
							diList.add(new DateItem(
									c.getInt(0),c.getInt(1),c.getInt(2),c.getInt(3),
									c.getString(4),c.getLong(5),c.getInt(6),c.getInt(7),false));
						
						break;
					
					// Unknown event values are skipped, so such memos never appear in the filtered
					// list.
					default:
						
						break;
				}
				
				
			}while(c.moveToNext());
		}
		
		// The cursor is closed after the loop; matching rows were already copied into DateItem
		// objects.
		c.close();
	}
	
   
}
