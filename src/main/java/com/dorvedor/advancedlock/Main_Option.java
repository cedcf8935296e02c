/*
 * Main screen that switches the lock service on and off and links to options, more apps and
 * sharing. When the service is running, the switch stops ServerLock. Otherwise it opens the system
 * lock-type chooser through disableOriginal, starts ServerLock, and saves the new state through
 * Set.setStart. onResume reads that state back with isWorked, so the button image matches even
 * after the activity is recreated. Button images come in a Chinese and a default variant, picked
 * by the default locale's language code.
 */
package com.dorvedor.advancedlock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvedor.fun.GeneralFuntion;
import com.dorvedor.fun.Set;
import com.dorvedor.service.ServerLock;
import com.mobclick.android.MobclickAgent;

import java.util.Locale;

import net.youmi.android.AdManager;

public class Main_Option extends Activity {
	private AlertDialog recomDlg = null;
	private Button tbSwitch;
	private Intent service, option;
	private boolean isWork = false;
	private Set set;
	/**
	 * Holds this activity statically; set in onCreate, and GeneralFuntion.acContext is then given
	 * the same reference.
	 */
	public static Context cx;
	private static String Language;

	static {
		// Runs once when the class is loaded, before any instance is created.
		AdManager.init("YOUR_AD_APP_ID", "YOUR_AD_APP_SECRET", 25, false, 7.0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		Language = Locale.getDefault().getLanguage();
		cx = this;
		setContentView(R.layout.main);
		GeneralFuntion.acContext = cx;
		set = new Set(this);
		// 主服务按钮
		tbSwitch = (Button) findViewById(R.id.tbswitch);
		Button btOption = (Button) findViewById(R.id.option);
		Button btHelp = (Button) findViewById(R.id.more);
		TextView share = (TextView) findViewById(R.id.share);

		service = new Intent(this, ServerLock.class);
		option = new Intent(this, PrfActivity.class);
	
		tbSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The button stays disabled while the service call is made and is re-enabled at
				// the end of the same click.
				tbSwitch.setEnabled(false);
				if (isWork) {
					stopService(service);
					tbSwitch.setBackgroundResource(Language.equals("zh") ? R.drawable.off_cn
							: R.drawable.off);
				} else {
					// Opens the system lock-type chooser first, then starts the service.
					disableOriginal(cx);
					// 开启锁屏加强服务
					startService(service);

					// 设置开关图片
					tbSwitch.setBackgroundResource(Language.equals("zh") ? R.drawable.on_cn
							: R.drawable.on);
				}
				tbSwitch.setEnabled(true);
				// Saves the state being switched to; isWork is flipped only on the next line, so
				// !isWork here is already the new value.
				set.setStart(!isWork);
				isWork = !isWork;
			}
		});

		btOption.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				startActivity(option);
			}
		});

		btHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the market app's publisher search; FLAG_ACTIVITY_NEW_TASK starts it
				// outside this activity's task.
				Intent it = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://search?q=pub:examplevendor"));
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
			}
		});
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent returnIt = new Intent(Intent.ACTION_SEND);
				returnIt.putExtra(Intent.EXTRA_TEXT, getString(R.string.extra_text));
				returnIt.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.extra_subject));
				// message/rfc822 narrows the chooser to apps that handle email.
				returnIt.setType("message/rfc822");
				startActivity(Intent.createChooser(returnIt, "Choose Email Client"));
			}
		});
	}

	/**
	 * Opens the ChooseLockGeneric screen of the system Settings app with password quality
	 * unspecified, a length of 4 and credential confirmation off. Any exception, such as the
	 * screen being absent on the device, is only logged.
	 */
	public static void disableOriginal(Context cx) {
		try {
			if (cx == null) {
				Log.e("examplevendor", "Context = null");
			}
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(
					"com.android.settings",
					"com.android.settings.ChooseLockGeneric"));
			intent.putExtra("lockscreen.password_type",
					DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
			intent.putExtra("lockscreen.password_min", 4);
			intent.putExtra("lockscreen.password_max", 4);
			intent.putExtra("confirm_credentials", false);
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			cx.startActivity(intent);
		} catch (Exception e) {
			Log.e("examplevendor", "ActivityNotFoundException");
		}
	}

	@Override
	protected void onResume() {

		// Reloads the stored state so isWork and the button image match what the switch last
		// saved, even after the activity was recreated.
		isWork = set.isWorked();
		Language = Locale.getDefault().getLanguage();

		if (Language.equals("zh")) {
			tbSwitch.setBackgroundResource(isWork ? R.drawable.on_cn
					: R.drawable.off_cn);
		} else {
			tbSwitch.setBackgroundResource(isWork ? R.drawable.on
					: R.drawable.off);
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}


	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open recommendation dialog; otherwise it finishes the activity, and
		// in both cases the event is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (recomDlg != null && recomDlg.isShowing()) {
				recomDlg.dismiss();
			} else
				finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	
	@Override
	protected void onDestroy() {
                                
		if (recomDlg != null){
		    recomDlg.cancel();		
		}
		
		super.onDestroy();
	}

}
