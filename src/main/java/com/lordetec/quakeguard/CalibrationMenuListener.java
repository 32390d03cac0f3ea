/*
 * OK handler of the calibration dialog opened from the options menu; it resets the offsets and
 * sample count exactly as the first-run dialog does and starts the 3 s calibration timer.
 */
package com.lordetec.quakeguard;

import android.content.DialogInterface;

class CalibrationMenuListener implements DialogInterface.OnClickListener {
	final QuakeGuardMainActivity activity;
	
	CalibrationMenuListener(QuakeGuardMainActivity activity) {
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
