/*
 * Presents a full-screen floating alarm editor: a list of stored alarms plus a hidden form with a
 * 24-hour time picker, seven weekday toggles and ring and vibrate boxes. The constructor loads
 * alarms from AlarmDB into diList, seeds two default entries when none exist, and binds diList to
 * the inner adapter. Button handlers switch between the list panel and the form panel by
 * visibility, then insert or delete rows, and each write is followed by refreshDB so the list
 * mirrors the database. The database is opened by showView and closed by hideView, so the handlers
 * expect to run only while the window is shown.
 */
package com.dorvedor.gview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.dorvedor.advancedlock.R;
import com.dorvedor.db.AlarmDB;
import com.dorvedor.fun.DateItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlarmView
{		
	private FloatWindow alarmFV;
	private TimePicker tp;
	private LinearLayout main,sub;
	private ListView container;
	private AlarmDB alarmDB;
	/**
	 * Rows shown by the list, filled from the database by refreshDB and read by position in the
	 * adapter; the choose flags ticked in the rows live only in these objects.
	 */
	private List<DateItem> diList;
	private iconAdapter iAdapter;
	/**
	 * Weekday toggles indexed Sunday=0 through Saturday=6, one less than the matching slot of the
	 * state array and of each item's repeat array.
	 */
	private ToggleButton[] cbs;
	private CheckBox ring,vib;
	/**
	 * Receives message code 6 when the editor is dismissed.
	 */
	private Handler evenHandle;
	
	public AlarmView(Context context,LayoutInflater li,Handler _evenHandle)
	{
		evenHandle = _evenHandle;
		
		alarmDB = new AlarmDB(context);
		
		View view = li.inflate(R.layout.alarm, null);
		
		alarmFV = new FloatWindow(view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
				
		tp = (TimePicker)view.findViewById(R.id.tp);
		tp.setIs24HourView(true);
		tp.setLongClickable(true);
		
		main = (LinearLayout)view.findViewById(R.id.main);
		sub = (LinearLayout)view.findViewById(R.id.sub);
		container = (ListView)view.findViewById(R.id.container);
		cbs = new ToggleButton[7];
		cbs[0] = (ToggleButton)view.findViewById(R.id.sun);
		cbs[1] = (ToggleButton)view.findViewById(R.id.mon);
		cbs[2] = (ToggleButton)view.findViewById(R.id.tue);
		cbs[3] = (ToggleButton)view.findViewById(R.id.wed);
		cbs[4] = (ToggleButton)view.findViewById(R.id.thu);
		cbs[5] = (ToggleButton)view.findViewById(R.id.fri);
		cbs[6] = (ToggleButton)view.findViewById(R.id.sat);
		
		ring = (CheckBox)view.findViewById(R.id.ring);
		vib = (CheckBox)view.findViewById(R.id.vibrate);
		
		Button add = (Button)view.findViewById(R.id.main_add);
		Button del = (Button)view.findViewById(R.id.main_del);
		Button demiss = (Button)view.findViewById(R.id.main_back);
		Button ok = (Button)view.findViewById(R.id.sub_ok);
		Button back = (Button)view.findViewById(R.id.sub_back);
		
		add.setOnClickListener(addListener);
		del.setOnClickListener(delListener);
		demiss.setOnClickListener(demissListener);
		ok.setOnClickListener(oklListener);
		back.setOnClickListener(backListener);
		
		diList = new ArrayList<DateItem>();
		// The database is open here only for the first load and seeding; it is closed again at the
		// end of the constructor and reopened by showView.
		alarmDB.open();
		alarmDB.getAll(diList);
		if(diList.size() == 0)
		{
			// Two defaults, 08:00 and 22:00, use the initial state array (Monday to Friday) and
			// the argument positions the OK handler fills, with ring and vibrate set and the
			// seventh argument 0 where the OK handler passes 1.
			alarmDB.insertTitle(new DateItem(0,8,0,state,1,1,0,false));
			alarmDB.insertTitle(new DateItem(0,22,0,state,1,1,0,false));
		}
		
		iAdapter = new iconAdapter(context);
		container.setAdapter(iAdapter);
		// Re-reads after seeding so that the two defaults are already listed at the first show.
		refreshDB();
		
		
		alarmDB.close();
	}
	
	/**
	 * Opens the database before posting the show, since the click handlers write to it while the
	 * window is up.
	 */
	public void showView()
	{
		alarmDB.open();
		alarmFV.show();
	}
	
	/**
	 * Closes the database at once; the window itself goes away later, when FloatWindow's posted
	 * hide runs.
	 */
	public void hideView()
	{
		alarmDB.close();
		alarmFV.dismiss();

	}
	
	// Repeat flags; entries 1..7 hold Sunday..Saturday
	private byte[] state = {0,0,1,1,1,1,1,0};

	/**
	 * Resets the form before revealing it, so values from an earlier entry do not carry over.
	 */
	private OnClickListener addListener = new OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			initUI();
			main.setVisibility(View.INVISIBLE);
			sub.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * Deletes each row whose checkbox was ticked, by its database id, then reloads the list; with
	 * nothing ticked it only reloads.
	 */
	private OnClickListener delListener = new OnClickListener()
	{
		
		@Override
		public void onClick(View arg0)
		{
			for(DateItem tmpDI : diList)
			{
				if(tmpDI.choose)
				{
					alarmDB.deleteTitle(tmpDI.id);
				}
			}
			
			refreshDB();
		}
	};
	
	/**
	 * Reloads, closes the database and posts the window's removal, then notifies the owner through
	 * evenHandle with message code 6.
	 */
	private OnClickListener demissListener = new OnClickListener()
	{
		
		@Override
		public void onClick(View arg0)
		{
			refreshDB();
			hideView();
			
			evenHandle.sendMessage(evenHandle.obtainMessage(6));
		}
	};
	
	/**
	 * Saves the form as a new alarm, reloads the list and returns to the list panel.
	 */
	private OnClickListener oklListener = new OnClickListener()
	{
		
		@Override
		public void onClick(View arg0)
		{
			
			int h = tp.getCurrentHour();
			int m = tp.getCurrentMinute();
			// Toggle i goes to state[i + 1], so Sunday's toggle lands in slot 1; with Monday to
			// Friday on, slots 1..7 become 0,1,1,1,1,1,0.
			for(int i = 0; i < 7 ; i++)
			{
				state[i + 1] = (byte) (cbs[i].isChecked()? 1 : 0);
			}
			// Checkbox states become 1 or 0, and the seventh argument is 1 for every alarm created
			// here.
			alarmDB.insertTitle(new DateItem(0, h, m, state, ring.isChecked() ? 1 : 0, vib.isChecked() ? 1 : 0, 1, false));
			
			refreshDB();
			
			sub.setVisibility(View.INVISIBLE);
			main.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * Returns to the list without saving anything.
	 */
	private OnClickListener backListener = new OnClickListener()
	{
		
		@Override
		public void onClick(View arg0)
		{
			sub.setVisibility(View.INVISIBLE);
			main.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * Defaults the form to the current time, a Monday-to-Friday repeat and ring and vibrate on,
	 * matching the initial state array.
	 */
	private void initUI()
	{
		Date dt = new Date(System.currentTimeMillis());
		tp.setCurrentHour(dt.getHours());
		tp.setCurrentMinute(dt.getMinutes());
		cbs[0].setChecked(false);
		cbs[1].setChecked(true);
		cbs[2].setChecked(true);
		cbs[3].setChecked(true);
		cbs[4].setChecked(true);
		cbs[5].setChecked(true);
		cbs[6].setChecked(false);
		
		ring.setChecked(true);
		vib.setChecked(true);
	}
	
	/**
	 * Fills diList from the database and redraws; the database must be open, which the constructor
	 * and showView arrange.
	 */
	private void refreshDB()
	{
		alarmDB.getAll(diList);
		iAdapter.notifyDataSetChanged();
	}
	
	
	
	/**
	 * Binds each DateItem in diList to a row, reading diList directly, so any change to it must be
	 * followed by notifyDataSetChanged.
	 */
	private class iconAdapter extends BaseAdapter
	{
		private LayoutInflater lif;
		private Typeface mFace;
		
		public iconAdapter(Context _cx)
		{
			lif = (LayoutInflater) _cx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The digit font is loaded once per adapter and applied to every time label.
			mFace = Typeface.createFromAsset( _cx.getAssets(), "fonts/Digit.ttf");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{			
			final DateItem map = diList.get(position);
			View view ;
			if(convertView != null)
			{
				view = convertView;
			}
			else
			{
				view = lif.inflate(R.layout.alarm_adp, null);
			}
			
			// Recycled rows carry their holder in the tag, so the view lookups run once per
			// inflated row.
			IconViewHolder holder = (IconViewHolder)view.getTag();
			if(holder == null)
			{
				holder = new IconViewHolder();
				holder.view = view;
				holder.Time = (TextView)view.findViewById(R.id.time);
				holder.active = (ImageView)view.findViewById(R.id.active);
				holder.Days = new TextView[7];
				// Days[0] is bound to day7 and Days[1..6] to day1..day6; because the loop below
				// shows repeat[i + 1] in Days[i], day7 reflects slot 1, Sunday in the state
				// layout.
				holder.Days[0] = (TextView)view.findViewById(R.id.day7);
				holder.Days[1] = (TextView)view.findViewById(R.id.day1);
				holder.Days[2] = (TextView)view.findViewById(R.id.day2);
				holder.Days[3] = (TextView)view.findViewById(R.id.day3);
				holder.Days[4] = (TextView)view.findViewById(R.id.day4);
				holder.Days[5] = (TextView)view.findViewById(R.id.day5);
				holder.Days[6] = (TextView)view.findViewById(R.id.day6);
				holder.choose = (CheckBox)view.findViewById(R.id.chosie);
				holder.Time.setTypeface(mFace);
			}
			
			view.setBackgroundColor(Color.GRAY);
			
			if(map != null)
			{
				// Times from 18:00 on get inverted colours: 22:00 shows white on black, 08:00
				// black on white.
				if(map.hour >= 18)
				{
					holder.Time.setBackgroundColor(Color.BLACK);
					holder.Time.setTextColor(Color.WHITE);
				}
				else
				{
					holder.Time.setBackgroundColor(Color.WHITE);
					holder.Time.setTextColor(Color.BLACK);
				}
				// Both parts are padded to two digits, so hour 8 and minute 5 show as 08:05.
				holder.Time.setText(format(map.hour) + ":" + format(map.min));
				
				for(int i = 0; i < 7 ; i++)
				{
					if(map.repeat[i + 1] == 1)
					{
						holder.Days[i].setTextColor(Color.GREEN);
					}
					else
					{
						holder.Days[i].setTextColor(Color.BLACK);
					}
				}
				
				// The listener is set again on every bind because a recycled row may now hold
				// another item; tapping flips active between 1 and 0, saves the item under its id
				// and reloads, which redraws the status icon.
				holder.view.setOnClickListener(new OnClickListener()
				{
					
					@Override
					public void onClick(View arg0)
					{
						map.active = (map.active == 1 ? 0 : 1);
						alarmDB.updateTitle(map.id, map);
						refreshDB();
					}
				});
				
				holder.active.setImageResource(map.active == 1 ? R.drawable.active :R.drawable.unactive);
				
				holder.choose.setChecked(map.choose);
				// Ticking the box changes only the in-memory choose flag that the delete button
				// reads; nothing is written to the database.
				holder.choose.setOnClickListener(new OnClickListener()
				{
					
					@Override
					public void onClick(View arg0)
					{
						map.choose = !map.choose;
					}
				});

				view.setTag(holder);
			}

			return view;
		}
		
	    /**
	     * Prefixes a zero to one-character results: 7 becomes 07, while 12 stays 12.
	     */
	    private String format(int x) 
	    {
	    	String s=""+x;  
	    	if(s.length()==1) s="0"+s;  
	    	return s; 
	    }

		@Override
		public int getCount()
		{
			return diList.size();
		}

		@Override
		public Object getItem(int arg0)
		{
			return diList.get(arg0);
		}

		/**
		 * The row id is the list position, not the database id.
		 */
		@Override
		public long getItemId(int arg0)
		{
			return arg0;
		}
		
		public class IconViewHolder
		{
			public TextView Time;
			public ImageView active;
			public CheckBox choose;
			public TextView[] Days;
			public View view;
		}
	}
}
