/*
 * Shows live battery readings. onCreateView inflates the layout, caches seven text views and gives
 * them a monospace font. batteryReceiver then refills those views from each battery-changed
 * broadcast. The receiver is registered in onResume and unregistered in onPause, so updates arrive
 * only while the fragment is resumed, and the views must exist before the first broadcast arrives.
 */
package com.welrevan.SystemControl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

// Fragment for the battery information tab
public class BatteryInfoFragment extends Fragment {
	/**
	 * Cached by onCreateView and rewritten by batteryReceiver on each broadcast; none is set if
	 * onCreateView got no container.
	 */
	private TextView levelText;
	private TextView statusText;
	private TextView healthText;
	private TextView temperatureText;
	private TextView voltageText;
	private TextView technologyText;
	private TextView timeLeftText;
	private Typeface typeface;
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	ScrollView batteryInfoScroll = null;
        // With no container nothing is inflated, the view fields stay unset and null is returned.
        if (container != null) {
        	batteryInfoScroll = (ScrollView) inflater.inflate(R.layout.battery_info, container, false);
        	typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Consolas.ttf");	// Custom monospace font 
        	levelText = (TextView)batteryInfoScroll.findViewById(R.id.text_batt_level);
        	statusText = (TextView)batteryInfoScroll.findViewById(R.id.text_batt_status);
        	healthText = (TextView)batteryInfoScroll.findViewById(R.id.text_batt_health);
        	temperatureText = (TextView)batteryInfoScroll.findViewById(R.id.text_batt_temp);
        	voltageText = (TextView)batteryInfoScroll.findViewById(R.id.text_batt_volt);
        	technologyText = (TextView)batteryInfoScroll.findViewById(R.id.text_batt_technology);
        	timeLeftText = (TextView)batteryInfoScroll.findViewById(R.id.text_batt_timeleft);
        	levelText.setTypeface(typeface);
        	statusText.setTypeface(typeface);
        	healthText.setTypeface(typeface);
        	temperatureText.setTypeface(typeface);
        	voltageText.setTypeface(typeface);
        	technologyText.setTypeface(typeface);
        	timeLeftText.setTypeface(typeface);
        }
        return batteryInfoScroll;
    }
    
    /**
     * Battery-changed is a sticky broadcast, so registering delivers the current state at once and
     * the views fill without waiting for a change.
     */
    public void onResume() {
    	super.onResume();
    	// Register the broadcast receiver to listen for battery updates
    	getActivity().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
    
    /**
     * Must match onResume's registration with the same receiver object; unregistering a receiver
     * that is not registered throws.
     */
    public void onPause() {
    	super.onPause();
    	// Stop listening to the battery updates
    	getActivity().unregisterReceiver(batteryReceiver);
    }
    
    /**
     * A single instance held in a field, so onPause unregisters exactly the object onResume
     * registered.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
    	// Called when the broadcast receiver receives an intent
    	// Extract the battery information values and update the views
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            // Temperature arrives in tenths of a degree Celsius, and the float cast avoids integer
            // division, so 315 becomes 31.5; a missing extra yields 0.
            float temperature = (float)intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
            // Shown directly as a percentage; the reported scale is not read.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // Voltage arrives in millivolts, so 4150 becomes 4.15 V.
            float voltage = (float)intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000;
            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            String technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            // Linear estimate that assumes 2880 minutes (48 hours) at full level and ignores
            // charge status, with integer math truncating; level 45 gives 2880 × 45 / 100 = 1296
            // minutes.
            int timeLeftMins = 24 * 60 * 2 * level / 100;
            // 1296 minutes splits into 21 hours and 36 minutes.
            int timeLeftHours = timeLeftMins / 60;
            timeLeftMins = timeLeftMins % 60;
            	
            levelText.setText("Level: " + level + " %");
            temperatureText.setText("Temperature: " + temperature + "°C");
            voltageText.setText("Voltage: " + voltage + " V");
            technologyText.setText("Technology: " + technology);
            timeLeftText.setText("Timeleft: " + timeLeftHours + "h " + timeLeftMins + "min");
            // A status value outside these five leaves the text from the previous broadcast
            // unchanged.
            if (status == BatteryManager.BATTERY_STATUS_CHARGING)
    	    	statusText.setText("Status: Charging");
            else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING)
            	statusText.setText("Status: Discharging");
            else if (status == BatteryManager.BATTERY_STATUS_FULL)
    	    	statusText.setText("Status: Full");
            else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
            	statusText.setText("Status: Not charging");
            else if (status == BatteryManager.BATTERY_STATUS_UNKNOWN)
            	statusText.setText("Status: Unknown");
            
            // Same pattern: an unmatched health code leaves the previous text unchanged.
            if (health == BatteryManager.BATTERY_HEALTH_COLD)
            	healthText.setText("Health: Cold");
            else if (health == BatteryManager.BATTERY_HEALTH_DEAD)
            	healthText.setText("Health: Dead");
            else if (health == BatteryManager.BATTERY_HEALTH_GOOD)
            	healthText.setText("Health: Good");
            else if (health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE)
            	healthText.setText("Health: Over voltage");
            else if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT)
            	healthText.setText("Health: Overheat");
            else if (health == BatteryManager.BATTERY_HEALTH_UNKNOWN)
            	healthText.setText("Health: Unknown");
            else if (health == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE)
            	healthText.setText("Health: Unspecified failure");
        }
    };
    
}
