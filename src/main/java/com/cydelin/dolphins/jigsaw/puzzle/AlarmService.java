/*
 * Arms and cancels the one-shot wake-up alarm that drives AlarmReceiver. Both methods build an
 * equal broadcast intent: same receiver class, the package name as action, and request code 0. So
 * stopAlarm cancels what startAlarm set, and the action is the one AlarmReceiver checks before
 * unlocking a puzzle.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;

public class AlarmService {
	public AlarmManager am;
	public PendingIntent mAlarmSender;
	public Context context;

	public AlarmService(Context context) {
		this.context = context;
	}

	public void startAlarm() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, 1);

		// Next notification fires 34, 24 or 14 hours from now, depending on the hour of the day
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(context.getPackageName());
		mAlarmSender = PendingIntent.getBroadcast(context, 0, intent, 0 );

		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The chosen delay puts the alarm in hours 10 to 19 of the next day, absent clock changes:
		// 08:00 + 34 h is 18:00, 15:00 + 24 h is 15:00, 21:00 + 14 h is 11:00.
		int hour = cal.get(Calendar.HOUR_OF_DAY);

		final int DAY_IN_HOURS = 24;
		int triggerAfter;

		if(hour < 10)
			triggerAfter = DAY_IN_HOURS + 10;
		else if(hour < 20)
			triggerAfter = DAY_IN_HOURS;
		else
			triggerAfter = DAY_IN_HOURS - 10;

		// The largest delay, 34 h, is 122,400,000 ms, which still fits in int arithmetic.
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + triggerAfter * 60 * 60 * 1000, mAlarmSender);
	}

	public void stopAlarm() {

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(context.getPackageName());
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		am.cancel(sender);
	}

}
