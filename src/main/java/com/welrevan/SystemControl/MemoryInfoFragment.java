package com.welrevan.SystemControl;

import android.app.ActivityManager;
import android.content.Context;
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

// Fragment for the memory information tab
public class MemoryInfoFragment extends Fragment {
    private String memInfo;
	private TextView freeMemText;
	private TextView memInfoText;
	private Typeface typeface;
	long freeMemoryMb;
	private volatile boolean paused = false;
	private AsyncTask<Void, Void, Void> updateTask;
	
    /**
     * With no container, null is returned and readMemInfo is not run here.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	ScrollView memInfoScroll = null;
        if (container != null) {
        	memInfoScroll = (ScrollView) inflater.inflate(R.layout.mem_info, container, false);
        	typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Consolas.ttf");	
        	freeMemText = (TextView)memInfoScroll.findViewById(R.id.text_free_mem);
        	memInfoText = (TextView) memInfoScroll.findViewById(R.id.text_mem_info);
        	freeMemText.setTypeface(typeface);
        	memInfoText.setTypeface(typeface);
        	
        	// Read for the first time the initial memory info to show in the views
        	readMemInfo();
        	
        	freeMemText.setText("Free memory: " + freeMemoryMb + " MB");
        	memInfoText.setText(memInfo);
        }
        return memInfoScroll;
    }
    
    /**
     * paused must be cleared before the task starts, or its loop would end at once; onPause cancels
     * the task from the previous resume, which then exits.
     */
    public void onResume() {
    	super.onResume();
    	paused = false;
    	updateTask = new MemoryUpdateTask().execute();
    }
    
    public void onPause() {
    	super.onPause();
    	paused = true;
    	updateTask.cancel(false);
    }
    
    // Gets the memory info from the real /proc/meminfo on the device
    // and from the android Activity Manager service
    protected void readMemInfo() {
    	// Getting the free RAM amount with android based library
    	ActivityManager activityManager = (ActivityManager)getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(outInfo);
        // Integer division truncates, e.g. 1610612736 bytes gives 1536 MB and anything under
        // 1048576 bytes gives 0.
        freeMemoryMb = (outInfo.availMem / 1048576L);	// bytes to MB (1024 x 1024)
        
        // Getting more RAM info
    	try {
    	    Process process = Runtime.getRuntime().exec("su");
    	    DataOutputStream os = new DataOutputStream(process.getOutputStream());
    	    os.writeBytes("cat /proc/meminfo" + "\n");
    	    // exit ends the root shell so waitFor returns before the output is read.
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
    	    
    	    memInfo = output.toString();
    	    process.destroy();	// Ends the shell and closes its streams
    	}
    	catch (IOException e){
    	    e.printStackTrace();
    	}
    }
    
    // Background memory refreshing task (AsyncTask + methods)
    private class MemoryUpdateTask extends AsyncTask<Void, Void, Void>  {
    	/**
    	 * Runs on the UI thread, so the views are updated here rather than in doInBackground.
    	 */
    	protected void onProgressUpdate(Void... voids) {
    		updateViews();
    	}
    	
		@Override
		protected Void doInBackground(Void... params) {
			// Reads and refreshes until onPause sets paused or cancels the task; one more read may
			// run after that.
			while (!paused && !isCancelled()) {					
				readMemInfo();
				publishProgress();
	        			
				try {
					Thread.sleep(3000L);		// Memory values refreshed every 3 seconds
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		} 
		
		protected void updateViews() {
        	// Setting the text of views to the data fetched by previous functions
        	freeMemText.setText("Free memory: " + freeMemoryMb + " MB");
        	memInfoText.setText(memInfo);
		}
    }  
}
