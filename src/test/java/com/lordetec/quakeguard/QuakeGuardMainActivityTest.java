/*
 * Robolectric tests that drive QuakeGuardMainActivity through its full lifecycle, the calibration
 * dialog, fake accelerometer events, seek bars, the arm toggle, the options menu and simulated
 * looper time. setUpHost registers the accelerometer and mounted storage before any start(). The
 * helpers must run in order: start shows the calibration dialog, calibrate confirms it and feeds
 * flat samples, arm waits out the quiet time, and only then does quake reach the detector. Delays
 * such as calibration, arming, blinking and the alarm length pass only through idle.
 */
package com.lordetec.quakeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.text.SpannableString;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.ads.AdView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives QuakeGuardMainActivity as Android does. The device reports z = 9.8 lying flat; a vertical
 * acceleration of a g is z = 9.8 - a * 9.80665.
 */
@RunWith(RobolectricTestRunner.class)
public class QuakeGuardMainActivityTest {
	private SensorManager sensorManager;
	private Sensor accelerometer;
	/**
	 * The controller is kept so that a test can pause, stop and destroy the activity and then
	 * start a fresh one.
	 */
	private ActivityController<QuakeGuardMainActivity> controller;
	private QuakeGuardMainActivity activity;

	@Before
	public void setUpHost() {
		// the device's decoder: the alarm tone lasts longer than the 60 s alarm
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
		// External storage is reported as mounted so that the recording log can be written under
		// it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor must be registered before start(); withoutAccelerometerToastsAndFinishes
		// removes it first to take the no-sensor path.
		shadowOf(sensorManager).addSensor(accelerometer);
	}

	private void start() {
		// setup() runs create, start and resume, which shows the calibration dialog.
		controller = Robolectric.buildActivity(QuakeGuardMainActivity.class).setup();
		activity = controller.get();
	}

	private void idle(long millis) {
		// Advancing the main looper's clock runs every task posted within that span, which is how
		// seconds of alarm, arming and calibration time pass instantly.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void send(double x, double y, double z) {
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {(float) x, (float) y, (float) z}).build());
	}

	private void sendAccel(double g) {
		// For example, sendAccel(0.025) sends z = 9.8 - 0.245166 = 9.554834, while x and y stay
		// near zero.
		send(0.1, -0.1, 9.8 - g * 9.80665);
	}

	private void confirm(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the tasks the click posted before the caller goes on.
		idle(0);
	}

	/** Three calibration samples whose z has the mean 9.8, then the end of the 3 s. */
	private void sampleFlat(double x) {
		// The z mean is (9.9 + 9.6 + 9.9) / 3 = 9.8.
		send(x, -0.1, 9.9);
		send(x, -0.1, 9.6);
		send(x, -0.1, 9.9);
		idle(3000);
	}

	private void calibrate(double x) {
		// The dialog must be confirmed before the samples are sent, or they are not used for
		// calibration.
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		sampleFlat(x);
	}

	private void arm() {
		activity.findViewById(R.id.toggleButtonArm).performClick();
		// Two seconds is the quiet time measured in
		// armsAfterQuietTimeAndSwitchingOffStopsTheAlarm.
		idle(2000);
	}

	/** A jolt over the 0.04 g limit, then 127 samples of a 3.125 Hz wave of the given peak. */
	private void quake(double peak) {
		// 0.05 g exceeds the default 0.04 g limit and starts the recording.
		sendAccel(0.05);
		for (int i = 1; i < 128; i++) {
			// At 50 samples per second the 128 samples give df = 50 / 128 = 0.390625 Hz, so 3.125
			// Hz falls exactly on bin 8; values are rounded to thousandths.
			sendAccel(Math.round(peak * Math.sin(2 * Math.PI * 3.125 * i / 50) * 1000) / 1000.0);
		}
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startsOnTheMainScreenAndAsksForCalibration() {
		start();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		LinearLayout layout = activity.findViewById(R.id.mainLayout);
		assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);
		// These are the limits before any seek bar is moved.
		assertEquals("0.04", text(R.id.textViewGlim));
		assertEquals("0.001", text(R.id.textViewPSDlim));
	}

	@Test
	public void withoutAccelerometerToastsAndFinishes() {
		shadowOf(sensorManager).removeSensor(accelerometer);
		start();
		assertEquals(activity.getString(R.string.AccelNotFoundL), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void calibrationAveragesAFlatDeviceAndRestartsWhenTilted() {
		start();
		// With x = 0.6 the device counts as tilted, so calibration stays on, the offsets stay zero
		// and no toast appears.
		calibrate(0.6);
		assertTrue(activity.calibrating);
		assertEquals(0, activity.offsetX, 0);
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		sampleFlat(0.1);
		assertFalse(activity.calibrating);
		// the legacy listener gets the device's values negated
		assertEquals(-9.8, activity.offsetZ, 1e-5);
		// The offsets show negated and scaled by 100: x 0.1 gives -10.0, y -0.1 gives 10.0, z 9.8
		// gives -980.0.
		assertEquals(" -10.0 10.0 -980.0", text(R.id.textViewAOffsetL));
		assertEquals(activity.getString(R.string.CalibrationSuccessL), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void optionsMenuCalibratesAndExits() {
		start();
		calibrate(0.1);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		Menu menu = shadowOf(activity).getOptionsMenu();
		// The menu items have ids 1 and 2, which clickMenuItem uses below.
		assertEquals(activity.getString(R.string.CalibrationL), menu.findItem(1).getTitle());
		assertEquals(activity.getString(R.string.ExitL), menu.findItem(2).getTitle());
		shadowOf(activity).clickMenuItem(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, dialog);
		confirm(dialog);
		assertTrue(activity.calibrating);
		// Starting a new calibration clears the earlier offset.
		assertEquals(0, activity.offsetZ, 0);

		shadowOf(activity).clickMenuItem(2);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void showsTheVerticalAccelerationInG() {
		start();
		calibrate(0.1);
		sendAccel(0.025);
		// After calibration the 0.025 g sent comes back as the displayed reading.
		assertEquals("0.025", text(R.id.textViewG));
	}

	@Test
	public void seekBarsSetTheLimits() {
		start();
		((SeekBar) activity.findViewById(R.id.seekBaralim)).setProgress(5);
		((SeekBar) activity.findViewById(R.id.seekBarPSDlim)).setProgress(4);
		assertEquals("0.08", text(R.id.textViewGlim));
		assertEquals("0.005", text(R.id.textViewPSDlim));
		assertEquals(0.08, activity.accelLimit, 1e-9);
		assertEquals(0.005, activity.psdLimit, 1e-9);
	}

	@Test
	public void armsAfterQuietTimeAndSwitchingOffStopsTheAlarm() {
		start();
		calibrate(0.1);
		activity.findViewById(R.id.toggleButtonArm).performClick();
		idle(1900);
		// At 1900 ms the quiet time has not run out; the 100 ms that follow complete it.
		assertFalse(activity.armed);
		idle(100);
		assertTrue(activity.armed);

		quake(0.038);
		assertTrue(activity.alarmPlayer.isPlaying());
		// Switching off during an alarm must clear armed and triggered, stop the player and blank
		// the sign.
		activity.findViewById(R.id.toggleButtonArm).performClick();
		assertFalse(activity.armed);
		assertFalse(activity.triggered);
		assertFalse(activity.alarmPlayer.isPlaying());
		assertEquals("", text(R.id.textViewAlarm));
	}

	@Test
	public void quakeSoundsTheAlarmForAMinuteAndAWeakWaveDoesNot() {
		start();
		calibrate(0.1);
		arm();
		// The opening jolt alone exceeds the acceleration limit, so it is the weaker wave that
		// keeps this recording from triggering.
		quake(0.02);
		assertFalse(activity.triggered);
		assertFalse(activity.alarmPlayer.isPlaying());

		quake(0.038);
		assertTrue(activity.triggered);
		assertTrue(activity.alarmPlayer.isPlaying());
		idle(0);
		assertEquals(activity.getString(R.string.EarthquakeL), text(R.id.textViewAlarm));
		// The sign toggles once a second between the text and blank.
		idle(1000);
		assertEquals("", text(R.id.textViewAlarm));
		// a blank sign held as another empty text still blinks back
		activity.alarmText.setText(new SpannableString(""));
		idle(1000);
		assertEquals(activity.getString(R.string.EarthquakeL), text(R.id.textViewAlarm));
		// At 57 s of idle time after the trigger the tone still plays; by 58 s it has stopped,
		// though the media lasts 120 s.
		idle(55000);
		assertTrue(activity.alarmPlayer.isPlaying());
		idle(1000);
		assertFalse(activity.alarmPlayer.isPlaying());
		idle(2000);
		assertFalse(activity.triggered);
		assertEquals("", text(R.id.textViewAlarm));
	}

	@Test
	public void logsEachRecordingWhenChecked() throws Exception {
		start();
		calibrate(0.1);
		arm();
		File dir = new File(Environment.getExternalStorageDirectory(), "QuakeGuard");
		quake(0.02);
		// With the box unchecked, a recording writes nothing, not even the directory.
		assertFalse(dir.exists());

		((CheckBox) activity.findViewById(R.id.checkBoxLog)).setChecked(true);
		// Truncated to whole seconds because the file name only holds seconds.
		long before = System.currentTimeMillis() / 1000 * 1000;
		quake(0.02);
		long after = System.currentTimeMillis();
		File[] logs = dir.listFiles();
		assertEquals(1, logs.length);
		String name = logs[0].getName();
		assertTrue(name, name.matches("\\d{14}_raw\\.txt"));
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setLenient(false);
		long stamp = format.parse(name.substring(0, 14)).getTime();
		assertTrue(name, stamp >= before && stamp <= after);

		List<String> lines = Files.readAllLines(logs[0].toPath());
		// The log holds 4 header lines, 128 samples, 3 lines, the 65 spectrum bins 0 to 64 of a
		// 128-point transform, and a last line.
		assertEquals(4 + 128 + 3 + 65 + 1, lines.size());
		assertEquals("f =\t50", lines.get(0));
		// The maximum is the 0.05 g jolt, the largest sample.
		assertEquals("a max=\t0.05", lines.get(2));
		assertEquals("20 ms \t" + Math.round(0.02 * Math.sin(2 * Math.PI * 3.125 / 50) * 1000) / 1000.0, lines.get(5));
		assertEquals("df=\t0.390625", lines.get(132));
		assertTrue(lines.get(200).startsWith("SS=\t"));

		// a log that can't be opened doesn't stop the watch
		for (File log : logs) log.delete();
		// A plain file now sits at the directory's path, so the log cannot be created there.
		dir.delete();
		dir.createNewFile();
		quake(0.038);
		assertTrue(activity.triggered);
	}

	@Test
	public void settingsAreKeptForTheNextStart() {
		start();
		calibrate(0.1);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) activity.findViewById(R.id.seekBaralim)).setProgress(5);
		((SeekBar) activity.findViewById(R.id.seekBarPSDlim)).setProgress(4);
		((CheckBox) activity.findViewById(R.id.checkBoxLog)).setChecked(true);
		// The whole lifecycle ends here, so the next start reads only what was saved.
		controller.pause().stop().destroy();

		start();
		// The same dialog means a restart with saved offsets asks for no new calibration.
		assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(5, ((SeekBar) activity.findViewById(R.id.seekBaralim)).getProgress());
		assertEquals(4, ((SeekBar) activity.findViewById(R.id.seekBarPSDlim)).getProgress());
		assertEquals("0.08", text(R.id.textViewGlim));
		assertEquals("0.005", text(R.id.textViewPSDlim));
		assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxLog)).isChecked());
		assertEquals(" -10.0 10.0 -980.0", text(R.id.textViewAOffsetL));
		// The restored offsets give the right reading without calibrating again.
		sendAccel(0.025);
		assertEquals("0.025", text(R.id.textViewG));
	}
}
