/*
 * Shows a full-screen floating window for a diary-like log with three panels: a pattern-lock entry
 * panel, a list of dated items and a detail editor. A pattern accepted by Set computes today's
 * timestamp, makes sure an item for today is present and switches to the list. Tapping a row fills
 * the detail panel, where only today's item is editable and Save writes it back. The database is
 * opened in showView and closed in hideView. All listeners share diList, today, diClicked and
 * isUPdate.
 */
package com.dorvedor.gview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvedor.Lockpattern.LockPatternUtils;
import com.dorvedor.Lockpattern.LockPatternView;
import com.dorvedor.advancedlock.R;
import com.dorvedor.db.LogDB;
import com.dorvedor.fun.DateItem;
import com.dorvedor.fun.GeneralFuntion;
import com.dorvedor.fun.Set;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class LogView {
	/**
	 * The three panels; the listeners switch between them by toggling their visibility.
	 */
	private LinearLayout entry;
	private LinearLayout loglist;
	private LinearLayout detail;
	private ListView container;
	private Button time;
	private EditText subj;
	private EditText content;
	/**
	 * Reads diList directly, so each reload of diList must be followed by notifyDataSetChanged, as
	 * refreshDB does.
	 */
	private iconAdapter iAdapter;
	private Calendar now;
	private FloatWindow logFV;
	private Set set;
	private LockPatternView lpv;
	private LogDB logDB;
	private Handler evenHandle;
	/**
	 * Set by InitUI to true only for today's item, so Save writes to the database only in that
	 * case.
	 */
	private boolean isUPdate;
	/**
	 * Item last tapped in the list; Save uses its id and million.
	 */
	private DateItem diClicked;
	private List<DateItem> diList = new ArrayList<DateItem>();
	/**
	 * Closes the database and the window and resets to the entry panel, so the next showView asks
	 * for the pattern again.
	 */
	private View.OnClickListener leaveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideView();
			entry.setVisibility(View.VISIBLE);
			loglist.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * Same reset as leaveListener, plus message 9 to the handler passed to the constructor.
	 */
	private View.OnClickListener demissListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideView();
			entry.setVisibility(View.VISIBLE);
			loglist.setVisibility(View.INVISIBLE);
			evenHandle.sendMessage(evenHandle.obtainMessage(9));
		}
	};
	
	private View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Rebuilds the item from the edited fields, keeping the original timestamp and writing
			// unchecked, under the clicked item's id.
			if (isUPdate) {
				//Save edit outcome to database.
				logDB.updateTitle(diClicked.id, new DateItem(0, diClicked.million, subj.getText().toString(), 
															content.getText().toString(), false));
				refreshDB();
			}
			detail.setVisibility(View.INVISIBLE);
			loglist.setVisibility(View.VISIBLE);
		}
	};
	

	private View.OnClickListener delListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Deletes each checked item from the database only; diList is not changed in the loop,
			// and refreshDB reloads it afterwards.
			Iterator<DateItem> iv = diList.iterator();
			while (iv.hasNext()) {
				DateItem tmpDI = iv.next();
				if (tmpDI.choose) {
					logDB.deleteTitle(tmpDI.id);
				}
			}
			refreshDB();
			
		}
	};
	
	/**
	 * 01:00:00.000 of the current day in millis; rows are marked as today by exact equality with
	 * DateItem.million.
	 */
	private long today = 0L;
	private LockPatternView.OnPatternListener opl = new LockPatternView.OnPatternListener() {
		@Override
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			String input = LockPatternUtils.patternToStringSave(pattern);
			
			//A correct pattern opens the log list.
			if (set.checkPattern(input)) {
				// E.g. a pattern drawn at 15:42:10.123 yields 01:00:00.000 of that same day.
				now = Calendar.getInstance();
				now.set(Calendar.HOUR_OF_DAY, 1);
				now.set(Calendar.MINUTE, 0);
				now.set(Calendar.SECOND, 0);
				now.set(Calendar.MILLISECOND, 0);
				today = now.getTimeInMillis();	
				
				// Runs before the list is shown, so today's row is present when it appears.
				fixList(today);
				entry.setVisibility(View.INVISIBLE);
				loglist.setVisibility(View.VISIBLE);
			} else {
				// A wrong pattern keeps the entry panel and marks the drawn pattern as wrong.
				lpv.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			}
		}
		
		@Override
		public void onPatternCleared() {
			Log.e("onPatternCleared", "onPatternCleared");
		}
		
		@Override
		public void onPatternStart() {
			Log.e("onPatternStart", "onPatternStart");
		}
	};
	
	private class iconAdapter extends BaseAdapter {
		private LayoutInflater lif;
		public iconAdapter (Context _cx) {
			lif = (LayoutInflater) _cx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return LogView.this.diList.size();
		}

		@Override
		public Object getItem(int position) {
			return LogView.this.diList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id; database ids stay inside the DateItem.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final DateItem map = diList.get(position);
			View view;

			if (convertView != null) {
				view = convertView;
			} else {
				view = lif.inflate(R.layout.log_adp, null);
				
			}
			
			// The holder is stored as the tag only at setTag below, inside the non-null branch.
			IconViewHolder holder = (IconViewHolder) view.getTag();
			if (holder == null) {
				holder = new IconViewHolder();
				holder.view = view;
				holder.Date = (TextView) view.findViewById(R.id.date);
				holder.subj = (TextView) view.findViewById(R.id.subj);
				holder.choose = (CheckBox) view.findViewById(R.id.choose);
			}
			
			if (map != null) {
				// Today's row is green with the today label; others are gray with a formatted
				// date.
				if (map.million == today) {
					holder.Date.setText(R.string.today);
					view.setBackgroundColor(Color.GREEN);
				} else {
					holder.Date.setText(GeneralFuntion.formatDate(map.million));
					view.setBackgroundColor(Color.GRAY);
				}

				holder.subj.setText(map.subject);
				// A new listener for each bind captures this row's item, replacing the one left on
				// a recycled view.
				holder.view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						diClicked = map;
						InitUI(map, map.million == today);
						loglist.setVisibility(View.INVISIBLE);
						detail.setVisibility(View.VISIBLE);						
					}
				});
				
				// The checkbox shows and flips choose on the item itself, which delListener then
				// reads.
				holder.choose.setChecked(map.choose);
				holder.choose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						map.choose = !map.choose;
					}
				});
				view.setTag(holder);
			}
			
			return view;
		}
			
		public class IconViewHolder {
			public View view;
			public TextView Date;
			public TextView subj;
			public CheckBox choose;
		}
	}
	
	//Init
	public LogView(Context context, LayoutInflater li, Set _set, Handler evenHandle) {
		set = _set;
		this.evenHandle = evenHandle;
		// The database is opened here only to load the list and closed at the end; later calls
		// from listeners need showView to have opened it again.
		logDB = new LogDB(context);
		View main = li.inflate(R.layout.log, null);
		logFV = new FloatWindow(main, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		entry = (LinearLayout) main.findViewById(R.id.entry);
		loglist = (LinearLayout) main.findViewById(R.id.loglist);
		detail = (LinearLayout) main.findViewById(R.id.detail);
		container = (ListView) main.findViewById(R.id.container);
		time = (Button) main.findViewById(R.id.time);
		subj = (EditText) main.findViewById(R.id.subject);
		content = (EditText) main.findViewById(R.id.content);
		lpv  = (LockPatternView) main.findViewById(R.id.lpv);
		
		Button leave = (Button) main.findViewById(R.id.leave);
		Button dismiss = (Button) main.findViewById(R.id.back);
		Button del = (Button) main.findViewById(R.id.del);
		Button save = (Button) main.findViewById(R.id.save);
		
		lpv.setOnPatternListener(opl);
		leave.setOnClickListener(leaveListener);
		dismiss.setOnClickListener(demissListener);
		del.setOnClickListener(delListener);
		save.setOnClickListener(saveListener);
		
		diList = new ArrayList<DateItem>();
		logDB.open();
		logDB.getAll(diList);
		iAdapter = new iconAdapter(context);
		container.setAdapter(iAdapter);
		refreshDB();
		logDB.close();
	}
	
	//Show view.
	public void showView() {
		lpv.resetPatternPublic();
		
		// Opened before showing and left open until hideView, since the listeners query it while
		// the window is up.
		logDB.open();
		logFV.show();
	}
	
	//Close the database and hide view.
	public void hideView() {
		logDB.close();
		logFV.dismiss();
	}
	
	//Init the date detail.
    private void InitUI(DateItem di, boolean isWritable) {
        // Subject and content are disabled for items other than today's.
        time.setText(GeneralFuntion.formatDate1(di.million));
        subj.setText(di.subject);
        content.setText(di.content);

        subj.setEnabled(isWritable);
        content.setEnabled(isWritable);
        isUPdate = isWritable;
    }
	
	//Refresh view.
	private void refreshDB() {
		// Needs logDB to be open.
		logDB.getAll(diList);
		iAdapter.notifyDataSetChanged();
	}
	
	//Add an entry for today if the list doesn't start with one.
	private void fixList(long today) {
		// Only the first item is compared: if it holds another day's timestamp, or the list is
		// empty, a blank today item (id 0, empty subject and content, unchecked) is inserted.
		if (diList.size() != 0) {
			if (today != diList.get(0).million) {
				logDB.insertTitle(new DateItem(0, today, "", "", false));
			}
		} else {
			logDB.insertTitle(new DateItem(0, today, "", "", false));
		}
		
		refreshDB();
	}
}
