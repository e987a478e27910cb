/*
 * Reads Customization.getInstance with default preferences, then writes choices to KeyboardPrefs
 * and reads a fresh instance, checking that the background, key template, colours, font and
 * shortcuts follow the saved values. Expected drawables are looked up by name, so they are
 * compared as resource ids.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomizationTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Returns the resource id of the named drawable in the app package, for comparison with the
	 * ids Customization holds.
	 */
	private int drawable(String name) {
		return ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName());
	}

	@Test
	public void theSavedChoicesChangeWhatTheCustomizationGives() {
		Customization defaults = Customization.getInstance(ctx);
		assertEquals(drawable("background_1_default"), defaults.backgroundRes);
		assertEquals(drawable("template_key_1_default"), defaults.keyDefaultBgRes);
		assertEquals(0xFF3A4560, defaults.keyDefaultBgColor);
		assertEquals(0xFFFFFFFF, defaults.selectedTextColor);
		assertEquals("Hello!", defaults.shortcuts[0]);
		assertEquals("Have a nice day!", defaults.shortcuts[9]);

		// The edits are applied before the next getInstance call, and that call reflects them, so
		// each instance here gives values from the current preferences.
		ctx.getSharedPreferences("KeyboardPrefs", Context.MODE_PRIVATE).edit()
				.putInt("SelectedBackgroundNumber", 2)
				.putInt("SelectedKeyTemplateNumber", 2)
				.putInt("SelectedTextColor", 0xFF00FF00)
				.putInt("SelectedTypefaceIndex", 4)
				.putString("EditedShortcut3", "Edited")
				.apply();
		Customization changed = Customization.getInstance(ctx);
		assertEquals(drawable("background_2_default"), changed.backgroundRes);
		// Key template 2 changes the default key colour as well as the key drawables.
		assertEquals(0xFFFFFFFF, changed.keyDefaultBgColor);
		assertEquals(drawable("template_key_2_default"), changed.keyDefaultBgRes);
		assertEquals(drawable("template_key_2_emo"), changed.keyEmoBgRes);
		assertEquals(0xFF00FF00, changed.selectedTextColor);
		assertTrue(changed.selectedTypeface.isBold());
		// The value saved under EditedShortcut3 appears at shortcuts[2]: the number in each saved
		// key is one above its array index.
		assertEquals("Edited", changed.shortcuts[2]);

		// An index past the font list falls back to the default font.
		ctx.getSharedPreferences("KeyboardPrefs", Context.MODE_PRIVATE).edit()
				.putInt("SelectedTypefaceIndex", 99).apply();
		assertEquals(defaults.selectedTypefaceIndex, Customization.getInstance(ctx).selectedTypefaceIndex);
	}
}
