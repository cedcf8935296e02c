/*
 * Runs a full-screen floating memo manager. The constructor inflates one layout holding a list
 * panel and two edit panels (add and update), wires their buttons, date pickers and radio groups,
 * and loads every memo from MemoDB into diList, which backs the list adapter. showView opens the
 * database and records the current time before refreshing, and hideView closes it, so the handlers
 * that touch memoDB are meant to run between those two calls. Both edit panels share the event
 * field and the ca_public calendar. Each save reloads diList through refreshDB, and closing the
 * view sends message 7 to the supplied Handler.
 */
package com.dorvedor.gview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorvedor.advancedlock.R;
import com.dorvedor.db.MemoDB;
import com.dorvedor.fun.DateItem;
import com.dorvedor.fun.GeneralFuntion;
import com.dorvedor.fun.Set;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class MemoView{
	private MemoDB memoDB;
	private FloatWindow memoFV;
	private Handler evenHandle;
	/**
	 * Backs iconAdapter by reference, so refreshDB refills it in place and then notifies the
	 * adapter instead of replacing the list.
	 */
	private List<DateItem> diList=new ArrayList<DateItem>();
	/**
	 * Epoch millis captured in showView. While it is still 0 (during construction), the
	 * auto-delete test million<today matches no memo dated after 1970.
	 */
	private long today=0;
	/**
	 * Holds 0, 1 or 2, the index of the radio button last checked in either panel. Both save
	 * listeners read it, and it must stay a valid index into updateRB.
	 */
	private int event=0;
	private Set set;
	private LinearLayout main;
	private LinearLayout subA;
	private LinearLayout subB;
	private ListView container;
	private EditText add_sub;
	private EditText update_sub;
	private DatePicker add_Dp;
	private DatePicker update_Dp;
	private Calendar ca_now;
	private RadioGroup add_event;
	private RadioGroup update_event;
	private TextView add_time;
	private TextView update_time;
	private RadioButton[] addRB;
	private RadioButton[] updateRB;
	/**
	 * Scratch calendar shared by the date listener, initUI(di) and both save listeners. Each of
	 * them overwrites the date fields before reading it.
	 */
	private Calendar ca_public=Calendar.getInstance();
	private iconAdapter iAdapter;


	public MemoView(Context context, LayoutInflater li,Set set,Handler handle){
		evenHandle=handle;
		this.set=set;
		memoDB=new MemoDB(context);
		
		View view=li.inflate(R.layout.memo, null);
		memoFV=new FloatWindow(view,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,true);

		main=(LinearLayout)view.findViewById(R.id.main);
		subA=(LinearLayout)view.findViewById(R.id.suba);
		subB=(LinearLayout)view.findViewById(R.id.subb);
		container=(ListView)view.findViewById(R.id.container);
		add_sub=(EditText)view.findViewById(R.id.add_sub);
		update_sub=(EditText)view.findViewById(R.id.update_sub);
		add_Dp=(DatePicker)view.findViewById(R.id.add_dp);
		update_Dp=(DatePicker)view.findViewById(R.id.update_dp);
		ca_now=Calendar.getInstance();
		// Both pickers start on today's date and share Listener, which tells them apart by view
		// id.
		add_Dp.init(ca_now.get(Calendar.YEAR), ca_now.get(Calendar.MONTH), ca_now.get(Calendar.DAY_OF_MONTH), Listener);
		update_Dp.init(ca_now.get(Calendar.YEAR), ca_now.get(Calendar.MONTH), ca_now.get(Calendar.DAY_OF_MONTH), Listener);
		add_Dp.setLongClickable(true);
		update_Dp.setLongClickable(true);
		add_event=(RadioGroup)view.findViewById(R.id.add_radio);
		update_event=(RadioGroup)view.findViewById(R.id.update_radio);
		add_time=(TextView)view.findViewById(R.id.add_timetip);
		update_time=(TextView)view.findViewById(R.id.update_timetip);

		// Array order matches the event codes, so element i corresponds to event value i in both
		// arrays.
		addRB=new RadioButton[]{(RadioButton)view.findViewById(R.id.add_radio0),(RadioButton)view.findViewById(R.id.add_radio1),(RadioButton)view.findViewById(R.id.add_radio2)};
		updateRB=new RadioButton[]{(RadioButton)view.findViewById(R.id.update_radio0),(RadioButton)view.findViewById(R.id.update_radio1),(RadioButton)view.findViewById(R.id.update_radio2)};
		add_event.setOnCheckedChangeListener(Radio);
		update_event.setOnCheckedChangeListener(Radio);
		
		Button add=(Button)view.findViewById(R.id.main_add);
		Button demiss=(Button)view.findViewById(R.id.main_back);
		Button del=(Button)view.findViewById(R.id.main_del);
		Button okA=(Button)view.findViewById(R.id.sub_ok);
		Button cancel=(Button)view.findViewById(R.id.sub_cancel);
		Button okB=(Button)view.findViewById(R.id.subb_apply);

		
		add.setOnClickListener(addListener);
		demiss.setOnClickListener(demissListener);
		del.setOnClickListener(delListener);
		okA.setOnClickListener(okAListener);
		cancel.setOnClickListener(cancelListener);
		okB.setOnClickListener(okBListener);

		diList=new ArrayList<DateItem>();
		// The database is opened only for the initial load and closed again. showView reopens it
		// for later use.
		memoDB.open();
		memoDB.getAll(diList);
		iAdapter=new iconAdapter(context);
		container.setAdapter(iAdapter);	
		refreshDB();
		memoDB.close();
	}

	public void showView(){
		// Refreshes ca_now so that initUI defaults the add panel to the date on which the view was
		// shown.
		ca_now=Calendar.getInstance();
		memoDB.open();
		today=ca_now.getTimeInMillis();
		refreshDB();
		memoFV.show();
	}
	
	public void hideView(){
		memoDB.close();
		memoFV.dismiss();
	}
	
	private DatePicker.OnDateChangedListener Listener=new DatePicker.OnDateChangedListener(){
		@Override
		public void onDateChanged(DatePicker picker, int year, int monthOfYear,
				int dayOfMonth) {
			ca_public.set(Calendar.YEAR, year);
			ca_public.set(Calendar.MONTH, monthOfYear);
			ca_public.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			if (picker.getId()==add_Dp.getId()){
				add_time.setText(GeneralFuntion.formatDate(ca_public));
			}else if (picker.getId()==update_Dp.getId()){
				update_time.setText(GeneralFuntion.formatDate(ca_public));
			}
		}
	};
	
	private RadioGroup.OnCheckedChangeListener Radio=new RadioGroup.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// A single listener serves both radio groups by checking ids from both arrays. An id
			// that matches none of them, such as -1 after a group is cleared, leaves event
			// unchanged.
			if (checkedId==addRB[0].getId()){
				event=0;
			} else if (checkedId==addRB[1].getId()){
				event=1;
			} else if (checkedId==addRB[2].getId()){
				event=2;
			} else if (checkedId==updateRB[0].getId()){
				event=0;
			} else if (checkedId==updateRB[1].getId()){
				event=1;
			} else if (checkedId==updateRB[2].getId()){
				event=2;
			}
			
		}};

	/**
	 * Resets the add panel to the defaults: event 0, today's date and an empty subject with a
	 * hint.
	 */
	private void initUI(){
		addRB[0].setChecked(true);
		event=0;
		add_Dp.init(ca_now.get(Calendar.YEAR), ca_now.get(Calendar.MONTH), ca_now.get(Calendar.DAY_OF_MONTH), Listener);
		add_sub.setText("");
		add_sub.setHint(R.string.memo_sub_tip);
		add_time.setText(GeneralFuntion.formatDate(ca_now));
	}
	
	/**
	 * Fills the update panel from an existing memo. di.event indexes updateRB directly, so it must
	 * be 0 to 2. ID keeps the row id for okBListener.
	 */
	private void initUI(DateItem di){
		updateRB[di.event].setChecked(true);
		event=di.event;
		update_Dp.init(di.year, di.month, di.day, Listener);
		update_sub.setText(di.subject);
		ID=di.id;
		ca_public.set(Calendar.YEAR, di.year);
		ca_public.set(Calendar.MONTH, di.month);
		ca_public.set(Calendar.DAY_OF_MONTH, di.day);
		update_time.setText(GeneralFuntion.formatDate(ca_public));
	}
	
	/**
	 * Needs memoDB to be open. When auto-delete is set, event 0 memos whose stored time is earlier
	 * than today are removed from both the list and the database.
	 */
	private void refreshDB(){
		memoDB.getAll(diList);
		if (set.isMemoAutoDel()){
			Iterator<DateItem> it=diList.iterator();
			while (it.hasNext()){
				DateItem tmpPT=it.next();
				if (tmpPT.event==0){
					// With today at 10:00 on the 5th, a memo stored for the 4th at 23:59:50 is
					// deleted, while one stored for the 5th at 23:59:50 is kept.
					if (tmpPT.million<today){
						it.remove();
						memoDB.deleteTitle(tmpPT.id);
					}
				}
			}
		}
		iAdapter.notifyDataSetChanged();
	}

	private View.OnClickListener addListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			initUI();
			main.setVisibility(View.INVISIBLE);
			subA.setVisibility(View.VISIBLE);
		}};
		
	private View.OnClickListener demissListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			refreshDB();
			hideView();
			// Closes the database and the window before notifying the owner with message code 7.
			evenHandle.sendMessage(evenHandle.obtainMessage(7));
		}};
		
	private View.OnClickListener okAListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			int y=add_Dp.getYear();
			int m=add_Dp.getMonth();
			int d=add_Dp.getDayOfMonth();
			// Stamping 23:59:50 keeps a memo for the current date later than today's timestamp for
			// the whole day. The MILLISECOND field is not reset by this set call, so it carries
			// over from earlier uses of ca_public.
			ca_public.set(y,m,d,23,59,50);
			long million=ca_public.getTimeInMillis();
			int dow=ca_public.get(Calendar.DAY_OF_WEEK);
			String sub=add_sub.getText().toString();
			
			// The item is built with id 0 and choose false. Only okBListener passes a real row id.
			memoDB.insertTitle(new DateItem(0,y, m, d, sub, million,event,dow,false));
			refreshDB();
			subA.setVisibility(View.INVISIBLE);
			main.setVisibility(View.VISIBLE);
		}};

	private View.OnClickListener okBListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			int y=update_Dp.getYear();
			int m=update_Dp.getMonth();
			int d=update_Dp.getDayOfMonth();
			ca_public.set(y,m,d,23,59,50);
			long million=ca_public.getTimeInMillis();
			String sub=update_sub.getText().toString();
			int dow=ca_public.get(Calendar.DAY_OF_WEEK);
			// Overwrites the row chosen in initUI(di), using the values currently shown in the
			// update panel.
			memoDB.updateTitle(ID, new DateItem(0,y, m, d, sub, million,event,dow,false));
			refreshDB();
			subB.setVisibility(View.INVISIBLE);
			main.setVisibility(View.VISIBLE);
		}};

	private View.OnClickListener delListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Deletes every memo whose checkbox flag is set, then lets refreshDB reload the list
			// rather than removing items through the iterator.
			Iterator<DateItem> it=diList.iterator();
			while (it.hasNext()){
				DateItem tmpDI=it.next();
				if (tmpDI.choose){
					memoDB.deleteTitle(tmpDI.id);
				}
			}
			refreshDB();
		}};
		
	private View.OnClickListener cancelListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			subA.setVisibility(View.INVISIBLE);
			main.setVisibility(View.VISIBLE);
		}};
		
	/**
	 * Stays -1 until a row is opened for editing through initUI(di).
	 */
	private int ID=-1;

	private class iconAdapter extends BaseAdapter {
		private LayoutInflater lif;
		
		public iconAdapter(Context _cx){
			this.lif = (LayoutInflater) _cx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Binds one row. A recycled convertView is reused, and its holder is found through the
			// view tag.
			final DateItem map=diList.get(position);
			View view;
			if (convertView!=null){
				view=convertView;
			} else {

				view = lif.inflate(R.layout.memo_adp, null);
			}
			
			IconViewHolder holder;
			holder=(IconViewHolder)view.getTag();
			
			// The holder is stored as the tag only when map is non-null, so a row bound with a
			// null item builds a fresh holder next time.
			if (holder==null){
				holder=new IconViewHolder();
				holder.view=view;
				holder.state=(ImageView)view.findViewById(R.id.icon);
				holder.subj=(TextView)view.findViewById(R.id.subj);
				holder.choose=(CheckBox)view.findViewById(R.id.choose);
			}
			view.setBackgroundColor(Color.GRAY);
			if (map != null){
				holder.subj.setText(map.subject);
				// A new listener is attached on every bind, so a recycled row always opens the
				// memo it currently shows.
				holder.view.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						initUI(map);
						subB.setVisibility(View.VISIBLE);
						main.setVisibility(View.INVISIBLE);
					}});						
		
				// An event 0 memo shows the inactive icon once its time is no later than today.
				// Memos with other event codes always show the active icon.
				if (map.event==0){
					holder.state.setImageResource((map.million>today)?R.drawable.memo_active:R.drawable.memo_unactive);
				} else{
					holder.state.setImageResource(R.drawable.memo_active);
				}
				// The checkbox is restored from the item's flag, so recycling a row never carries
				// over a tick from another memo.
				holder.choose.setChecked(map.choose);
				holder.choose.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Toggles the flag on the DateItem itself, and that flag is what
						// delListener reads.
						map.choose=!map.choose;
					}});				
			
				view.setTag(holder);
			}
			return view;
		}

		@Override
		public int getCount() {
			return diList.size();
		}

		@Override
		public Object getItem(int position) {
			return diList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id, so ids are not stable across reloads.
			return position;
		}
		
		/**
		 * Caches the child views of one row so that findViewById runs only when a row view has no
		 * holder yet.
		 */
		public class IconViewHolder {
			public View view;
			public ImageView state;
			public TextView subj;
			public CheckBox choose;
		}

	}

}
