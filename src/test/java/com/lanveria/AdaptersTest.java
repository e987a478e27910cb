/*
 * Robolectric tests of the emoji, colour and background adapters, each built on a plain Activity.
 * They check that the emoji adapter keeps its own copy of the strings, the item counts and initial
 * selection of the colour and background grids, and how the background grid's row count grows with
 * ad rows. Some cases overwrite the private fields bgRes and nativeBackgroundsActive through
 * ReflectionHelpers, so these tests depend on those field names. getItemCount reads the fields
 * each time it is called, so a count changes as soon as a field is set.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanveria.adapters.BackgroundsAdapter;
import com.lanveria.adapters.ColorsAdapter;
import com.lanveria.adapters.EmoAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

	@Test
	public void theEmoAdapterShowsACopyOfTheStringsItIsGiven() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		EmoAdapter adapter = new EmoAdapter(activity);
		String[] emos = {"\uD83D\uDE00", "b"};
		adapter.setEmos(emos);
		// Changing the caller's array after setEmos must not change what the adapter shows.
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

	@Test
	public void backgroundRowsMakeRoomForAdRowsOnlyWhenAdsAreOn() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		BackgroundsAdapter backgrounds = new BackgroundsAdapter(activity);
		// Ads are off: three rows of backgrounds are three rows, the third from background 9 on.
		ReflectionHelpers.setField(backgrounds, "bgRes", new int[12]);
		assertEquals(3, backgrounds.getItemCount());
		// The view type comes from getItemViewType, so the holder matches the kind of row at
		// position 2 before it is bound.
		RecyclerView.ViewHolder row = backgrounds.onCreateViewHolder(new FrameLayout(activity), backgrounds.getItemViewType(2));
		backgrounds.onBindViewHolder(row, 2);
		// Twelve backgrounds at four per row make three rows, and the third row starts at index 8,
		// whose tag is one-based: 2 × 4 + 1 = 9.
		assertEquals("background-9", row.itemView.findViewById(R.id.item_1).getTag());

		// Ads are on: one after the second row and one after every fourth row from there.
		ReflectionHelpers.setField(backgrounds, "nativeBackgroundsActive", true);
		ReflectionHelpers.setField(backgrounds, "bgRes", new int[8]);
		// Eight backgrounds fill two rows, plus one ad row after the second row, making three.
		assertEquals(3, backgrounds.getItemCount());
		ReflectionHelpers.setField(backgrounds, "bgRes", new int[44]);
		// Forty-four backgrounds fill eleven rows. Ad rows follow rows 2, 6 and 10, giving 11 + 3
		// = 14.
		assertEquals(14, backgrounds.getItemCount());
	}
}
