/*
 * Builds a Keyboard from the English letters file plus two last-row variants, then checks how
 * getKeyPosition turns a point, given as fractions of the keyboard's width and height, into a
 * column and row. It also checks that GfxUtils.findMaxFontSizeToFit returns the largest size whose
 * text fits a box.
 */
package com.lanveria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Paint;

import com.lanveria.parsers.KeyboardXmlParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

	@Test
	public void aPointGivesTheRowByHeightTheColumnBySizesAndTheShownLastRow() {
		Context ctx = RuntimeEnvironment.getApplication();
		Keyboard keyboard = new Keyboard();
		// The main rows are added first and the last-row files after them with a name and true;
		// initKeyPositions is called only after every add.
		keyboard.addKeyboard(KeyboardXmlParser.getKeyboardFromFile(ctx, "keyboard_en.xml"), "", false);
		keyboard.addKeyboard(KeyboardXmlParser.getKeyboardFromFile(ctx, "last_default.xml"), "DefaultKeyboard", true);
		keyboard.addKeyboard(KeyboardXmlParser.getKeyboardFromFile(ctx, "last_email.xml"), "EmailKeyboard", true);
		keyboard.initKeyPositions();

		// The four letter rows plus the one shown last row give 5 row ends, each row a fifth of
		// the height, so row 3 ends at 0.8.
		assertEquals(5, keyboard.rowEndY.length);
		assertEquals(0.8f, keyboard.rowEndY[3], 1e-6);
		assertArrayEquals(new int[]{0, 0}, keyboard.getKeyPosition(0.05f, 0.1f));
		assertArrayEquals(new int[]{9, 0}, keyboard.getKeyPosition(0.95f, 0.1f));
		// Row 2 starts with a gap half a key wide.
		assertArrayEquals(new int[]{0, 2}, keyboard.getKeyPosition(0.03f, 0.5f));
		// The gap is itself entry 0 of row 2, with size 0.5, so 0.03 hits it and 0.07 falls in the
		// next entry.
		assertArrayEquals(new int[]{1, 2}, keyboard.getKeyPosition(0.07f, 0.5f));
		// The last row on the screen is the variant shown.
		assertArrayEquals(new int[]{0, 4}, keyboard.getKeyPosition(0.05f, 0.9f));
		// The email variant was the second last row added, so it gets row index 5, while row 4
		// holds the default one.
		keyboard.activateLastRow("EmailKeyboard");
		assertEquals(5, keyboard.activeLastRowIndex);
		assertArrayEquals(new int[]{6, 5}, keyboard.getKeyPosition(0.99f, 0.9f));
		// Outside the keyboard, the nearest key.
		assertArrayEquals(new int[]{6, 5}, keyboard.getKeyPosition(1.2f, 1.5f));
		assertArrayEquals(new int[]{0, 0}, keyboard.getKeyPosition(-0.1f, -0.2f));
	}

	@Test
	public void theFontSizeFoundIsTheLargestThatFitsTheBox() {
		Paint paint = new Paint();
		// The size returned fits WWWW into 100 px of width, and one size more does not.
		int size = GfxUtils.findMaxFontSizeToFit("WWWW", 100, 100, paint);
		paint.setTextSize(size);
		assertEquals(true, paint.measureText("WWWW") <= 100);
		paint.setTextSize(size + 1);
		assertEquals(true, paint.measureText("WWWW") > 100);

		// With a 20 px height, the height limits the size: one size more makes ascent to descent
		// exceed 20.
		size = GfxUtils.findMaxFontSizeToFit("i", 100, 20, paint);
		paint.setTextSize(size + 1);
		Paint.FontMetrics fm = paint.getFontMetrics();
		assertEquals(true, fm.descent - fm.ascent > 20);
	}
}
