package com.lanveria.customComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ScrollView;

/**
 * Base of the settings menus. A scrolling menu shows scrollPos, the place of its selected or last
 * clicked row, once it is laid out.
 */
public class MenuView extends FrameLayout
{
	/**
	 * In px. Subclasses set it.
	 */
	protected int scrollPos;

	public MenuView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Only on a changed layout, so a later layout does not undo the user's scrolling.
		if (changed && getChildAt(0) instanceof ScrollView)
			getChildAt(0).scrollTo(0, scrollPos);
	}
}
