/*
 * Times one calibration pass: its ticks turn on sample collection, and at the end the averaged
 * offsets are accepted only if both the x and y averages are under 0.5 m/s^2 in magnitude.
 * Accepted offsets are shown and calibrating ends; otherwise offsets and count are reset and the
 * same timer restarts, so calibration repeats until that check passes.
 */
package com.lordetec.quakeguard;

import android.os.CountDownTimer;
import android.widget.Toast;

class CalibrationTimer extends CountDownTimer {
	final QuakeGuardMainActivity activity;
	
	CalibrationTimer(QuakeGuardMainActivity activity, long millisInFuture,
			long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.activity = activity;
	}

	@Override
	public void onFinish() {
		//end calibration
		
		if ((Math.abs(activity.offsetX) < 0.5) && (Math.abs(activity.offsetY) < 0.5)){
			activity.collecting = false;
			activity.calibrating = false;
			activity.offsetText.setText(" " + String.format("%4.1f",activity.offsetX * 100) + " " + String.format("%4.1f",activity.offsetY * 100) + " " + String.format("%4.1f",activity.offsetZ * 100));
			Toast.makeText(activity.getApplicationContext(), R.string.CalibrationSuccessL, Toast.LENGTH_SHORT).show();
			} else {
				activity.calibSamples = 0;
				activity.offsetX = 0;
				activity.offsetY = 0;
				activity.offsetZ = 0;		    		
				activity.collecting = false;
				activity.calibrating = true;
				//restart the timer
				start();
			}
	}

	@Override
	public void onTick(long millisUntilFinished) {
		//start collecting samples
		activity.collecting = true;
	}
}
