/*
 * Runs Robolectric tests of AlarmService and the handling of its broadcast, using
 * ShadowAlarmManager to inspect and fire scheduled alarms. The first test checks the trigger delay
 * for several local hours by moving the default time zone, which restoreTimeZone resets after each
 * test. The next two fire the alarm and check the "Brojac" counter, the per-pack states, the
 * backup file, the notification and re-arming. The last checks that a boot broadcast re-arms the
 * alarm without moving the counter.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.cydelin.dolphins.jigsaw.puzzle.enums.PuzzleGameState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import start.StartActivity;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	UIApplication app;
	ShadowAlarmManager alarms;
	TimeZone timeZone = TimeZone.getDefault();

	@Before
	public void setUp() {
		app = (UIApplication) RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
	}

	@After
	public void restoreTimeZone() {
		TimeZone.setDefault(timeZone);
	}

	@Test
	public void startAlarmArmsOneBroadcastByTheHourAndStopAlarmCancelsIt() {
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// Pairs of the wanted local hour and the expected delay in hours before the alarm
		// triggers.
		int[][] hoursAndDelays = { { 5, 34 }, { 15, 24 }, { 22, 14 } };
		for (int[] hourAndDelay : hoursAndDelays) {
			// Picks the zone offset that makes the local hour the wanted one. If the UTC hour is
			// 20 and 5 is wanted, (5 - 20) % 24 = -15, and adding 24 then taking % 24 gives 9. The
			// second modulo is needed because Java's % keeps the sign.
			int offset = ((hourAndDelay[0] - utcHour) % 24 + 24) % 24;
			// Offsets above 12 are turned negative, so 15 becomes "GMT-9" and 9 becomes "GMT+9".
			TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
			AlarmService alarm = new AlarmService(app);
			alarm.startAlarm();

			List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
			assertEquals(1, scheduled.size());
			assertEquals(SystemClock.elapsedRealtime() + hourAndDelay[1] * 3600000L, scheduled.get(0).triggerAtTime);
			Intent broadcast = shadowOf(scheduled.get(0).operation).getSavedIntent();
			assertTrue(shadowOf(scheduled.get(0).operation).isBroadcastIntent());
			assertEquals(app.getPackageName(), broadcast.getAction());
			assertEquals(AlarmReceiver.class.getName(), broadcast.getComponent().getClassName());

			alarm.stopAlarm();
			assertTrue(alarms.getScheduledAlarms().isEmpty());
			// the armed broadcast itself is cancelled, so it can't fire
			assertTrue(shadowOf(scheduled.get(0).operation).isCanceled());
		}
	}

	/** Fires the armed alarm as AlarmManager does, and returns the counter it leaves. */
	int fireAlarm() {
		// Arms the alarm first so there is one to fire, then idles the main looper so the receiver
		// runs before the counter is read.
		new AlarmService(app).startAlarm();
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		// -1 shows that the counter was never written.
		return UIApplication.prefs.getInt("Brojac", -1);
	}

	PuzzleGameState state(String category, int id) {
		// Reads 10 states, the size of each pack in these tests.
		return app.readPuzzleGameStates(app.path(category), 10)[id];
	}

	@Test
	public void alarmUnlocksTheNextPuzzleNotifiesAndReArmsUntilTheLast() throws Exception {
		NotificationManager notifications = (NotificationManager) app.getSystemService(NotificationManager.class);
		assertEquals(PuzzleGameState.LOCKED, state("pack1", 5));

		// The counter starts at its default 5: firing unlocks pack1's puzzle 5, moves the counter
		// to 6 and writes a backup of 6 and 20.
		assertEquals(6, fireAlarm());
		assertEquals(PuzzleGameState.NONE, state("pack1", 5));
		assertEquals(PuzzleGameState.LOCKED, state("pack1", 6));
		assertEquals(6, app.readFromFile()[0]);
		assertEquals(20, app.readFromFile()[1]);
		assertEquals(1, alarms.getScheduledAlarms().size());
		Notification notification = shadowOf(notifications).getNotification(1250);
		assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).contains("CIRCLES"));
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(StartActivity.class.getName(), opens.getComponent().getClassName());

		// pack2 follows pack1: counter 10 unlocks pack2's puzzle (10 + 5) % 10 = 5
		app.writeToFile("10+20");
		assertEquals(11, fireAlarm());
		assertEquals(PuzzleGameState.NONE, state("pack2", 5));
		assertTrue(shadowOf(notifications).getNotification(1250).extras.getString(Notification.EXTRA_TEXT).contains("TRIANGLES"));

		// the last locked puzzle is pack2's 09; no alarm is armed after it
		app.writeToFile("14+20");
		assertEquals(15, fireAlarm());
		assertEquals(PuzzleGameState.NONE, state("pack2", 9));
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// past the last nothing is posted and the counter stays
		notifications.cancelAll();
		assertEquals(15, fireAlarm());
		assertNull(shadowOf(notifications).getNotification(1250));
	}

	@Test
	public void staleBackupIsNotTrusted() {
		// The backup's total of 30 differs from the 20 puzzles, so the stored counter 7 is used:
		// pack1's puzzle 7 unlocks and pack2's puzzle 7 stays locked.
		UIApplication.editor.putInt("Brojac", 7).commit();
		app.writeToFile("12+30");
		assertEquals(8, fireAlarm());
		assertEquals(PuzzleGameState.NONE, state("pack1", 7));
		assertEquals(PuzzleGameState.LOCKED, state("pack2", (12 + 5) % 10));
	}

	@Test
	public void bootReArmsWithoutMovingTheCounter() {
		UIApplication.editor.putInt("Brojac", 8).commit();
		// After the boot broadcast one alarm is expected, with the counter still 8 and pack1's
		// puzzle 8 still locked.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(8, UIApplication.prefs.getInt("Brojac", -1));
		assertEquals(PuzzleGameState.LOCKED, state("pack1", 8));
	}
}
