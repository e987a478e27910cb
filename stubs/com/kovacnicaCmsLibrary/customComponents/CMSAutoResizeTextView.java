// Stand-in for the maker's ad library, which is not to be had: a plain TextView for the ad
// layouts.
package com.kovacnicaCmsLibrary.customComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CMSAutoResizeTextView extends TextView {

	public CMSAutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
