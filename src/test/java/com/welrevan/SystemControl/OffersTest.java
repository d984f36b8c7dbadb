/*
 * Checks the offer dialogs against offers from a MockWebServer whose base URL is put in the
 * offers.url system property before any start. The dispatcher reads the offersJson field at
 * request time, so a test can change it just before a fetch. Tests either start MainActivity
 * through a MainActivityTest helper, or call OffersManager's fetchOffersJson, buildOfferMap and
 * showOfferDialogs directly through show(), in the same order as OffersTask. Installed packages
 * and launch activities are registered with Robolectric's package manager; preferences record what
 * the dialog buttons did.
 */
package com.welrevan.SystemControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

// The offer dialogs at start, against offers served by MockWebServer
@RunWith(RobolectricTestRunner.class)
public class OffersTest {
	/**
	 * Used only as a helper for start(), stop(), idle() and text(); its controller is what stop()
	 * below tears down.
	 */
	MainActivityTest app = new MainActivityTest();
	MockWebServer server = new MockWebServer();
	String offersJson;
	/**
	 * Read before serve() overwrites the property, so stop() can put it back.
	 */
	String givenUrl = System.getProperty("offers.url");
	
	/**
	 * Every field is written as a JSON string without escaping, so the arguments must not contain
	 * quotes or backslashes.
	 */
	static String offer(String type, String app, String pkg, String discount, String newOffer, String image) {
		return "{\"offer\": \"" + type + "\", \"app_name\": \"" + app + "\", \"package_name\": \"" + pkg + "\", \"discount\": \""
				+ discount + "\", \"new_offer\": \"" + newOffer + "\", \"image\": \"" + image + "\"}";
	}
	
	/**
	 * The offers go into the result_data array, comma-separated; with no offers the array is
	 * empty.
	 */
	static String offers(String... offers) {
		return "{\"result_data\": [" + String.join(", ", offers) + "]}";
	}
	
	@Before
	public void serve() throws Exception {
		// Of these two, the tests expect the Kernel Booster offer to be the dialog shown at start.
		offersJson = offers(offer("3", "Other", "com.example.other", "10%", "1", "other"),
				offer("1", "Kernel Booster", "com.welrevan.KernelBooster", "50%", "3", "kernel_booster"));
		// Read once here and served as raw bytes for the only image path that exists.
		byte[] png = Files.readAllBytes(Paths.get("stubs/offers/android/images/kernel_booster.png"));
		server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
			public MockResponse dispatch(RecordedRequest request) {
				String path = request.getPath();
				if (path.equals("/android/get-offers.php"))
					return new MockResponse().setBody(offersJson);
				if (path.equals("/android/images/kernel_booster.png"))
					return new MockResponse().setBody(new Buffer().write(png));
				// A text body under an image name, so decoding it as an image fails.
				if (path.equals("/android/images/text.png"))
					return new MockResponse().setBody("not an image");
				// Every other name, such as "other", "missing" or "x", gets a 404.
				return new MockResponse().setResponseCode(404);
			}
		});
		server.start();
		// The base URL ends in /android/, matching the offers path and the images/ paths the
		// dispatcher answers.
		System.setProperty("offers.url", server.url("/android/").toString());
	}
	
	@After
	public void stop() throws Exception {
		// The activity is torn down before the server goes away.
		app.stop();
		server.shutdown();
		if (givenUrl != null)
			System.setProperty("offers.url", givenUrl);
	}
	
	/**
	 * Registers only package info, with no launch activity; installedAppsGetOpenOrNoOffer adds the
	 * launch intent's resolve info itself.
	 */
	static void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}
	
	static SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}
	
	// Runs the offers as the start does, here on the test's thread
	AlertDialog show(Context context, String json) {
		// Takes effect for the fetch below, as the dispatcher reads the field on each request.
		offersJson = json;
		OffersManager offersManager = new OffersManager(context);
		String fetched = offersManager.fetchOffersJson();
		// The raw JSON and the map built from it are passed together, as OffersTask does.
		offersManager.showOfferDialogs(fetched, offersManager.buildOfferMap(fetched, true));
		MainActivityTest.idle();
		// When no new dialog was shown this returns the earlier dialog, which tests detect by
		// identity.
		return ShadowAlertDialog.getLatestAlertDialog();
	}
	
	static String dialogText(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(R.id.text_dialog_offer_fields1)).getText().toString();
	}
	
	@Test
	public void startShowsFirstOfferDialog() throws Exception {
		app.start();
		// The first request is the offers fetch; takeRequest blocks until it has arrived.
		RecordedRequest request = server.takeRequest();
		assertEquals("POST", request.getMethod());
		assertEquals("test=", request.getBody().readUtf8());
		
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Limited offer", shadowOf(dialog).getTitle().toString());
		assertEquals("Kernel Booster is now on sale: 50% off for a limited time!", dialogText(dialog));
		assertEquals("Download", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		Bitmap icon = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.image_dialog_offer_fields1)).getDrawable()).getBitmap();
		// The icon is expected at 96 by 96 pixels whatever the served image's size.
		assertEquals(96, icon.getWidth());
		assertEquals(96, icon.getHeight());
	}
	
	@Test
	public void downloadOpensMarketPageAndUncheckedBoxEndsOffers() throws Exception {
		MainActivity activity = app.start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.check_dialog_offer_fields1)).setChecked(false);
		// With the box unchecked, Download is expected to store show_offers as false and the
		// offer's new_offer value "3" under the package name plus "_new_offer".
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MainActivityTest.idle();
		assertFalse(preferences().getBoolean("show_offers", true));
		assertEquals("3", preferences().getString("com.welrevan.KernelBooster_new_offer", null));
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.welrevan.KernelBooster", market.getDataString());
		
		int requests = server.getRequestCount();
		app.stop();
		app.start();
		// No request on the next start, since the offers task is no longer run; the latest dialog
		// stays the old one.
		assertEquals(requests, server.getRequestCount());
		assertTrue(dialog == ShadowAlertDialog.getLatestAlertDialog());
	}
	
	@Test
	public void noThanksOpensNothingAndSeenOfferIsNotShownAgain() throws Exception {
		MainActivity activity = app.start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		MainActivityTest.idle();
		// The default false means a true here was stored: No thanks keeps offers on.
		assertTrue(preferences().getBoolean("show_offers", false));
		assertEquals("3", preferences().getString("com.welrevan.KernelBooster_new_offer", null));
		assertNull(shadowOf(activity).getNextStartedActivity());
		
		int requests = server.getRequestCount();
		app.stop();
		app.start();
		// The offers are fetched again, yet no new dialog appears because the stored new_offer "3"
		// matches the served one.
		assertTrue(server.getRequestCount() > requests);
		assertTrue(dialog == ShadowAlertDialog.getLatestAlertDialog());
	}
	
	@Test
	public void installedAppsGetOpenOrNoOffer() throws Exception {
		// A plain Activity, so no offers task runs, and the cast for getNextStartedActivity below
		// holds.
		Context context = Robolectric.buildActivity(Activity.class).setup().get();
		install("com.example.app");
		install("com.welrevan.RootCleaner");
		// Resolving this launch intent is what lets the Open button start the installed app.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.app");
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.activityInfo = new ActivityInfo();
		resolveInfo.activityInfo.packageName = "com.example.app";
		resolveInfo.activityInfo.name = "com.example.app.Main";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(launch, resolveInfo);
		
		AlertDialog dialog = show(context, offers(offer("1", "App", "com.example.app", "20%", "1", "x")));
		assertEquals("Open", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MainActivityTest.idle();
		assertEquals("com.example.app", shadowOf((Activity) context).getNextStartedActivity().getComponent().getPackageName());
		
		// The own packages listed and installed type 2 offers are not offered
		assertTrue(dialog == show(context, offers(offer("1", "Root Cleaner", "com.welrevan.RootCleaner", "20%", "1", "x"))));
		assertTrue(dialog == show(context, offers(offer("2", "App", "com.example.app", "0%", "2", "x"))));
		
		// A type 2 offer for an app not installed shows its name as title and a Download button.
		dialog = show(context, offers(offer("2", "Other", "com.example.other", "0%", "1", "x")));
		assertEquals("Other", shadowOf(dialog).getTitle().toString());
		assertEquals("Try Other on your device!", dialogText(dialog));
		assertEquals("Download", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}
	
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void iconThatIsNoImageFallsBackToAppDefault() {
		offersJson = offers(offer("1", "A", "com.example.a", "", "1", "kernel_booster"), offer("1", "B", "com.example.b", "", "1", "text"),
				offer("1", "C", "com.example.c", "", "1", "missing"));
		Context context = RuntimeEnvironment.getApplication();
		OffersManager offersManager = new OffersManager(context);
		HashMap<String, OfferEntry> offers = offersManager.buildOfferMap(offersManager.fetchOffersJson(), true);
		// The fallback expected for an icon that cannot be loaded: the app_default drawable cut to
		// 96 by 96.
		Bitmap appDefault = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_default), 96, 96);
		// "kernel_booster" decodes, so A's icon must differ from the fallback; B's body is no
		// image and C's gets a 404.
		assertFalse(appDefault.sameAs(offers.get("com.example.a").icon));
		assertTrue(appDefault.sameAs(offers.get("com.example.b").icon));
		assertTrue(appDefault.sameAs(offers.get("com.example.c").icon));
	}
	
	@Test
	public void builtInListMarksInstalledPackages() {
		install("com.welrevan.CPUControl");
		// With no JSON and false, the map is expected to hold the 7 built-in entries.
		HashMap<String, OfferEntry> offers = new OffersManager(RuntimeEnvironment.getApplication()).buildOfferMap(null, false);
		assertEquals(7, offers.size());
		// The package name is the failure message, and only the installed package may be marked
		// installed.
		for (String pkg : offers.keySet())
			assertEquals(pkg, pkg.equals("com.welrevan.CPUControl"), offers.get(pkg).installed);
	}
	
	@Test
	public void fetchFailureShowsNoDialog() throws Exception {
		// A body that is not JSON must lead to no dialog.
		offersJson = "<html>Down for maintenance</html>";
		app.start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		app.stop();
		// With the server gone the fetch cannot connect; the start must still show no dialog and a
		// working CPU tab.
		server.shutdown();
		MainActivity activity = app.start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(MainActivityTest.text(activity, R.id.text_curr_freq).startsWith("Current frequency: "));
	}
}
