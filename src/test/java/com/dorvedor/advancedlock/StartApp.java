/*
 * Launches the app the way a phone's launcher does and records what appears. The launcher intent
 * is resolved through the package manager, and the activity it names is built with that same
 * intent. Its laid-out window is walked to print its texts and is then drawn into a PNG. Nothing
 * is asserted beyond the manifest having a launcher activity.
 */
package com.dorvedor.advancedlock;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the phone's launcher would: the MAIN/LAUNCHER activity of the manifest,
 * resolved through the package manager. Prints the texts on its screen and writes
 * target/main_screen.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// setPackage limits the resolution to this app's own activities.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(launcher, 0);
		assertNotNull("no launcher activity in the manifest", info);
		// Making the intent explicit gives the activity the same intent a launcher would deliver.
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(
				Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
				.setup().get();
		View root = activity.getWindow().getDecorView();
		System.out.println("Started " + info.activityInfo.name);
		print(root);
		// setup has laid the window out at screen size, so the bitmap matches it; NATIVE graphics
		// mode makes draw put real pixels into it.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
				Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(shot));
		// The relative path is resolved against the directory the test runs in.
		FileOutputStream out = new FileOutputStream("target/main_screen.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to target/main_screen.png");
	}

	private static void print(View v) {
		// Visits views depth first; an invisible view is skipped together with everything inside
		// it, and only non-empty texts are printed.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
