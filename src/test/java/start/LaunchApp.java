/*
 * Launches the app the way Android would and prints the visible texts of the first screen, then
 * saves a PNG of it under target. It resolves the launcher activity from the package manager
 * rather than naming it. It then waits for a background task to fill the latest-apps grid before
 * drawing. NATIVE graphics mode makes Robolectric draw real pixels into the bitmap.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.cydelin.dolphins.jigsaw.puzzle.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android does (the manifest's application, then its launcher activity), prints
 * the texts of the first screen and saves a PNG of it: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The launch intent carries the component of the manifest's launcher activity.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
		// the latest apps arrive from a background task
		GridView latestApps = (GridView) activity.findViewById(R.id.latestAppsGrid);
		// This waits at most 100 × 50 ms, about five seconds. The sleep lets the background task
		// run, and each idle delivers any result it posted. If the adapter is still null after
		// that, the screen is captured without it.
		for (int i = 0; i < 100 && latestApps.getAdapter() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println(app.getClass().getName() + " started " + activity.getClass().getName() + ":");
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		// The bitmap takes the decor view's size from the layout done by setup().
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/start-screen.png");
	}

	/**
	 * Walks the views depth first. isShown also requires every ancestor to be visible, and buttons
	 * count as TextViews, so their labels print too.
	 */
	static void printTexts(View view) {
		if (view instanceof TextView && view.isShown())
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
