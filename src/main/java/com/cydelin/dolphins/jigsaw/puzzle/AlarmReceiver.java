/*
 * Unlocks one puzzle per alarm and announces it with a notification that shows the puzzle's
 * picture. It restores the static counter brojacNotifikacija from a file backup or from
 * preferences, maps it to an image in one of two asset packs, and then acts on the action. On the
 * app's own alarm action it saves that puzzle as NONE, increments the counter, stores it in both
 * places and arms the next alarm through AlarmService. On boot it only re-arms the alarm. Once the
 * counter passes totalNumOfPuzzles - FIRST_INDEX_OF_LOCKED_PUZZLE - 1, nothing happens, so the
 * chain of alarms ends.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import static com.cydelin.dolphins.jigsaw.puzzle.UIApplication.FIRST_INDEX_OF_LOCKED_PUZZLE;
import static com.cydelin.dolphins.jigsaw.puzzle.UIApplication.brojacNotifikacija;
import static com.cydelin.dolphins.jigsaw.puzzle.UIApplication.totalNumOfPuzzles;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;

import java.io.IOException;
import java.io.InputStream;

import start.StartActivity;

public class AlarmReceiver extends BroadcastReceiver {

	InputStream bg;
	public Bitmap pozadina;
	public Bitmap bitmap;
	@Override
	public void onReceive(Context context, Intent intent) {

		// Local handle on the "shared_prefs" file, used as the fallback when reading the backup
		// throws and to persist the new counter at the end.
		SharedPreferences sharedPreferences = ((UIApplication) context.getApplicationContext()).getSharedPreferences(
				"shared_prefs", Context.MODE_PRIVATE);
		try {
		// backup[0] is taken as the counter and backup[1] as the puzzle total it was saved with,
		// matching the "counter+total" string written at the end.
		int backup[] = ((UIApplication) context.getApplicationContext()).readFromFile();
			// The file value wins only if both numbers are positive and the saved total still
			// equals the current one; after the number of puzzles changes, the preference value is
			// used instead.
			if(backup[0]>0 && backup[1]>0 && UIApplication.totalNumOfPuzzles == backup[1])
				brojacNotifikacija = backup[0];
			else
				brojacNotifikacija = UIApplication.prefs.getInt("Brojac", FIRST_INDEX_OF_LOCKED_PUZZLE);
		} catch (Exception e) {
			brojacNotifikacija = sharedPreferences.getInt("Brojac", FIRST_INDEX_OF_LOCKED_PUZZLE);
		}

		// Example: with 40 puzzles and a first locked index of 10, counters 0 to 29 proceed; at 30
		// no picture, notification or new alarm is made.
		if (brojacNotifikacija <= totalNumOfPuzzles - FIRST_INDEX_OF_LOCKED_PUZZLE - 1)
			if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)
					|| intent.getAction().equalsIgnoreCase(context.getPackageName())) {
				AssetManager assets = context.getAssets();

				// The first half of the counters maps straight to pack1 file names, zero-padded to
				// two digits: counter 7 opens "categories/pack1/07.jpg".
				if (brojacNotifikacija < totalNumOfPuzzles / 2) {
					try {
						if (brojacNotifikacija < 10)
							bg = assets
									.open("categories/pack1/0" + brojacNotifikacija + ".jpg");
						else
							bg = assets.open("categories/pack1/" + brojacNotifikacija + ".jpg");

					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {

					try {
						// The second half maps into pack2 by (counter +
						// FIRST_INDEX_OF_LOCKED_PUZZLE) modulo half the total. With 40 puzzles and
						// a first locked index of 10, counter 25 gives 35 % 20 = 15 and opens
						// "categories/pack2/15.jpg". Only results below 10 get the leading zero.
						if ((brojacNotifikacija + FIRST_INDEX_OF_LOCKED_PUZZLE) % (totalNumOfPuzzles / 2) < 10) {
							Log.e("putanaja1: ", "categories/pack2/0" + ((brojacNotifikacija + FIRST_INDEX_OF_LOCKED_PUZZLE)
									% (totalNumOfPuzzles / 2)) + ".jpg");
							bg = assets.open("categories/pack2/0" + ((brojacNotifikacija + FIRST_INDEX_OF_LOCKED_PUZZLE)
									% (totalNumOfPuzzles / 2)) + ".jpg");
						} else {

							Log.e("putanaja2: ", "categories/pack2/" + ((brojacNotifikacija + FIRST_INDEX_OF_LOCKED_PUZZLE)
									% (totalNumOfPuzzles / 2)) + ".jpg");
							bg = assets.open("categories/pack2/" + ((brojacNotifikacija + FIRST_INDEX_OF_LOCKED_PUZZLE)
									% (totalNumOfPuzzles / 2)) + ".jpg");
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
				pozadina = BitmapFactory.decodeStream(bg);
				try {
					if (bg != null)
						bg.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Scheduled alarms do not survive a reboot, so on boot the next alarm is armed
				// again without unlocking anything or notifying.
				if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
					if (brojacNotifikacija <= totalNumOfPuzzles - FIRST_INDEX_OF_LOCKED_PUZZLE - 1) {
						AlarmService alarm = new AlarmService(context);
						alarm.stopAlarm();
						alarm.startAlarm();
					}
				} else if (intent.getAction().equalsIgnoreCase(context.getApplicationContext().getPackageName())) {
					// Tapping the notification or its action opens StartActivity as the root of a
					// fresh task; NEW_TASK is required when an activity is started from a
					// receiver's context.
					Intent startActivityIntent = new Intent(context, StartActivity.class);
					startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, startActivityIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					NotificationManager notificationManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);

					// Same split as the image choice above, so the text names the pack the picture
					// came from.
					if (brojacNotifikacija < totalNumOfPuzzles / 2) {
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher)
								.setContentTitle(context.getString(R.string.notification_puzzle_available))
								.setContentText(context.getString(R.string.notification_part1) + " " + context.getString(R.string.catPack1Title).toUpperCase()
										+ " " + context.getString(R.string.notification_part2))
								.setAutoCancel(true).setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.android_marshmallow))
								.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(pozadina));
						mBuilder.setContentIntent(contentIntent);
						mBuilder.addAction(R.drawable.ic_launcher,
								context.getString(R.string.notification_icon_text) + " " + context.getString(R.string.app_name), contentIntent);
						// The fixed id makes each new unlock notification replace the previous
						// one. Afterwards the announced puzzle is saved as NONE, which
						// CustomPuzzleGridAdapter draws without the lock overlay it shows for
						// LOCKED.
						notificationManager.notify(1250, mBuilder.build());

						((UIApplication) context.getApplicationContext()).savePuzzleGameState(context,
								((UIApplication) context.getApplicationContext()).path("pack1"), brojacNotifikacija,
								PuzzleGameState.NONE);
					} else {
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher)
								.setContentTitle(context.getString(R.string.notification_puzzle_available))
								.setContentText(context.getString(R.string.notification_part1) + " " + context.getString(R.string.catPack2Title).toUpperCase()
										+ " " + context.getString(R.string.notification_part2))
								.setAutoCancel(true).setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.android_marshmallow))
								.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(pozadina));
						mBuilder.setContentIntent(contentIntent);
						mBuilder.addAction(R.drawable.ic_launcher,
								context.getString(R.string.notification_icon_text) + " " + context.getString(R.string.app_name), contentIntent);
						// The pack2 puzzle index saved next repeats the modulo used for its image
						// path, so the state and the picture refer to the same puzzle.
						notificationManager.notify(1250, mBuilder.build());
						((UIApplication) context.getApplicationContext()).savePuzzleGameState(context,
								((UIApplication) context.getApplicationContext()).path("pack2"),
								(brojacNotifikacija + FIRST_INDEX_OF_LOCKED_PUZZLE) % (totalNumOfPuzzles / 2),
								PuzzleGameState.NONE);
					}

					PuzzlesByCategory.refreshOnBack = false;
					AlarmService alarm = new AlarmService(context);
					// The counter advances only after a notification was posted. The next alarm is
					// armed only while the new value is still in range, so after the last puzzle
					// no further alarm is set.
					brojacNotifikacija++;
					if (brojacNotifikacija <= totalNumOfPuzzles - FIRST_INDEX_OF_LOCKED_PUZZLE - 1) {
						// Cancelling first drops any pending alarm with the same intent before the
						// new one is set.
						alarm.stopAlarm();
						alarm.startAlarm();
					}
					// Stored in preferences and in the backup file as "counter+total"; the total
					// lets a later read discard the file once the number of puzzles has changed.
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putInt("Brojac", brojacNotifikacija);
					editor.commit();
					editor.apply();
					((UIApplication) context.getApplicationContext()).writeToFile(String.valueOf(brojacNotifikacija) + "+" + totalNumOfPuzzles);
				}
			}

	}
}
