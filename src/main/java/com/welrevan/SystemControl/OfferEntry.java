/*
 * Holds one offer's icon and whether its package is installed; setInstalled updates that flag
 * after construction.
 */
package com.welrevan.SystemControl;

import android.graphics.Bitmap;

public class OfferEntry {
	boolean installed;
	Bitmap icon;
	
	public OfferEntry(boolean isInstalled, Bitmap offerIcon) {
		installed = isInstalled;
		icon = offerIcon;
	}
	
	public void setInstalled(boolean isInstalled) {
		installed = isInstalled;
	}
}
