package com.welrevan.SystemControl;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

// Fragment for the CPU information tab
public class CpuInfoFragment extends Fragment {
    private String currentFrequency;
    private String cpuInfo;
    private TextView frequencyText;
	private TextView cpuInfoText;
	private Typeface typeface;
	private volatile boolean paused = false;
	private AsyncTask<Void, Void, Void> updateTask;
    
    /**
     * With no container, null is returned and readCpuInfo is not run here.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	ScrollView cpuInfoScroll = null;
        if (container != null) {
        	cpuInfoScroll = (ScrollView) inflater.inflate(R.layout.cpu_info, container, false);
        	typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Consolas.ttf");
        	frequencyText = (TextView) cpuInfoScroll.findViewById(R.id.text_curr_freq);
        	cpuInfoText = (TextView) cpuInfoScroll.findViewById(R.id.text_cpu_info);
        	frequencyText.setTypeface(typeface);
        	cpuInfoText.setTypeface(typeface);
        	
        	// Call readCpuInfo() once, so that current frequency and other CPU info 
        	// is shown in the views as soon as possible
        	readCpuInfo();
        	
        	frequencyText.setText("Current frequency: " + currentFrequency + " MHz");
        	cpuInfoText.setText(cpuInfo);
        }
        return cpuInfoScroll;
    }
    
    /**
     * paused must be reset before starting the task, otherwise its loop would exit at once. A new
     * task starts on every resume; onPause cancels the previous one, which ends at its next
     * check.
     */
    public void onResume() {
    	super.onResume();
    	paused = false;
    	updateTask = new CpuUpdateTask().execute();  // The refreshing of the CPU info
    }
    
    public void onPause() {
    	super.onPause();
    	paused = true;
    	updateTask.cancel(false);
    }
    
    // Reads the current cpu0 frequency and /proc/cpuinfo through su
    protected void readCpuInfo() {
    	try {
    	    // Current frequency info
    	    Process process = Runtime.getRuntime().exec("su");
    	    DataOutputStream os = new DataOutputStream(process.getOutputStream());
    	    // Sending exit closes the root shell, so waitFor returns and the output is read only
    	    // once the process has ended.
    	    os.writeBytes("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq" + "\n");
    	    os.writeBytes("exit\n");
    	    os.flush();
    	    try {
    	        process.waitFor();
    	    } catch (InterruptedException e) {
    	        e.printStackTrace();
    	    }
    	    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    	    StringBuilder output=new StringBuilder();		// Building a string from the lines read from the reader
    	    String line;
    	    while ((line = reader.readLine()) != null) {
    	        output.append(line);
    	        // Applied to every line read; scaling_cur_freq gives a single line in kHz, e.g.
    	        // 1512000 becomes 1512.
    	        output.setLength(output.length()-3);	// Removing the last 3 digits to turn kHz into MHz
    	    }
    	    currentFrequency = output.toString();	// Frequency in MHz
    	    process.destroy();	// Ends the shell and closes its streams
    	}
    	catch (IOException e){
    	    e.printStackTrace();
    	    currentFrequency = "?";	// No root shell, so no frequency to show
    	 }
    	
    	try {
    	    // Other /proc/cpuinfo info
    	    Process process = Runtime.getRuntime().exec("su");
    	    DataOutputStream os = new DataOutputStream(process.getOutputStream());
    	    os.writeBytes("cat /proc/cpuinfo" + "\n");
    	    os.writeBytes("exit\n");
    	    os.flush();
    	    try {
    	        process.waitFor();
    	    } catch (InterruptedException e) {
    	        e.printStackTrace();
    	    }
    	    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    	    StringBuilder output=new StringBuilder();
    	    String line;
    	    while ((line = reader.readLine()) != null) {
    	        output.append(line);
    	        output.append("\n");
    	    }
    	    
    	    cpuInfo = output.toString();
    	    process.destroy();
    	}
    	catch (IOException e){
    	    e.printStackTrace();
    	 }
    }
    
    // Background CPU refreshing task
    private class CpuUpdateTask extends AsyncTask<Void, Void, Void>  {
    	/**
    	 * onProgressUpdate runs on the UI thread, so the views are only touched from there, never
    	 * from doInBackground.
    	 */
    	protected void onProgressUpdate(Void... voids) {
    		updateViews();
    	}
    	
		@Override
		protected Void doInBackground(Void... params) {
			// The loop stops when paused is set or onPause cancels the task; at most one more read
			// follows onPause.
			while (!paused && !isCancelled()) {					
				readCpuInfo();
				publishProgress();
	        	
				try {
					Thread.sleep(3000L);		// CPU values refreshed every 3 seconds
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}   
		
		protected void updateViews() {
        	// Setting the text of views to the description + values read from previous functions
        	frequencyText.setText("Current frequency: " + currentFrequency + " MHz");
        	cpuInfoText.setText(cpuInfo);
		}
    }  
    
    
}
