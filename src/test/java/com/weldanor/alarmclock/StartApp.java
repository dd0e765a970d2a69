/*
 * Finds the activity the manifest names as launcher through the package manager, the way a home
 * screen would, builds it with native graphics and renders its window into a PNG file.
 */
package com.weldanor.alarmclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (README): launches the activity that the manifest names as launcher, as the launcher
 * does, and saves a picture of its screen as target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		final Intent launch = context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		// asSubclass fails at once if the launcher class is not an Activity.
		final Class<? extends Activity> launcher = Class.forName(
				launch.getComponent().getClassName()).asSubclass(Activity.class);
		final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Drains posted work so layout is done and the view has its final size before drawing.
		ShadowLooper.idleMainLooper();

		final View screen = activity.getWindow().getDecorView();
		// Sized from the decor view's laid-out width and height; a zero size would make
		// createBitmap throw.
		final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, so target/ must already exist
		// there.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved the launcher screen of " + launcher.getName() + " as target/start.png");
	}
}
