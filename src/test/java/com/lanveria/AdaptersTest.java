package com.lanveria;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanveria.adapters.BackgroundsAdapter;
import com.lanveria.adapters.ColorsAdapter;
import com.lanveria.adapters.EmoAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

	@Test
	public void theEmoAdapterShowsACopyOfTheStringsItIsGiven() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		EmoAdapter adapter = new EmoAdapter(activity);
		String[] emos = {"\uD83D\uDE00", "b"};
		adapter.setEmos(emos);
		emos[1] = "changed";
		assertEquals(2, adapter.getCount());
		assertEquals("b", ((TextView) adapter.getView(1, null, new FrameLayout(activity))).getText().toString());
	}

	@Test
	public void theGridsCountTheirRowsAndColoursAndSelectTheCurrentOne() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ColorsAdapter colors = new ColorsAdapter(activity);
		assertEquals(222, colors.getItemCount());
		assertEquals(0, colors.selectedItem);

		// Four backgrounds fill one row of four.
		BackgroundsAdapter backgrounds = new BackgroundsAdapter(activity);
		assertEquals(1, backgrounds.getItemCount());
		assertEquals(0, backgrounds.selectedItem);
	}
}
