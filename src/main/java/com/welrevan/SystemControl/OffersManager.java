package com.welrevan.SystemControl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Automatic offer display manager
// Shows special deals for selected time limited offers according to installed applications
// Offer list and special offer images is fetched from the website through an external script
public class OffersManager {
	
	private SharedPreferences preferences;
	private Context context;
	private String baseUrl = System.getProperty("offers.url", "https://offers.example/android/");	// a setting points it at a stand-in
	
	/**
	 * All package checks, resources, inflaters and dialogs use this context.
	 */
	public OffersManager(Context ctx) {
		// set local context and preferences
		context = ctx;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}		
	
	// Fetches the list of active offers from the website
	// and returns it as a JSON string
	public String fetchOffersJson() {
		// setDoOutput makes the request a POST, here with the form body "test=".
		try {
			String urlString = baseUrl + "get-offers.php";
			String data = URLEncoder.encode("test", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8");
			
			URL url = new URL(urlString);
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(data);
			wr.flush();
			wr.close();
			
			// Read json response
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line = null;
			
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			
			reader.close();
			return sb.toString();
		
		} catch (Exception e) {      
			// On any failure the exception message, possibly null, is returned in place of JSON,
			// so the callers' parsing fails and is caught there.
			return e.getMessage();
		}
	}
	
	// Creates a HashMap of the active offers from the offer JSON
	// Checks installed applications with the offer list
	public HashMap<String, OfferEntry> buildOfferMap(String offerJsonString, boolean useFetchedOffers) {
		HashMap<String, OfferEntry> offers = new HashMap<String, OfferEntry>();
		List<ApplicationInfo> appList = context.getPackageManager().getInstalledApplications(0);
		
		if (useFetchedOffers) {
			// A parse error partway through keeps the entries added so far, and the installed
			// check below still runs on them.
			try {
				
				JSONObject results = new JSONObject(offerJsonString);
				JSONArray offersArray = results.getJSONArray("result_data");
				
				for (int i = 0; i < offersArray.length(); i++) {
					JSONObject o = offersArray.getJSONObject(i);
					String pkg = o.getString("package_name");
					String imageName = o.getString("image");
					// Load and resize offer image
					Bitmap img = null;
					try {
					    // Image path is baseUrl + "images/" + name + ".png". decodeStream returns
					    // null for data that is not an image; both that and an IOException fall
					    // back to app_default. Every icon ends up center-cropped to 96 x 96.
					    URL url = new URL(baseUrl + "images/" + imageName + ".png");
					    InputStream in = url.openConnection().getInputStream();
					    img = BitmapFactory.decodeStream(in);
					    in.close();
					    if (img == null) {
					    	img = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_default);
					    	img = ThumbnailUtils.extractThumbnail(img, 96, 96);
					    }
					    else {
					    	img = ThumbnailUtils.extractThumbnail(img, 96, 96);
					    }
					} catch(IOException e) {
						img = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_default);
						img = ThumbnailUtils.extractThumbnail(img, 96, 96);
					    e.printStackTrace();
					}
					// A package listed twice keeps only its last entry.
					offers.put(pkg, new OfferEntry(false, img));
				}	
				
			} catch (Exception e) { 
				
				e.printStackTrace();
			
			}
			
			// Checks installed apps with offer list
			for (ApplicationInfo packageInfo : appList) {
				// Matching uses the package name. Runs once per installed app per offer.
				for (Map.Entry<String, OfferEntry> entry : offers.entrySet()) {
					if (entry.getKey().equals(packageInfo.packageName)) {
						entry.getValue().setInstalled(true);
					}
				}
			}
			
		} else {
			
			// Fill list with default special deals
			offers.put("com.welrevan.RootCleaner", new OfferEntry(false, null));
			offers.put("com.welrevan.KernelBooster", new OfferEntry(false, null));
			offers.put("com.welrevan.MemoryLocker", new OfferEntry(false, null));
			offers.put("com.welrevan.automemorycleaner", new OfferEntry(false, null));
			offers.put("com.thesmartprojects.com.creditcardalarm", new OfferEntry(false, null));
			offers.put("com.welrevan.CPUControl", new OfferEntry(false, null));
			offers.put("com.welrevan.SystemControlPro", new OfferEntry(false, null));
			
			// Check installed
			for (ApplicationInfo packageInfo : appList) {		
				// Every package checked here was put into the map above, so get never returns
				// null.
				if (packageInfo.packageName.equals("com.welrevan.RootCleaner"))
					offers.get("com.welrevan.RootCleaner").setInstalled(true);
				if (packageInfo.packageName.equals("com.welrevan.KernelBooster"))
					offers.get("com.welrevan.KernelBooster").setInstalled(true);
				if (packageInfo.packageName.equals("com.welrevan.MemoryLocker"))
					offers.get("com.welrevan.MemoryLocker").setInstalled(true);
				if (packageInfo.packageName.equals("com.welrevan.automemorycleaner"))
					offers.get("com.welrevan.automemorycleaner").setInstalled(true);
				if (packageInfo.packageName.equals("com.thesmartprojects.com.creditcardalarm"))
					offers.get("com.thesmartprojects.com.creditcardalarm").setInstalled(true);
				if (packageInfo.packageName.equals("com.welrevan.CPUControl"))
					offers.get("com.welrevan.CPUControl").setInstalled(true);
				if (packageInfo.packageName.equals("com.welrevan.SystemControlPro"))
					offers.get("com.welrevan.SystemControlPro").setInstalled(true);
			}
		}
		
		return offers;
		
	}
	
	// Shows offer dialogs
	public void showOfferDialogs(String offerJsonString, HashMap<String, OfferEntry> offers) {
		try {
			
			JSONObject results = new JSONObject(offerJsonString);
			JSONArray offersArray = results.getJSONArray("result_data");
			
			for (int i = 0; i < offersArray.length(); i++) {
				JSONObject o = offersArray.getJSONObject(i);
				String type = o.getString("offer");
				String app = o.getString("app_name");
				String pkg = o.getString("package_name");
				String discount = o.getString("discount");
				String newOffer = o.getString("new_offer");
	
				// Only offer types 1 and 2 are shown
				if ((type.equals("1") || type.equals("2"))) {
			
					// Building the dialog view
					LayoutInflater layoutInflater = LayoutInflater.from(context);
					final View promptView = layoutInflater.inflate(R.layout.dialog_offer_fields, null);
					TextView text1 = (TextView) promptView.findViewById(R.id.text_dialog_offer_fields1);
					final CheckBox checkBox1 = (CheckBox) promptView.findViewById(R.id.check_dialog_offer_fields1);
					final ImageView image1 =(ImageView) promptView.findViewById(R.id.image_dialog_offer_fields1);
					String title = null;
					String positive = null;
					
					// Starts checked; its state is saved as show_offers whichever button is
					// pressed.
					checkBox1.setChecked(true);
					if (offers.get(pkg) != null)
						image1.setImageBitmap(offers.get(pkg).icon);
					else
						image1.setImageDrawable(context.getResources().getDrawable(R.drawable.app_default));
					
					// Set the 'installed' variable based on the existence of the package in the list of all packages
					boolean installed = false;
					if (offers.get(pkg) != null)
						installed = offers.get(pkg).installed;
					
					positive = context.getString(R.string.download);
					final String packageName = pkg;
					final String offerName = newOffer;
					
					// Limited offer with discount
					if (type.equals("1")) {
						title = context.getString(R.string.limited_offer);
						text1.setText(context.getString(R.string.limited_offer_msg, app, discount));
						
						// Installed packages from this list are not offered; other installed ones get an open button
						if (installed) {
							if (pkg.equals("com.welrevan.RAMOptimization") || pkg.equals("com.welrevan.RootCleaner") ||
									pkg.equals("com.welrevan.CPUControl") || pkg.equals("com.welrevan.SystemControlPro"))
								return;
							
							positive = context.getString(R.string.open);
						}
						
					// Offers for only not installed packages
					} else if (type.equals("2")) {
						title = app;
						text1.setText(context.getString(R.string.offer_msg, app));
						
						if (installed)
							return;
					}
					
					// If offer has been already shown, then skip
					if (!preferences.getString(packageName + "_new_offer", "0").equals(offerName)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setCancelable(false);	// prevent closing back
						builder.setTitle(title);
						builder.setView(promptView);
						// Set up the positive button
						builder.setPositiveButton(positive, new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int whichButton) { 
								preferences.edit().putBoolean("show_offers", checkBox1.isChecked()).apply();
								// Storing the offer id marks it as seen, so the same offer is not
								// shown again.
								preferences.edit().putString(packageName + "_new_offer", offerName).apply();
								
								// Opens the app or its market page
								openApp(packageName); 
							} 
						});
						// Add No Thanks - Dismiss button
						builder.setNegativeButton(context.getString(R.string.no_thanks), new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int whichButton) { 
								// Saves the package and new offer id, so that it wont be shown more than once
								preferences.edit().putBoolean("show_offers", checkBox1.isChecked()).apply();
								preferences.edit().putString(packageName + "_new_offer", offerName).apply();
							} 
						});
						builder.show();
					}
					
					return;
				}       
			}
			
		} catch (JSONException e) {
			
			e.printStackTrace();	 	
			   
		}
	}
	
	// Market intent to open given package name
	private void openApp(String packageName) {
		PackageManager manager = context.getPackageManager();	
		Intent i = manager.getLaunchIntentForPackage(packageName);
		// Opens the app if it's installed
		if (i != null) {	
		    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    context.startActivity(i);	
		// Opens the market page of the package
		} else {
		    Intent intent = new Intent(Intent.ACTION_VIEW);
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		    intent.setData(Uri.parse("market://details?id=" + packageName));
		    context.startActivity(intent);
		}
	}
	
}
