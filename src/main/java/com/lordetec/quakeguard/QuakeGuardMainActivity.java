/*
 * Runs an earthquake detector on the accelerometer: each reading is offset-corrected and turned
 * into a z-axis acceleration in g, and once armed, a reading above the acceleration limit starts
 * recording a 128-sample window. A full window goes through FFT.fft, and the summed squared
 * spectral amplitudes between 0.5 and 15 Hz are compared with the PSD limit to raise the alarm.
 * The timer classes and dialog listeners change this activity's package-private fields directly:
 * QuietTimer sets armed, the calibration listeners and CalibrationTimer drive calibrating,
 * collecting and the offsets, and AlarmTimer clears triggered. Limits, offsets and the log choice
 * persist in shared preferences, read in onCreate and written in onPause and onStop.
 */
package com.lordetec.quakeguard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.Sensor;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Registered both as the accelerometer listener and as the listener of both seek bars, so the seek
 * bar callbacks tell the bars apart by view id.
 */
public class QuakeGuardMainActivity extends Activity implements SensorListener, OnSeekBarChangeListener {
	private AdView adView;
	
	TextView accelText = null;
	TextView limitText = null;
	TextView alarmText = null;
	TextView offsetText = null;
	
	CheckBox logCheckBox = null;
	TextView psdText = null;
	
	PowerManager powerManager;
	WakeLock wakeLock;
	SensorManager sensorManager;
	Sensor accelerometer;
	
	SharedPreferences prefs;
	
	//flag: alarm is armed
	boolean armed = false;
	//flag: is calibration in progress
	boolean calibrating = false;
	/**
	 * Turned on by CalibrationTimer ticks; while calibrating, only readings arriving with this set
	 * are averaged into the offsets.
	 */
	boolean collecting = false;
	//flag: is alarm state active
	boolean triggered = false;
	
	/**
	 * True while a 128-sample window is being filled after an armed reading exceeded accelLimit;
	 * cleared when the window is full.
	 */
	boolean recording = false;
	
	/**
	 * Number of readings already averaged into the offsets; the running mean weights the old
	 * offset by it.
	 */
	int calibSamples;
	/**
	 * Mean raw accelerometer values in m/s^2 measured during calibration, subtracted from every
	 * later reading, shown times 100 and saved to preferences.
	 */
	double offsetX;
	double offsetY;
	double offsetZ;
	
	CountDownTimer alarmTimer = null;
	CountDownTimer quietTimer = null;	
	CountDownTimer calibTimer = null;
	
    /**
     * Window of accelerations in g, filled in order by sampleIndex; its length must stay a power
     * of two for FFT.fft.
     */
    static public Complex[] samples = new Complex[128];
    private Complex[] fftOutput = new Complex[128];
    private double[] magnitudes = new double[128];
    /**
     * Extremes of the current window, reset to opposite infinities when a recording starts so that
     * the first sample sets both.
     */
    public static double maxAccel = 0;
    public static double minAccel = 0;
    
    /**
     * Width of one FFT bin in Hz: 50 samples per second over 128 samples gives 0.390625 Hz.
     */
    double freqStep; 
    
    private int sampleIndex = 0;
	
	/**
	 * accelLimit starts a recording; psdLimit is the band power a finished window must exceed to
	 * trigger the alarm.
	 */
	double accel;
	double accelLimit;
	double psdLimit;
		
	
	
	/**
	 * Each start helper cancels a still-running timer of its kind before starting a new one with a
	 * 1 s tick, so repeated calls never leave two of the same kind counting.
	 */
	private void startAlarmTimer(int millis) {
		if (alarmTimer != null) {
			alarmTimer.cancel();
		}
		alarmTimer = new AlarmTimer(this, millis, 1000).start();
	}
	
	/**
	 * Package-private because the calibration dialog listeners call it.
	 */
	final void startCalibrationTimer(int millis) {
		if (calibTimer != null) {
			calibTimer.cancel();
		}
		calibTimer = new CalibrationTimer(this, millis, 1000).start();
	}
	
	private void startQuietTimer(int millis) {
		if (quietTimer != null) {
			quietTimer.cancel();
		}
		quietTimer = new QuietTimer(this, millis, 1000).start();
	}
	
	/**
	 * Created looping in onCreate, started on trigger, and paused by AlarmTimer near its end or by
	 * switching the toggle off.
	 */
	MediaPlayer alarmPlayer = null;
	
	
	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(int sensor, float[] values) {
		
		// Only accelerometer events are handled; values hold x, y and z in m/s^2.
		if (sensor != SensorManager.SENSOR_ACCELEROMETER) return;
				
		double ax = values[0];
		double ay = values[1];
		double az = values[2];			
		
		if (calibrating) {
			if (collecting) {
				// Running mean: new = (x + old·n)/(n+1); e.g. readings 0.1 then 0.3 give 0.1 after
				// the first and (0.3 + 0.1·1)/2 = 0.2 after the second.
				offsetX = (ax + offsetX * calibSamples) / (calibSamples+1);								
				offsetY = (offsetY * calibSamples + ay) / (calibSamples+1);								
				offsetZ = (offsetZ * calibSamples + az) / (calibSamples+1);
				calibSamples++;
			}						
		} else {
			
			//remove offsets			
			ax -= offsetX;
			// The offsets are raw readings taken at rest, gravity included, so a device resting as
			// it was during calibration reads close to zero on every axis.
			ay -= offsetY;
			az -= offsetZ; 
			
			//convert from m/s^2 to g
			accel = az / SensorManager.STANDARD_GRAVITY;
			//round acceleration to 3 digits
			accel = Math.round(accel * 1000.0) / 1000.0;
						
			// While the alarm sounds, readings are ignored entirely: no recording, display update
			// or re-trigger until AlarmTimer clears triggered.
			if (!triggered) {
				
				// Every armed reading above the limit resets sampleIndex, so a window completes
				// only after 127 further readings with none above the limit, and it starts with
				// the last such reading.
				if (accel > accelLimit) {
					if (armed) {
						//start recording
						recording = true;
						sampleIndex = 0;
						maxAccel = Double.NEGATIVE_INFINITY;
						minAccel = Double.POSITIVE_INFINITY;
					}
				}
				
				if (recording) {
					if (accel > maxAccel) {
						maxAccel = accel;
					}
					if (accel < minAccel) {
						minAccel = accel;
					}
					// The imaginary part is zero because the FFT input is the real acceleration
					// series.
					samples[sampleIndex] = new Complex(accel,0);
					sampleIndex++;
					// Ending the recording here means the next reading only records if it starts a
					// new window.
					if (sampleIndex == samples.length) {
						recording = false;
						
					    fftOutput = FFT.fft(samples);
					    
					    //sum of power spectral densities within 0.5-15 Hz
					    double psdSum = 0;
					    
					    // Bins 0 to 64 span 0 Hz up to 25 Hz (64 × 0.390625), the half of a real
					    // signal's spectrum holding distinct values.
					    for (int i = 0; i < 65; i++) {
					    	
					    	freqStep = 50.0 / 128.0;
					    	
					    	magnitudes[i] = fftOutput[i].getMagnitude();
					    		
					    	//calculate the power spectral density
					    	magnitudes[i] = 2 * magnitudes[i] / 128;
					    	if (i == 0) magnitudes[0] = magnitudes[0] / 2;
					    	//sum spectral density components for 0.5-15 Hz range
					    	if ( (i * freqStep >= 0.5) && (i * freqStep <= 15)) {
					    		psdSum += magnitudes[i]*magnitudes[i];
					    	}
					    				    			    				
					    }
					    
					    // With logging on, each completed window writes one text file holding the
					    // raw samples, their spectrum and the band sum.
					    if (logCheckBox.isChecked()) {					    								
							String storageState = Environment.getExternalStorageState();
							String filename = null;
							FileWriter logWriter = null;
							
							SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
							Date dt = new Date();
								
							if (Environment.MEDIA_MOUNTED.equals(storageState)) {
								// The name comes from the current local time to the second, inside
								// a QuakeGuard folder on external storage; nothing is written
								// unless storage is mounted.
								filename = "/QuakeGuard/" + sdf.format(dt) + "_raw.txt";
								File logFile = new File(Environment.getExternalStorageDirectory(), filename);
								// Creates the folder on first use, since FileWriter cannot open a
								// file whose directory does not exist.
								logFile.getParentFile().mkdirs();
								try {
									logWriter = new FileWriter(logFile);
									
									logWriter.write("f =\t" + Integer.toString(50) + "\r\n");
									logWriter.write("n =\t" + Integer.toString(128) + "\r\n");
									logWriter.write("a max=\t" + Double.toString(maxAccel) + "\r\n");
									logWriter.write("a min=\t" + Double.toString(minAccel) + "\r\n");
									for (int i = 0; i < samples.length; i++) {
										// Each sample is stamped i·20 ms, the 50 Hz spacing the
										// spectrum calculation assumes.
										logWriter.write(Integer.toString(i * 20) + " ms" + " \t" + Double.toString(samples[i].getReal()) + "\r\n");
									}
									logWriter.write("df=\t" + Double.toString(freqStep) + "\r\n");
									logWriter.write("Lo f=\t" + Double.toString(0.5) + "\r\n");
									logWriter.write("Hi f=\t" + Double.toString(15) + "\r\n");
									for (int i = 0; i < 65; i++) {
										
										logWriter.write(String.format("%2.2f",i * freqStep) + " Hz" + " \t" + Double.toString(magnitudes[i]) + "\r\n");
									}
									logWriter.write("SS=\t" + Double.toString(psdSum) + "\r\n");
									logWriter.flush();
									logWriter.close();
								} catch (IOException ex) {
									try {
										if (logWriter != null) logWriter.close();
									} catch (IOException e) {
									}
								}
							}
						}
					    
					    // E.g. with the default limit of 0.001, a single in-band bin of amplitude
					    // 0.04 g gives 0.0016 and triggers.
					    if (psdSum > psdLimit) {
					    	//set triggered flag
					    	triggered = true;
					    }					    
					} 
				} 
				
				// The display is only updated outside a recording, so it keeps the last shown
				// value while a window fills.
				if (!recording) {
					accelText.setText(String.format("%1.3f",accel));                                
				}               
				// Runs in the same reading that set triggered; from the next reading on, the
				// !triggered guard keeps the player and timer from being restarted.
				if (triggered) {
					alarmPlayer.start();	                    	
					startAlarmTimer(60000);
				}
				
			}
		}
	}
		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quake_guard_main);
		
		
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// A dim-screen wake lock keeps the screen on, dimmed, while it is held, so readings keep
		// arriving during monitoring.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "NoSleep");
		//acquired in onCreate and onResume, released once in onPause
		wakeLock.setReferenceCounted(false);
		
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		// Without an accelerometer, the activity shows a message and finishes, and none of the
		// views, player or preferences are set up.
		if (accelerometer != null) {
			
			wakeLock.acquire();
			
			adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");        
			
			LinearLayout layout = findViewById(R.id.mainLayout);
		    
	        layout.addView(adView);
	        
	        adView.loadAd(new AdRequest());
	
	        // Looping, so the tone lasts until something pauses it.
	        alarmPlayer = MediaPlayer.create(this.getApplicationContext(), R.raw.alarm);
		    alarmPlayer.setLooping(true);
		    alarmPlayer.setVolume(1, 1);
		    try {
				alarmPlayer.prepare();
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		    		
			logCheckBox = findViewById(R.id.checkBoxLog);
			prefs = getSharedPreferences("quakeguard_settings", Activity.MODE_PRIVATE);
			if (prefs.contains("log")) {
				logCheckBox.setChecked(prefs.getBoolean("log", false));
			}
			
			//setup acceleration limit seekbar
			accelLimit = 0.04f;
			prefs = getSharedPreferences("quakeguard_settings", Activity.MODE_PRIVATE);
			if (prefs.contains("alim")) {				
				accelLimit = prefs.getFloat("alim", 0.04f);
			}
			
			accelText = findViewById(R.id.textViewG);
			limitText = findViewById(R.id.textViewGlim);
			alarmText = findViewById(R.id.textViewAlarm);
			offsetText = findViewById(R.id.textViewAOffsetL);
			psdText = findViewById(R.id.textViewPSDlim);
			
			SeekBar seekBarLimit = findViewById(R.id.seekBaralim);
			// Inverse of the seek bar mapping, progress = (limit − 0.03)/0.01; e.g. 0.07 g gives
			// 4.
			seekBarLimit.setProgress((int)Math.round((accelLimit-0.03f)/0.01f));			
			seekBarLimit.setOnSeekBarChangeListener(this);
			
			
			limitText.setText(String.format("%1.2f",accelLimit));
			
			//setup PSD limit seekbar
			psdLimit = 0.001f;
			prefs = getSharedPreferences("quakeguard_settings", Activity.MODE_PRIVATE);
			if (prefs.contains("sslim")) {				
				psdLimit = prefs.getFloat("sslim", 0.001f);
			}
			SeekBar seekBarPSDLimit = findViewById(R.id.seekBarPSDlim);
			// Progress = (limit − 0.001)/0.001; e.g. the default 0.001 gives 0.
			seekBarPSDLimit.setProgress((int)Math.round((psdLimit-0.001f)/0.001f));			
			seekBarPSDLimit.setOnSeekBarChangeListener(this);
			
			
			psdText.setText(String.format("%1.3f",psdLimit));
			
			
						
			// Only when all three offsets are stored is the device treated as calibrated;
			// otherwise the user is asked to calibrate before first use.
			if (prefs.contains("ax_offset") &&
					prefs.contains("ay_offset") &&
					prefs.contains("az_offset")) {
				//app was calibrated already, retrieve values
				offsetX = prefs.getFloat("ax_offset", 0);
				offsetY = prefs.getFloat("ay_offset", 0);
				offsetZ = prefs.getFloat("az_offset", 1);
				
				// Offsets are shown multiplied by 100 with one decimal each.
				offsetText.setText(" " + String.format("%4.1f",offsetX * 100) + " " + String.format("%4.1f",offsetY * 100) + " " + String.format("%4.1f",offsetZ * 100));
			} else {				
				//create an alert dialog to acknowledge the start of calibration
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	        	alertDialog.setTitle(R.string.CalibrationTitleL);    		    		
	    		alertDialog.setMessage(this.getResources().getString(R.string.CalibrationMessageL));
	    		alertDialog.setButton("OK", new CalibrationConfirmListener(this));    		
	    		alertDialog.setIcon(R.drawable.logo);
	    		alertDialog.show();    		
			}
			
			
		} else {
			Toast.makeText(getApplicationContext(), R.string.AccelNotFoundL, Toast.LENGTH_LONG).show();
			finish();
		}		
	}
	

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 and 2 are matched in onOptionsItemSelected.
		menu.add(Menu.NONE, 1, Menu.NONE, R.string.CalibrationL);
		menu.add(Menu.NONE, 2, Menu.NONE, R.string.ExitL);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		//no ad view when the activity finished without an accelerometer
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			//create an alert dialog to acknowledge the start of calibration
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setTitle(R.string.CalibrationTitleL);    		    		
			alertDialog.setMessage(this.getResources().getString(R.string.CalibrationMessageL));
			alertDialog.setButton("OK", new CalibrationMenuListener(this));    		
			alertDialog.setIcon(R.drawable.logo);
			alertDialog.show();    		
		}
		if (item.getItemId() == 2) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	

	
	@Override
	protected void onPause() {
		sensorManager.unregisterListener(this);		
		//store settings
		Editor editor = prefs.edit();
		// Saves limits, offsets and the log choice under the same keys that onCreate reads back;
		// doubles are stored as floats.
		editor.putFloat("alim", (float) accelLimit);
		editor.putFloat("sslim", (float) psdLimit);
		editor.putFloat("ax_offset", (float) offsetX);
		editor.putFloat("ay_offset", (float) offsetY);
		editor.putFloat("az_offset", (float) offsetZ);
		editor.putBoolean("log", logCheckBox.isChecked());		
		editor.commit();		
		super.onPause();
		wakeLock.release();
	}

	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		switch (seekBar.getId()) {
		  case R.id.seekBaralim:
			  // Progress p maps to 0.03 + 0.01p g, e.g. p = 2 gives 0.05 g; the PSD bar maps to
			  // 0.001 + 0.001p.
			  accelLimit = 0.03 + seekBar.getProgress() * 0.01;
			  limitText.setText(String.format("%1.2f",accelLimit));
			  break;
		  case R.id.seekBarPSDlim:
			  psdLimit = 0.001 + seekBar.getProgress() * 0.001;
			  psdText.setText(String.format("%1.3f",psdLimit));
			  break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
			
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Repeats the onProgressChanged mapping, so the position at release is applied as well.
		switch (seekBar.getId()) {
		  case R.id.seekBaralim:
			  accelLimit = 0.03 + seekBar.getProgress() * 0.01;
			  limitText.setText(String.format("%1.2f",accelLimit));
			  break;
		  case R.id.seekBarPSDlim:
			  psdLimit = 0.001 + seekBar.getProgress() * 0.001;
			  psdText.setText(String.format("%1.3f",psdLimit));
			  break;
		}
	}

	
	public void onToggleClicked(View view) {
	    boolean on = ((ToggleButton) view).isChecked();
	    
	    if (on) {
	        //prepare for arming
	    	startQuietTimer(2000);
	    } else {
	    	armed = false;
	    	alarmText.setText("");
	    	if (triggered) {
	    		// Switching off during an alarm stops the alarm timer, so its ticks no longer
	    		// toggle the alarm text, and silences the tone.
	    		alarmTimer.cancel();
	    		triggered = false;
	    		alarmPlayer.pause();
	    	}
	    }
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();
		// Readings arrive at the game rate until onPause or onStop unregisters the listener.
		sensorManager.registerListener(this,
					SensorManager.SENSOR_ACCELEROMETER,
					SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onStop() {
		sensorManager.unregisterListener(this);		
		//store settings
		Editor editor = prefs.edit();
		editor.putFloat("alim", (float) accelLimit);
		editor.putFloat("sslim", (float) psdLimit);
		editor.putFloat("ax_offset", (float) offsetX);
		editor.putFloat("ay_offset", (float) offsetY);
		editor.putFloat("az_offset", (float) offsetZ);
		editor.putBoolean("log", logCheckBox.isChecked());		
		editor.commit();		
		editor.commit();
		super.onStop();
	}
	
}
