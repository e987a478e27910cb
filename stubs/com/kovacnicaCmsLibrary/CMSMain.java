// Stand-in for the maker's ad library, which is not to be had: it serves no ad.
package com.kovacnicaCmsLibrary;

import android.content.Context;

import com.kovacnicaCmsLibrary.models.ads.CMSAd;

public class CMSMain {

	/** There is no ad service here, so there is never an ad for any id. */
	public static CMSAd getNativeAdForActionID(Context ctx, String actionId) {
		return null;
	}

	public static void nativeAdUsed(Context ctx, String adId) {
	}
}
