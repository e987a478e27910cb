/*
 * Opens the emoji panel with the emo key and taps cells on a grid of square fields, each a fifth
 * of the panel's height. It checks what gets committed and deleted, and that use counts reorder
 * the frequently used strip once the window hides and shows again. A second test drives
 * FrequentlyUsedEmojis directly: ordering by count, filling up from group 0, and a round trip
 * through saved preferences.
 */
package com.lanveria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import com.lanveria.helpers.FrequentlyUsedEmojis;
import com.lanveria.models.EmoKeyboard;
import com.lanveria.parsers.EmoXmlParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmojiPanelTest {

	private static final String JOY = "\uD83D\uDE02";
	private static final String GRIN = "\uD83D\uDE01";

	/** Taps the cell at the given column and row of the panel's fields. */
	private static void tap(View panel, float column, float row) {
		// The field size is the panel height over five, so column 3.5 and row 2.5 mean the centre
		// of the field in column 3, row 2.
		float field = panel.getHeight() / 5f;
		ImeHost.touch(panel, MotionEvent.ACTION_DOWN, column * field, row * field);
		ImeHost.touch(panel, MotionEvent.ACTION_UP, column * field, row * field);
	}

	@Test
	public void tapsCommitAndCountEmojisAndTheMostUsedComesFirstAfterTheWindowHides() {
		ImeHost host = new ImeHost();
		host.type("emo");
		View panel = host.ime.inputView.findViewById(R.id.emo_horizontal_scroll_view);
		assertEquals(View.VISIBLE, ((View) panel.getParent()).getVisibility());
		ImeHost.layout(host.ime.inputView);

		// The frequently used strip takes columns 0 and 1; the next group's name is in row 0 of
		// column 3 and its emojis below it.
		tap(panel, 0.5f, 1.5f);
		tap(panel, 3.5f, 2.5f);
		tap(panel, 3.5f, 2.5f);
		// The group-name cell commits nothing: the text still ends with the two taps on the same
		// emoji.
		tap(panel, 3.5f, 0.5f);
		assertEquals(JOY + GRIN + GRIN, host.text());

		// A touch near the top-right corner deletes one emoji, both chars of its pair.
		ImeHost.touch(panel, MotionEvent.ACTION_DOWN, panel.getWidth() - 2, 2);
		ImeHost.touch(panel, MotionEvent.ACTION_UP, panel.getWidth() - 2, 2);
		assertEquals(JOY + GRIN, host.text());

		// Hiding and showing the window rebuilds the strip by count, so GRIN, tapped twice, now
		// sits first at column 0, row 1.
		host.ime.onWindowHidden();
		host.ime.onShowInputRequested(0, false);
		tap(panel, 0.5f, 1.5f);
		assertEquals(JOY + GRIN + GRIN, host.text());
	}

	@Test
	public void theTopEmojisAreOrderedByCountThenFilledFromTheGroupAndSurviveSaveAndLoad() {
		EmoKeyboard emoKeyboard = EmoXmlParser.getEmoKeyboardFromFile(RuntimeEnvironment.getApplication(), "keyboard_emo.xml");
		FrequentlyUsedEmojis emojis = FrequentlyUsedEmojis.getInstance();
		emojis.load(RuntimeEnvironment.getApplication(), emoKeyboard);
		emojis.submitUsedEmoji("b");
		emojis.submitUsedEmoji("a");
		emojis.submitUsedEmoji("c");
		emojis.submitUsedEmoji("c");
		// The empty string submitted here does not show up in the top five.
		emojis.submitUsedEmoji("");
		emojis.submitUsedEmoji(JOY);

		String[] top = emojis.getTopEmos();
		assertEquals(emoKeyboard.emoGroups[0].emos.length, top.length);
		// c, used twice, comes first, then a, b and JOY with one use each, and the fifth place is
		// filled from group 0's own list.
		assertArrayEquals(new String[]{"c", "a", "b", JOY, "\uD83D\uDE0D"}, java.util.Arrays.copyOf(top, 5));

		emojis.saveEmoUsageToPrefs();
		emojis.load(RuntimeEnvironment.getApplication(), emoKeyboard);
		// Saving and loading again gives back the same order.
		assertArrayEquals(top, emojis.getTopEmos());
	}
}
