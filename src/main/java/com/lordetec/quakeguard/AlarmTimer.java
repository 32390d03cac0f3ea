/*
 * Drives the 60-second alarm display for QuakeGuardMainActivity: each one-second tick flips
 * alarmText between the earthquake text and empty, and ticks with under 3 s left pause the looping
 * alarm tone. When it finishes, clearing triggered lets the activity detect again.
 */
package com.lordetec.quakeguard;

import android.os.CountDownTimer;

class AlarmTimer extends CountDownTimer {
	final QuakeGuardMainActivity activity;

	AlarmTimer(QuakeGuardMainActivity activity, long millisInFuture,
			long countDownInterval) {
		super(millisInFuture, countDownInterval);		
		this.activity = activity;
	}

	@Override
	public void onFinish() {
		//stop alarm
		activity.triggered = false;
		activity.alarmText.setText("");
	}

	@Override
	public void onTick(long millisUntilFinished) {
		//toggle alarm sign
	    if (activity.alarmText.getText().length() == 0) {
	    	activity.alarmText.setText(R.string.EarthquakeL);
	    } else {
	    	activity.alarmText.setText("");
	    }
	    //pause alarm tone when less than 3s of alarming left
		if (millisUntilFinished < 3000) {
			activity.alarmPlayer.pause();
		}
	}
	

}
