/*
 * Robolectric tests that build Main_Option, click its views and read what the shadow application
 * recorded: started and stopped services, started activities and the stored switch state. Each
 * test starts with fresh preferences, which is why the switch first shows off.
 */
package com.dorvedor.advancedlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.dorvedor.fun.Set;
import com.dorvedor.service.ServerLock;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen: the service switch and the three links. */
@RunWith(RobolectricTestRunner.class)
public class MainOptionTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Saved so that tearDown can undo the locale change made in the first test.
	 */
	private final Locale locale = Locale.getDefault();
	private ActivityController<Main_Option> main;

	@After
	public void tearDown() {
		main.destroy();
		Locale.setDefault(locale);
	}

	private View open(int id) {
		main = Robolectric.buildActivity(Main_Option.class).setup();
		return main.get().findViewById(id);
	}

	private static int image(View v) {
		// The resource id the view's background was created from, which the assertions compare
		// with R.drawable ids.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void theSwitchStartsAndStopsTheServiceAndShowsTheStoredState() {
		View tbSwitch = open(R.id.tbswitch);
		assertEquals(R.drawable.off, image(tbSwitch));
		tbSwitch.performClick();
		assertEquals(R.drawable.on, image(tbSwitch));
		assertTrue(new Set(app).isWorked());
		// Turning on also opens the system lock settings screen, and ServerLock is then checked as
		// started.
		assertEquals("com.android.settings.ChooseLockGeneric",
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(ServerLock.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Destroyed here so that a second activity can be built; tearDown then destroys that one.
		main.destroy();

		// Under the Chinese locale the images switch to the _cn set, and the on state stored in
		// the first half shows at once.
		Locale.setDefault(Locale.CHINA);
		tbSwitch = open(R.id.tbswitch);
		assertEquals(R.drawable.on_cn, image(tbSwitch));
		tbSwitch.performClick();
		assertEquals(R.drawable.off_cn, image(tbSwitch));
		assertEquals(ServerLock.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(!new Set(app).isWorked());
	}

	@Test
	public void theLinksOpenSettingsTheStoreAndAnEmailChooser() {
		open(R.id.option).performClick();
		assertEquals(PrfActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		main.get().findViewById(R.id.more).performClick();
		// More opens a store search, checked by its data string.
		assertEquals("market://search?q=pub:examplevendor", shadowOf(app).getNextStartedActivity().getDataString());
		main.get().findViewById(R.id.share).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The email intent sits inside the chooser as EXTRA_INTENT, with its text and subject
		// taken from string resources.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals(app.getString(R.string.extra_text), mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(app.getString(R.string.extra_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
