/*
 * Runs the launcher screen. Two buttons open PuzzlesByCategory for "pack1" or "pack2", and the
 * unlock alarm is re-armed while the counter shows locked puzzles remain. AdHelper is created
 * early so native ads begin loading before a grid needs them. A background task fills a grid of
 * other apps from LatestAppsParser, and tapping an app opens its store link. When the parser calls
 * onImageLoaded, the interstitial image appears in a dialog that opens a store page when tapped.
 */
package start;

import static com.cydelin.dolphins.jigsaw.puzzle.UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.cydelin.dolphins.jigsaw.puzzle.AlarmService;
import com.cydelin.dolphins.jigsaw.puzzle.PuzzlesByCategory;
import com.cydelin.dolphins.jigsaw.puzzle.R;
import com.cydelin.dolphins.jigsaw.puzzle.UIApplication;
import com.cydelin.dolphins.jigsaw.puzzle.latestApps.LatestAppsGridAdapter;
import com.cydelin.dolphins.jigsaw.puzzle.latestApps.LatestAppsParser;

/**
 * The launcher: the two categories, the latest apps, and the daily unlock alarm.
 */
public class StartActivity extends Activity implements LatestAppsParser.ILoadImage {

	GridView latestAppsGrid;
	LatestAppsParser latestAppsParser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);

		findViewById(R.id.btnPack1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCategory("pack1");
			}
		});
		findViewById(R.id.btnPack2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCategory("pack2");
			}
		});

		// Armed while puzzles remain to unlock, by AlarmReceiver's condition on the counter.
		if (UIApplication.prefs.getInt("Brojac", FIRST_INDEX_OF_LOCKED_PUZZLE) <= UIApplication.totalNumOfPuzzles - FIRST_INDEX_OF_LOCKED_PUZZLE - 1) {
			AlarmService alarm = new AlarmService(this);
			// Any armed broadcast is cancelled before a new one is armed, so opening the screen
			// again leaves a single alarm.
			alarm.stopAlarm();
			alarm.startAlarm();
		}

		// Created here so later getInstance calls from the grids reuse the same instance and its
		// ad list.
		AdHelper.getInstance(this);

		latestAppsGrid = (GridView) findViewById(R.id.latestAppsGrid);
		latestAppsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes appMarketLinks, which is passed to the adapter in the same
				// order as the titles.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(latestAppsParser.appMarketLinks.get(position))));
			}
		});
		latestAppsParser = new LatestAppsParser(this, this);
		// Started only after the parser exists, because the task reads it.
		new LatestAppsTask().execute();
	}

	void openCategory(String categoryName) {
		Intent intent = new Intent(this, PuzzlesByCategory.class);
		intent.putExtra("categoryName", categoryName);
		startActivity(intent);
	}

	/** Reads the latest apps off the main thread, keeping the server's XML for offline starts. */
	class LatestAppsTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The server XML is saved only when parseXML returns 1.
				if (latestAppsParser.parseXML(StartActivity.this) == 1)
					LatestAppsParser.saveXMLFromServer(StartActivity.this, LatestAppsParser.serverXMLLocation, LatestAppsParser.file);
				return true;
			} catch (Exception e) {
				// Any exception leaves the grid without an adapter, because onPostExecute only
				// sets one when the result is true.
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean loaded) {
			// onPostExecute runs on the UI thread, so the grid can be updated directly here.
			if (loaded)
				latestAppsGrid.setAdapter(new LatestAppsGridAdapter(StartActivity.this, latestAppsParser.appTitles,
						latestAppsParser.appIconLinks, latestAppsParser.appMarketLinks));
		}
	}

	@Override
	public void onImageLoaded() {
		// Posting to the UI thread lets the dialog be built correctly whichever thread the parser
		// calls back on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ImageView interstitial = new ImageView(StartActivity.this);
				interstitial.setImageBitmap(LatestAppsParser.interstitialBitmap);
				final AlertDialog dialog = new AlertDialog.Builder(StartActivity.this).setView(interstitial).show();
				interstitial.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is dismissed before the store intent starts, so it does not
						// stay open behind it.
						dialog.dismiss();
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
								+ UIApplication.prefs.getString("interstitialAdPackageName", ""))));
					}
				});
			}
		});
	}
}
