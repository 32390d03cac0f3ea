/*
 * OK handler of the first-run calibration dialog: it clears the running averages and sample count,
 * sets calibrating with collecting off, and starts a 3 s CalibrationTimer whose ticks turn
 * collection on.
 */
package com.lordetec.quakeguard;

import android.content.DialogInterface;

class CalibrationConfirmListener implements DialogInterface.OnClickListener {
	final QuakeGuardMainActivity activity;
	
	CalibrationConfirmListener(QuakeGuardMainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		//start calibrating
		activity.calibSamples = 0;
		activity.offsetX = 0;
		activity.offsetY = 0;
		activity.offsetZ = 0;		    		
		activity.collecting = false;
		activity.calibrating = true;
		//start 3 second timer
		activity.startCalibrationTimer(3000);
	}
}
