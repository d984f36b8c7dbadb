package com.welrevan.SystemControl;

import android.app.ActionBar;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.HashMap;

// Main screen with the CPU, Memory and Battery tabs
// Shows the offer dialogs at start unless the user turned them off
public class MainActivity extends FragmentActivity implements ActionBar.TabListener {
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Fetching the offers is queued before the tabs' refresh tasks
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_offers", true))
			new OffersTask().execute();
		
		// Each tab holds its fragment; the first tab added is selected and shown
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText("CPU").setTag(new CpuInfoFragment()).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText("Memory").setTag(new MemoryInfoFragment()).setTabListener(this));
		actionBar.addTab(actionBar.newTab().setText("Battery").setTag(new BatteryInfoFragment()).setTabListener(this));
	}
	
	// The selected tab's fragment replaces the one before, which is paused and so stops refreshing
	public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, (Fragment) tab.getTag()).commit();
	}
	
	public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
	}
	
	public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
	}
	
	// Fetches the offers and loads their images in the background, then shows the dialog
	private class OffersTask extends AsyncTask<Void, Void, HashMap<String, OfferEntry>> {
		private OffersManager offersManager = new OffersManager(MainActivity.this);
		private String offerJsonString;
		
		@Override
		protected HashMap<String, OfferEntry> doInBackground(Void... params) {
			offerJsonString = offersManager.fetchOffersJson();
			return offersManager.buildOfferMap(offerJsonString, true);
		}
		
		protected void onPostExecute(HashMap<String, OfferEntry> offers) {
			offersManager.showOfferDialogs(offerJsonString, offers);
		}
	}
}
