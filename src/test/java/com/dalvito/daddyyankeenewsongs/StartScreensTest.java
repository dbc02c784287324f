/*
 * Launches each of the three start screens through its MAIN/LAUNCHER manifest entry, using
 * TestDevice, which also waits for the playlist rows. Each screen's window is then drawn into a
 * 480×800 bitmap and written to target/screens/ under the activity's simple name.
 */
package com.dalvito.daddyyankeenewsongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens each launcher screen as Android does, from the manifest's MAIN/LAUNCHER entry,
 * lets its playlist load, and leaves a picture of it in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreensTest
{
	@Test
	public void audio253226() throws Exception
	{
		open(Audio253226.class);
	}

	@Test
	public void audio409741() throws Exception
	{
		open(Audio409741.class);
	}

	@Test
	public void audio409748() throws Exception
	{
		open(Audio409748.class);
	}

	private static void open(Class<? extends Activity> screen) throws Exception
	{
		try (TestDevice device = new TestDevice())
		{
			Activity activity = device.launch(screen);

			View window = activity.getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			// The decor view is measured and laid out at exactly the bitmap's size, 480×800,
			// before drawing, so the picture covers the whole bitmap.
			window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			window.layout(0, 0, 480, 800);
			window.draw(new Canvas(picture));
			// Creates the output folder when it is missing; the return value is ignored because an
			// existing folder is fine.
			new File("target/screens").mkdirs();
			try (FileOutputStream out = new FileOutputStream("target/screens/" + screen.getSimpleName() + ".png"))
			{
				// compress returns false if the PNG could not be written, which fails the test.
				assertEquals(true, picture.compress(Bitmap.CompressFormat.PNG, 100, out));
			}
		}
	}
}
