// Stand-in for the maker's ad library, which is not to be had: the members of an ad that the app
// calls. Nothing here creates one.
package com.kovacnicaCmsLibrary.models.ads;

import android.app.Activity;
import android.view.View;

import java.util.List;

public interface CMSAd {

	String getAdID();

	String getName();

	String getCallToAction();

	String iconLink();

	String splashHorizontalLink();

	void registerViewForInteraction(Activity activity, View adView, List<View> clickableViews);

	View mustIncludeView(Activity activity);
}
