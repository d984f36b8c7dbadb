/*
 * Drives MainActivity through Robolectric's ActivityController and checks what each tab shows,
 * reading TextViews by id and the latest AlertDialog. start() creates the activity, waits on
 * AsyncTask's serial executor until the offers task has finished, then runs the main looper so its
 * dialog and the fragment transactions take effect. The controller field is shared with stop(),
 * which the @After hook and OffersTest both call, so each start() must be followed by a stop()
 * before the next one. Expected values come from files under stubs/ and from the host's
 * /proc/cpuinfo.
 */
package com.welrevan.SystemControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

// The app as its users start it: MainActivity with its tabs, su from stubs/
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	ActivityController<MainActivity> controller;
	
	// Starts MainActivity and waits until the offers task, queued before the tabs' refresh tasks,
	// has shown its dialog or nothing
	MainActivity start() throws Exception {
		// Only create() runs here, because onCreate is what queues OffersTask; the latch runnable
		// below is then queued behind the offers task but ahead of any refresh task the fragments
		// start on start() and resume().
		controller = Robolectric.buildActivity(MainActivity.class).create();
		CountDownLatch offersDone = new CountDownLatch(1);
		// The serial executor runs one runnable at a time in submission order, so countDown runs
		// only after OffersTask's doInBackground returns; with show_offers off nothing is ahead of
		// it and it counts down at once.
		AsyncTask.SERIAL_EXECUTOR.execute(offersDone::countDown);
		controller.start().resume().visible();
		// A timeout makes await return false and fails the test instead of hanging.
		assertTrue(offersDone.await(30, TimeUnit.SECONDS));
		// onPostExecute is posted to the main looper, which runs only when idled, so the offer
		// dialog appears only after this call.
		idle();
		return controller.get();
	}
	
	@After
	public void stop() {
		// Null when no test started the activity, as in some OffersTest cases.
		if (controller != null)
			controller.pause().stop().destroy();
	}
	
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
	
	// Waits up to a refresh period and a half for the text to show
	static void awaitText(MainActivity activity, int id, String expected) throws InterruptedException {
		// At most 45 waits of 100 ms, 4.5 s in all, idling the looper each time so posted results
		// reach the view.
		for (int i = 0; i < 45 && !text(activity, id).equals(expected); i++) {
			Thread.sleep(100);
			idle();
		}
		// On timeout this reports the last text seen.
		assertEquals(expected, text(activity, id));
	}
	
	@Test
	public void startShowsTabsWithCpuFirst() throws Exception {
		ActionBar actionBar = start().getActionBar();
		assertEquals(3, actionBar.getTabCount());
		assertEquals("CPU", actionBar.getTabAt(0).getText());
		assertEquals("Memory", actionBar.getTabAt(1).getText());
		assertEquals("Battery", actionBar.getTabAt(2).getText());
		assertEquals(0, actionBar.getSelectedNavigationIndex());
		// Only the CPU fragment is attached, so the Memory tab's view is not found yet.
		assertTrue(text(controller.get(), R.id.text_curr_freq).startsWith("Current frequency: "));
		assertEquals(null, controller.get().findViewById(R.id.text_free_mem));
		
		// What the start shows, the offer dialog included where the website gave one
		System.out.println(text(controller.get(), R.id.text_curr_freq));
		// Null when no offer dialog was shown; printed for inspection only.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null)
			System.out.println("Offer: " + shadowOf(dialog).getTitle() + ": " + OffersTest.dialogText(dialog));
	}
	
	@Test
	public void cpuTabShowsFrequencyInMhzAndCpuinfoAndRefreshes() throws Exception {
		MainActivity activity = start();
		// The file holds kHz; cutting the last three digits divides by 1000 with truncation, so
		// "1512000" is shown as "1512 MHz". The value needs at least three characters.
		String kHz = new String(Files.readAllBytes(Paths.get("stubs/device/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"))).trim();
		String frequency = "Current frequency: " + kHz.substring(0, kHz.length() - 3) + " MHz";
		assertEquals(frequency, text(activity, R.id.text_curr_freq));
		assertEquals(new String(Files.readAllBytes(Paths.get("/proc/cpuinfo"))).split("\n")[0], text(activity, R.id.text_cpu_info).split("\n")[0]);
		
		((TextView) activity.findViewById(R.id.text_curr_freq)).setText("");
		// The text was cleared above, so seeing it again proves a later refresh rewrote it.
		awaitText(activity, R.id.text_curr_freq, frequency);
	}
	
	// The memory tab refreshes only once the CPU tab's refresh has ended, as both run on
	// AsyncTask's serial executor
	@Test
	public void memoryTabShowsFreeMbAndRefreshesAfterCpuTabIsLeft() throws Exception {
		MainActivity activity = start();
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		// 1610612736 / 1048576 = 1536, hence "1536 MB".
		memoryInfo.availMem = 1610612736L;
		// Set before the tab is selected so the Memory fragment's first read sees it.
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
		idle();
		assertEquals("Free memory: 1536 MB", text(activity, R.id.text_free_mem));
		assertTrue(text(activity, R.id.text_mem_info).startsWith("MemTotal:"));
		
		// One byte under 1 MiB; the expected "0 MB" shows the division truncates rather than
		// rounds.
		memoryInfo.availMem = 1048575L;
		awaitText(activity, R.id.text_free_mem, "Free memory: 0 MB");
	}
	
	/**
	 * Temperature and voltage are fixed, 312 and 4123, which the test expects shown as 31.2°C and
	 * 4.123 V.
	 */
	static Intent battery(int level, int status, int health) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_HEALTH, health)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 312).putExtra(BatteryManager.EXTRA_VOLTAGE, 4123)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
	}
	
	@Test
	public void batteryTabShowsEachBroadcastWhileShown() throws Exception {
		MainActivity activity = start();
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(2));
		idle();
		// The receiver runs on the main looper, so idle() is needed before reading the texts.
		activity.sendBroadcast(battery(37, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_HEALTH_GOOD));
		idle();
		assertEquals("Level: 37 %", text(activity, R.id.text_batt_level));
		assertEquals("Status: Charging", text(activity, R.id.text_batt_status));
		assertEquals("Health: Good", text(activity, R.id.text_batt_health));
		assertEquals("Temperature: 31.2°C", text(activity, R.id.text_batt_temp));
		assertEquals("Voltage: 4.123 V", text(activity, R.id.text_batt_volt));
		assertEquals("Technology: Li-ion", text(activity, R.id.text_batt_technology));
		// Both expected time-left values fit 48 h scaled by level: 37% of 2880 min is 1065.6 min,
		// shown as 17h 45min; 100% gives 48h 0min.
		assertEquals("Timeleft: 17h 45min", text(activity, R.id.text_batt_timeleft));
		
		// Values with no matching constant keep the earlier texts
		activity.sendBroadcast(battery(100, 99, 99));
		idle();
		assertEquals("Timeleft: 48h 0min", text(activity, R.id.text_batt_timeleft));
		assertEquals("Status: Charging", text(activity, R.id.text_batt_status));
		assertEquals("Health: Good", text(activity, R.id.text_batt_health));
		
		// Leaving the tab ends the listening
		assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
		// Selecting the CPU tab replaces the Battery fragment, and the check after it expects the
		// battery receiver gone.
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(0));
		idle();
		assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)));
	}
}
