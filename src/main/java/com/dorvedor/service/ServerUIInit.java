/*
 * Runs the lock screen as a long-lived service that draws a full-screen overlay and keeps it
 * current. onCreate loads settings and the alarm, memo and log stores, inflates the overlay into a
 * FloatWindow and builds the slide-out panels. onStartCommand then takes clock-tick and battery
 * intents and refreshes the time, date and battery views. lockUp shows the overlay with sound and
 * vibration, and unLock dismisses it. Status icons and the memo list change only through
 * evenHandle messages, which the panels and tip views also send, so every view update runs on the
 * handler's thread.
 */
package com.dorvedor.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AnalogClock;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.dorvedor.advancedlock.R;
import com.dorvedor.db.AlarmDB;
import com.dorvedor.db.LogDB;
import com.dorvedor.db.MemoDB;
import com.dorvedor.fun.DateItem;
import com.dorvedor.fun.GeneralFuntion;
import com.dorvedor.fun.PhoneFunction;
import com.dorvedor.fun.Set;
import com.dorvedor.fun.SildEvent;
import com.dorvedor.gview.AlarmView;
import com.dorvedor.gview.FloatWindow;
import com.dorvedor.gview.LockView;
import com.dorvedor.gview.LogView;
import com.dorvedor.gview.MaskedView;
import com.dorvedor.gview.MemoTipView;
import com.dorvedor.gview.MemoView;
import com.dorvedor.gview.WrappingSlidingDrawer;
import com.dorvedor.receiver.BatteryReceiver;
import com.dorvedor.receiver.CallAlarm;
import com.dorvedor.receiver.TickReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * this class contains all methods and declarations relate to ui interface
 * 
 */
public class ServerUIInit extends Service {
	/**
	 * Left null when PhoneFunction cannot be built or has no iTelephony (see onCreate), so every
	 * caller checks it first.
	 */
	protected PhoneFunction pf = null;
	protected MaskedView mv;
	private Typeface mFace;

	protected Ringtone lockRT;
	protected Ringtone unlockRT;
	protected Vibrator vibrator;
	protected PendingIntent sender;
	protected AlarmManager am;
	protected Intent alarmIntent;
	protected PendingIntent soonzeSender;
	protected Intent soonzeIntent;

	protected TextView timeTv;
	protected TextView dateTv;
	protected TextView rateTv;
	protected AnalogClock analogClock;
	protected ImageView batteryIV;
	protected ImageButton lockButton;
	protected LinearLayout callTip;
	protected Button answer, cut;
	protected TextView number, name;
	protected ImageView call_icon;

	protected WrappingSlidingDrawer wsd;
	protected ImageButton[] slidButtons;
	protected ImageButton handle;
	protected ImageView[] iconIVs;
	protected LinearLayout container;
	protected LinearLayout background;
	protected ImageView bgIV;
	/**
	 * Index 0 is shown while pattern unlock is on and index 1 while it is off; lockUp and
	 * lockListener both follow this rule.
	 */
	protected int[] lockButtonResoure = { R.drawable.patter_active,
			R.drawable.patter_unactive };
	/**
	 * updateBattery indexes this by the raw level, so only levels 0 to 6 are accepted; any other
	 * value throws ArrayIndexOutOfBoundsException.
	 */
	protected int[] batteryIDs = { R.drawable.battery0, R.drawable.battery1,
			R.drawable.battery2, R.drawable.battery3, R.drawable.battery4,
			R.drawable.battery5, R.drawable.battery6 };
	/**
	 * These constants are both indices into slidButtons and the view ids that initUiLock gives
	 * those buttons, which is what slidListener switches on.
	 */
	static final int BUTTON_ALARM_ID = 0;
	static final int BUTTON_MEMO_ID = 1;
	static final int BUTTON_LOG_ID = 2;
	static final int BUTTON_MY_APP = 3;

	/**
	 * Day of month that checkMemo last loaded. Zero matches no real date (1 to 31), so it forces a
	 * reload on the first call and after handler message 7.
	 */
	private int checkDay = 0;
	/**
	 * Reused buffer that memodb.getMemoList fills. It keeps its contents between checks, so the
	 * memo icon decision reflects the last load.
	 */
	private List<DateItem> memoList = new ArrayList<DateItem>();

	protected AlarmDB alardb;
	protected MemoDB memodb;
	protected LogDB logdb;

	private SlidingDrawer.OnDrawerOpenListener onDrawerOpenListener = new SlidingDrawer.OnDrawerOpenListener() {
		public void onDrawerOpened() {
			handle.setImageResource(R.drawable.handle_in);
		}
	};

	/**
	 * Flips the stored pattern setting and redraws the button with the same image rule that lockUp
	 * uses.
	 */
	private View.OnClickListener lockListener = new View.OnClickListener() {
		public void onClick(View v) {
			set.setUsePattern(!set.isUsePattern());
			lockButton
					.setImageResource(set.isUsePattern() ? lockButtonResoure[0]
							: lockButtonResoure[1]);
		}
	};
	private View.OnClickListener callListener = new View.OnClickListener() {
		public void onClick(View v) {
			// pf is null where the phone's telephony interface can't be had.
			if (v == cut) {
				if (pf != null)
					pf.endCall();
				callTip.setVisibility(View.GONE);
			} else if (v == answer && pf != null) {
				pf.answerCall();
			}

		}
	};

	private View.OnClickListener slidListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case BUTTON_ALARM_ID:
				alarmV.showView();
				break;
			case BUTTON_MEMO_ID:
				memoV.showView();
				break;
			case BUTTON_LOG_ID:
				logV.showView();
				break;

			// The overlay is dismissed first, then the store page opens as a new task, because a
			// service has no task of its own.
			case BUTTON_MY_APP:
				unLock();
				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.dorvedor.applocker"));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				break;
			}
			// Reached after every button, so the drawer closes whichever panel was chosen.
			wsd.close();
		}
	};

	/**
	 * Calls disableOriginal on each lock. It then applies the current settings to each optional
	 * view, shows the overlay and plays the lock feedback, so a settings change takes effect at
	 * the next lock.
	 */
	protected void lockUp() {
		disableOriginal(this);
		timeTv.setVisibility(set.isUseAnalog() ? View.GONE : View.VISIBLE);
		analogClock
				.setVisibility(set.isUseAnalog() ? View.VISIBLE : View.GONE);
		rateTv.setVisibility(set.isShowBatteryTip() ? View.VISIBLE : View.GONE);
		batteryIV
				.setVisibility(set.isShowBatteryTip() ? View.VISIBLE : View.GONE);
		wsd.setVisibility(set.isShowSlidingBar() ? View.VISIBLE : View.GONE);
		lockButton
				.setImageResource(set.isUsePattern() ? lockButtonResoure[0]
						: lockButtonResoure[1]);
		lockButton.setVisibility(set.isShowButton() ? View.VISIBLE : View.GONE);
		lockFV.show();
		// getRingtone can return null for an unusable URI, which is why play is guarded.
		lockRT = RingtoneManager.getRingtone(this,
				Uri.parse(set.getLockUri()));
		if (set.isLockSound() && lockRT != null)
			lockRT.play();
		// Lock and unlock share the same vibration pattern.
		if (set.isLockVibration())
			vibrator.vibrate(VIBE_PATTERN_UNLOCK, -1);
	}

	/**
	 * Mirrors lockUp: it hides the overlay, then plays the unlock ringtone and vibration if they
	 * are enabled.
	 */
	protected void unLock() {
		lockFV.dismiss();
		unlockRT = RingtoneManager.getRingtone(this,
				Uri.parse(set.getUnlockUri()));
		if (set.isLockSound() && unlockRT != null)
			unlockRT.play();
		if (set.isLockVibration())
			vibrator.vibrate(VIBE_PATTERN_UNLOCK, -1);
	}

	protected AlarmView alarmV;
	protected MemoView memoV;
	protected LogView logV;
	protected Set set;
	protected FloatWindow lockFV;
	protected LockView lockV;
	/**
	 * Holds the application context, not the service itself, and is used for views, databases and
	 * settings.
	 */
	protected Context cx;
	protected LayoutInflater li;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Stops any ongoing vibration and ringtones and cancels the pending CallAlarm broadcast set up
	 * in onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// 停止震动
		vibrator.cancel();
		// 停止开锁铃声
		if (unlockRT != null) {
			unlockRT.stop();
			unlockRT = null;
		}
		// 停止上锁铃声
		if (lockRT != null) {
			lockRT.stop();
			lockRT = null;
		}
		am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(sender);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Order matters here: li and mFace must exist before initUiLock, set before initUiSlidView
		// and updateTimeDate, and the views before the first updates.
		cx = getApplicationContext();
		li = (LayoutInflater) cx.getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mFace = Typeface.createFromAsset(cx.getAssets(), "fonts/Digit.ttf");
		alarmIntent = new Intent(cx, CallAlarm.class);// 建立Intent
		// Request code 0 and flags 0; onDestroy cancels this same PendingIntent through
		// AlarmManager.
		sender = PendingIntent.getBroadcast(cx, 0, alarmIntent, 0);// 建立PendingInetent
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Any failure while reaching the telephony interface leaves pf null, and the call buttons
		// then do only what works without it.
		try {
			pf = new PhoneFunction(tm);
			if (pf.iTelephony == null)
				pf = null;
		} catch (Exception e) {
			pf = null;
		}
		set = new Set(cx);
		alardb = new AlarmDB(cx);
		memodb = new MemoDB(cx);
		logdb = new LogDB(cx);
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		initUiLock();
		initUiSlidView();
		updateTimeDate(Calendar.getInstance());
		// Shows an empty battery in red until the first battery broadcast arrives.
		updateBattery(0, "0.0%");

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The two actions are checked on their own, and intents with no action are ignored.
		// START_REDELIVER_INTENT asks the system to redeliver the last intent if the service is
		// killed.
		if (intent != null && intent.getAction() != null) {
			String action = intent.getAction();
			if (action.equals(TickReceiver.UPDATE_TIME))
				updateTimeDate(Calendar.getInstance());
			if (action.equals(BatteryReceiver.UPDATE_BATTERY))
				updateBattery(intent.getIntExtra("level", 0),
						intent.getStringExtra("rate"));
		}
		return START_REDELIVER_INTENT;

	}

	/**
	 * Vibrator pattern of alternating off and on times in milliseconds: wait 0, buzz 1, pause 40,
	 * buzz 41. The -1 passed with it means no repeat.
	 */
	static final long[] VIBE_PATTERN_UNLOCK = { 0, 1, 40, 41 };

	/**
	 * Static so it can be called with any context; lockUp passes the service.
	 */
	public static void disableOriginal(Context cx) {
		try {
			if (cx == null) {
				Log.e("gmobile", "Context = null");
			}
			// This opens the system lock-type settings screen with extras asking for an unspecified
			// password quality. Any failure, including a missing settings activity, is only logged.
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(
					"com.android.settings",
					"com.android.settings.ChooseLockGeneric"));
			intent.putExtra("lockscreen.password_type",
					DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
			intent.putExtra("lockscreen.password_min", 4);
			intent.putExtra("lockscreen.password_max", 4);
			intent.putExtra("confirm_credentials", false);
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_NEW_TASK);
			cx.startActivity(intent);
		} catch (Exception e) {
			Log.e("gmobile", e.toString());
		}
	}

	/**
	 * Each tick redraws the text clock and date. At exactly 00:00 it runs checkMemo for the new
	 * day, and at 23:59 it sends message 2 with GONE to hide the log icon (iconIVs[2]) before the
	 * day ends.
	 */
	protected void updateTimeDate(Calendar calendar) {
		timeTv.setText(GeneralFuntion.formatTime(set.isUse24Format(), calendar));
		dateTv.setText(GeneralFuntion.formatDate(set.getDateFormate(), calendar));
		if (calendar.get(Calendar.HOUR_OF_DAY) == 0
				&& calendar.get(Calendar.MINUTE) == 0)
			checkMemo();
		if (calendar.get(Calendar.HOUR_OF_DAY) == 23
				&& calendar.get(Calendar.MINUTE) == 59)
			evenHandle.sendMessage(evenHandle.obtainMessage(2, View.GONE, 0));
	}

	/**
	 * Levels 0 and 1 colour the rate red, 2 yellow and 3 to 6 green. For example, level 4 shows
	 * battery4 with green text.
	 */
	protected void updateBattery(int level, String rate) {
		batteryIV.setImageResource(batteryIDs[level]);
		switch (level) {
		case 0:
			rateTv.setTextColor(Color.RED);
			break;
		case 1:
			rateTv.setTextColor(Color.RED);
			break;
		case 2:
			rateTv.setTextColor(Color.YELLOW);
			break;
		default:
			rateTv.setTextColor(Color.GREEN);
			break;
		}
		rateTv.setText(rate);
	}

	protected void checkMemo() {
		Calendar calendar = Calendar.getInstance();// 获得瞬时日历时间
		// The database is only queried when the date has changed. A second call on the 15th reuses
		// memoList and only re-sends the icon message.
		if (calendar.get(Calendar.DATE) != checkDay) {
			checkDay = calendar.get(Calendar.DATE);
			memodb.openForRead();
			// The query key is year, zero-based Calendar month, day of month and day of week, so
			// the store can match both dated and weekday memos.
			memodb.getMemoList(memoList,
					new int[] { calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DATE),
							calendar.get(Calendar.DAY_OF_WEEK) });
			memodb.close();
			// Rebuilds the tip list. Each MemoTipView gets evenHandle so it can later remove
			// itself through message 8.
			container.removeAllViews();
			for (int i = 0; i < memoList.size(); i++)
				container.addView(new MemoTipView(cx, li, evenHandle, memoList
						.get(i)).view);
		}
		// An arg1 of 0 is View.VISIBLE, so the memo icon shows only when tips are enabled and
		// today has at least one memo.
		if (set.isMemoTip()) {
			if (memoList.size() != 0)
				evenHandle.sendMessage(evenHandle.obtainMessage(1, 0, 0));
			else
				evenHandle.sendMessage(evenHandle.obtainMessage(1, View.GONE, 0));
		} else
			evenHandle.sendMessage(evenHandle.obtainMessage(1, View.GONE, 0));
	}

	/**
	 * Shows the log reminder only from 20:30 to the end of the day. For example, 21:15 with log
	 * tips on checks the store, while 19:45 hides the icon.
	 */
	protected void logCheck() {
		Calendar now = Calendar.getInstance();// 获得瞬时日历时间
		int hour = now.get(Calendar.HOUR_OF_DAY);
		if (set.isLogTip()
				&& (hour > 20 || (hour == 20 && now.get(Calendar.MINUTE) >= 30))
				&& hour <= 23
				&& now.get(Calendar.MINUTE) <= 59) {
			// Today is normalised to 01:00:00.000, and that millisecond value is the key passed to
			// isAddLog.
			now.set(Calendar.HOUR_OF_DAY, 1);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);
			long today = now.getTimeInMillis();
			logdb.openForRead();
			// The icon becomes visible when no log entry exists for today's key.
			if (!logdb.isAddLog(today)) {
				evenHandle.sendMessage(evenHandle.obtainMessage(2, 0, 0));
			} else
				evenHandle.sendMessage(evenHandle.obtainMessage(2, View.GONE, 0));// 隐藏提示
			logdb.close();
		} else
			evenHandle.sendMessage(evenHandle.obtainMessage(2, View.GONE, 0));// 隐藏提示
	}

	/**
	 * Looks up alarms by today's Calendar day of week (Sunday is 1) and shows or hides iconIVs[0]
	 * through message 0.
	 */
	protected void checkAlarm() {
		if (set.isAlarmTip()) {
			alardb.openForRead();
			if (alardb.isAlarmToday(Calendar.getInstance().get(
					Calendar.DAY_OF_WEEK)))// 查询当天是否有闹钟
				evenHandle.sendMessage(evenHandle.obtainMessage(0, 0, 0));
			else
				evenHandle.sendMessage(evenHandle.obtainMessage(0, View.GONE, 0));
			alardb.close();
		} else
			evenHandle.sendMessage(evenHandle.obtainMessage(0, View.GONE, 0));
	}

	/**
	 * Inflates the overlay layout and caches its views. It gives the drawer buttons their index
	 * ids and wires the listeners, then wraps everything in a full-screen FloatWindow that stays
	 * hidden until lockUp.
	 */
	private void initUiLock() {
		View view = li.inflate(R.layout.topview, null);
		FrameLayout parentFL = (FrameLayout) view.findViewById(R.id.parent);
		Button sildButton = (Button) view.findViewById(R.id.btn);
		mv = (MaskedView) view.findViewById(R.id.txt);
		timeTv = (TextView) view.findViewById(R.id.time);
		timeTv.setTypeface(mFace);
		analogClock = (AnalogClock) view.findViewById(R.id.analogClock);
		dateTv = (TextView) view.findViewById(R.id.date);
		rateTv = (TextView) view.findViewById(R.id.rate);
		batteryIV = (ImageView) view.findViewById(R.id.battery);
		// The order here fixes the mapping from handler messages 0 to 5 onto icons: alarm, memo,
		// log, call, msg, mail.
		iconIVs = new ImageView[] { (ImageView) view.findViewById(R.id.alarm),
				(ImageView) view.findViewById(R.id.memo),
				(ImageView) view.findViewById(R.id.log),
				(ImageView) view.findViewById(R.id.call),
				(ImageView) view.findViewById(R.id.msg),
				(ImageView) view.findViewById(R.id.mail) };
		container = (LinearLayout) view.findViewById(R.id.container);
		background = (LinearLayout) view.findViewById(R.id.back);
		bgIV = (ImageView) view.findViewById(R.id.background);
		lockButton = (ImageButton) view.findViewById(R.id.lockbutton);
		wsd = (WrappingSlidingDrawer) view.findViewById(R.id.slidingdrawer);
		wsd.setOnDrawerOpenListener(onDrawerOpenListener);
		wsd.setOnDrawerCloseListener(onDrawerCloseListener);
		slidButtons = new ImageButton[] {
				(ImageButton) wsd.findViewById(R.id.bt_alarm),

				(ImageButton) wsd.findViewById(R.id.bt_memo),
				(ImageButton) wsd.findViewById(R.id.bt_log),
				(ImageButton) wsd.findViewById(R.id.bt_applock) };
		handle = (ImageButton) wsd.findViewById(R.id.handle);
		background.setBackgroundDrawable(getWallpaper());
		slidButtons[BUTTON_ALARM_ID].setId(BUTTON_ALARM_ID);
		slidButtons[BUTTON_MEMO_ID].setId(BUTTON_MEMO_ID);
		slidButtons[BUTTON_LOG_ID].setId(BUTTON_LOG_ID);
		slidButtons[BUTTON_MY_APP].setId(BUTTON_MY_APP);

		callTip = (LinearLayout) view.findViewById(R.id.calltip);
		call_icon = (ImageView) callTip.findViewById(R.id.call_icon);
		number = (TextView) callTip.findViewById(R.id.number);
		name = (TextView) callTip.findViewById(R.id.name);
		answer = (Button) callTip.findViewById(R.id.call_answer);
		cut = (Button) callTip.findViewById(R.id.call_cut);

		slidButtons[BUTTON_ALARM_ID].setOnClickListener(slidListener);
		slidButtons[BUTTON_MEMO_ID].setOnClickListener(slidListener);
		slidButtons[BUTTON_LOG_ID].setOnClickListener(slidListener);
		slidButtons[BUTTON_MY_APP].setOnClickListener(slidListener);
		answer.setOnClickListener(callListener);
		cut.setOnClickListener(callListener);
		lockButton.setOnClickListener(lockListener);

		// Dragging this button is handled by SildEvent, which gets the service and the parent
		// frame.
		sildButton.setOnTouchListener(new SildEvent(this, parentFL).slide);
		mv.setStart(true);
		lockFV = new FloatWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);

	}

	private void initUiSlidView() {
		// Each panel gets evenHandle, so it can ask for icon refreshes and rechecks (messages 6 to
		// 9) after editing its data.
		alarmV = new AlarmView(cx, li, evenHandle);
		memoV = new MemoView(cx, li, set, evenHandle);
		logV = new LogView(cx, li, set, evenHandle);
		lockV = new LockView(cx, li, set, evenHandle);

	}

	/**
	 * Created while the service is constructed, so it runs on the main thread. Messages 0 to 5 set
	 * icon visibility from arg1 (0 is VISIBLE, or View.GONE), 6 checks alarms, 7 forces a memo
	 * reload, 8 removes the view in obj from the memo container and 9 checks the log reminder.
	 */
	protected final Handler evenHandle = new Handler() {
		public void handleMessage(Message msg)// 处理消息
		{
			switch (msg.what) {
			case 0:
				iconIVs[0].setVisibility(msg.arg1);
				break;
			case 1:
				iconIVs[1].setVisibility(msg.arg1);
				break;
			case 2:
				iconIVs[2].setVisibility(msg.arg1);
				break;
			case 3:
				iconIVs[3].setVisibility(msg.arg1);
				break;
			case 4:
				iconIVs[4].setVisibility(msg.arg1);
				break;
			case 5:
				iconIVs[5].setVisibility(msg.arg1);
				break;
			case 6:
				checkAlarm();
				break;
			case 7:
				// Resetting checkDay makes checkMemo query the database even if it already ran
				// today.
				checkDay = 0;
				checkMemo();
				break;
			case 8:
				container.removeView((View) msg.obj);
				break;
			case 9:
				logCheck();
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Restores the outward handle image that the open listener replaced.
	 */
	private SlidingDrawer.OnDrawerCloseListener onDrawerCloseListener = new SlidingDrawer.OnDrawerCloseListener() {
		public void onDrawerClosed() {
			handle.setImageResource(R.drawable.handle_out);
		}
	};
}
