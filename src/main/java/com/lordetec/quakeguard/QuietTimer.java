package com.lordetec.quakeguard;

import android.os.CountDownTimer;

/**
 * Gives a two-second delay before arming: its ticks do nothing, and onFinish sets armed, so only
 * then can an above-limit reading start a recording.
 */
class QuietTimer extends CountDownTimer {
	//handle to the main activity
	final QuakeGuardMainActivity activity;
		
	QuietTimer(QuakeGuardMainActivity activity, long millisInFuture,
			long countDownInterval) {		
		super(millisInFuture, countDownInterval);
		this.activity = activity;
	}

	@Override
	public void onFinish() {
		//quiet timer finished
		activity.armed = true;
	}

	@Override
	public void onTick(long millisUntilFinished) {																    
	}
	

}
