/*
 * Tests the start screen: its category buttons, its alarm, and the latest-apps grid with its
 * interstitial dialog. Background tasks are held in a list rather than run. start() builds the
 * activity, sets where the latest apps are read from, then runs the held tasks and idles the main
 * looper. That order lets serverXMLLocation be set after the activity is created but before its
 * task reads it. One test serves XML from a local HttpServer, then stops it to show the cached
 * copy is used on the next start.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.cydelin.dolphins.jigsaw.puzzle.PuzzlesByCategory;
import com.cydelin.dolphins.jigsaw.puzzle.R;
import com.cydelin.dolphins.jigsaw.puzzle.UIApplication;
import com.cydelin.dolphins.jigsaw.puzzle.latestApps.LatestAppsParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/**
	 * The third entry links to the app's own package, so it must be left out, and the
	 * interstitial's link and icon name match the first entry.
	 */
	static final String SERVER_XML = "<latestApps firstInterstitialMarketLink=\"market://details?id=com.example.kids.quiz\""
			+ " firstInterstitialIconLink=\"icons/quiz.png\">"
			+ "<latestApp appIconLink=\"quiz.png\" marketLink=\"market://details?id=com.example.kids.quiz\"><appTitle en=\"Quiz\"/></latestApp>"
			+ "<latestApp appIconLink=\"race.png\" marketLink=\"market://details?id=com.example.kids.race\"><appTitle en=\"Puzzle Race\"/></latestApp>"
			+ "<latestApp appIconLink=\"own.png\" marketLink=\"market://details?id=com.cydelin.dolphins.jigsaw.puzzle\"><appTitle en=\"Own\"/></latestApp>"
			+ "</latestApps>";

	final List<Runnable> backgroundWork = new ArrayList<Runnable>();

	@Before
	public void holdBackgroundWork() {
		// Every test starts with AsyncTasks queued here rather than run.
		ShadowPausedAsyncTask.overrideExecutor(backgroundWork::add);
	}

	/** Starts the app's launcher, with the latest apps read from serverXMLLocation. */
	StartActivity start(String serverXMLLocation) {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		// A null location leaves the static location as it was.
		if (serverXMLLocation != null)
			LatestAppsParser.serverXMLLocation = serverXMLLocation;
		for (Runnable work : backgroundWork)
			work.run();
		// Clearing the list keeps a later start() from running this start's tasks a second time.
		backgroundWork.clear();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static List<String> shownTitles(StartActivity activity) {
		GridView grid = (GridView) activity.findViewById(R.id.latestAppsGrid);
		List<String> titles = new ArrayList<String>();
		// Returns an empty list while the grid has no adapter.
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++)
			titles.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.latestAppTitle)).getText().toString());
		return titles;
	}

	@Test
	public void startScreenOpensACategoryAndArmsTheAlarmWhilePuzzlesRemain() {
		AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
		StartActivity activity = start(null);
		assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());

		activity.findViewById(R.id.btnPack2).performClick();
		Intent category = shadowOf(activity).getNextStartedActivity();
		assertEquals(PuzzlesByCategory.class.getName(), category.getComponent().getClassName());
		assertEquals("pack2", category.getStringExtra("categoryName"));

		// once the counter is past the last locked puzzle, no alarm is armed
		alarmManager.cancelAll();
		// The value 15 is stored under "Brojac" before the next start.
		UIApplication.editor.putInt("Brojac", 15).commit();
		start(null);
		assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
	}

	@Test
	@Config(qualifiers = "de")
	public void latestAppsFromTheBundledAssetInTheDevicesLanguage() {
		// With no location set, the titles come from the bundled asset.
		StartActivity activity = start(null);
		// at most 3, the app's own entry left out, "en" where the language has no title
		assertEquals(Arrays.asList("Malbuch", "Memory Game", "Formen"), shownTitles(activity));

		GridView grid = (GridView) activity.findViewById(R.id.latestAppsGrid);
		// Position 1 is the second shown app, and a tap opens its market link with ACTION_VIEW.
		grid.performItemClick(null, 1, 0);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.kids.memory", market.getDataString());
	}

	@Test
	public void latestAppsFromTheServerThenFromItsCacheWithTheInterstitial() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] xml = SERVER_XML.getBytes("UTF-8");
			// The length sent is the byte length of the UTF-8 body.
			exchange.sendResponseHeaders(200, xml.length);
			exchange.getResponseBody().write(xml);
			exchange.close();
		});
		server.start();
		String location = "http://127.0.0.1:" + server.getAddress().getPort() + "/latest_apps.xml";
		// the interstitial's picture, kept from an earlier start
		File pictures = new File(RuntimeEnvironment.getApplication().getFilesDir(), "com.cydelin.dolphins.jigsaw.puzzle/interstitial");
		pictures.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(pictures, "quiz.png"))) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		try {
			assertEquals(Arrays.asList("Quiz", "Puzzle Race"), shownTitles(start(location)));
		} finally {
			server.stop(0);
		}
		// With the server stopped, this start must get the same titles from what the first start
		// kept.
		StartActivity offline = start(location);
		assertEquals(Arrays.asList("Quiz", "Puzzle Race"), shownTitles(offline));

		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Tapping the dialog's view opens the first interstitial's market link.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().performClick();
		assertEquals("market://details?id=com.example.kids.quiz", shadowOf(offline).getNextStartedActivity().getDataString());
	}
}
