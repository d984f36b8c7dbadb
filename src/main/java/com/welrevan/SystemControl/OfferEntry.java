package com.welrevan.SystemControl;

import android.graphics.Bitmap;

/**
 * Per-package offer state; icon is null for the built-in default offers.
 */
public class OfferEntry {
	boolean installed;
	Bitmap icon;
	
	public OfferEntry(boolean b, Bitmap i) {
		installed = b;
		icon = i;
	}
	
	public void setInstalled(boolean b) {
		installed = b;
	}
}
