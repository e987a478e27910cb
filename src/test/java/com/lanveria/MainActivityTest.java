/*
 * Launches MainActivity and drives its menus by clicking views found by tag. Each choice must be
 * written to KeyboardPrefs and shown on the activity's own keyboard, read from
 * activity.ime.inputView. The second test opens a shortcut for editing and types on that keyboard,
 * checking that the edit reaches the field and is saved. The main looper is idled after each
 * click, and before each helper tap, so posted work runs before the asserts.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;
	private SharedPreferences prefs;

	@Before
	public void launch() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.setupActivity(MainActivity.class);
		prefs = activity.getSharedPreferences("KeyboardPrefs", Context.MODE_PRIVATE);
		ImeHost.idle(0);
	}

	/**
	 * Tags name menu items as a section or a section followed by a dash and a number. The looper
	 * is idled after the click so the resulting menu or keyboard is in place before the caller
	 * reads it.
	 */
	private View click(String tag) {
		View view = activity.getWindow().getDecorView().findViewWithTag(tag);
		view.performClick();
		ImeHost.idle(0);
		return view;
	}

	private ViewGroup keyboard() {
		return (ViewGroup) activity.ime.inputView.getChildAt(0);
	}

	/**
	 * Compares pixels rather than ids: true when the drawable's bitmap equals the named resource
	 * decoded again. The cast throws if the drawable is not a BitmapDrawable.
	 */
	private boolean shows(Drawable drawable, String name) {
		int id = activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
		return ((BitmapDrawable) drawable).getBitmap().sameAs(BitmapFactory.decodeResource(activity.getResources(), id));
	}

	/** Taps the key where the laid-out keyboard draws it. */
	private static void touch(ViewGroup keyboard, String key) {
		// Idling first lets any pending keyboard rebuild finish before the key's position is read.
		ImeHost.idle(0);
		float[] c = ImeHost.centre(ImeHost.key(keyboard, key), keyboard);
		ImeHost.touch(keyboard, MotionEvent.ACTION_DOWN, c[0], c[1]);
		ImeHost.touch(keyboard, MotionEvent.ACTION_UP, c[0], c[1]);
	}

	@Test
	public void eachChoiceIsSavedAndTheNextKeyboardShowsItAndBackReturnsToTheMainMenu() {
		click("background");
		click("background-3");
		assertEquals(3, prefs.getInt("SelectedBackgroundNumber", 0));
		assertTrue(shows(((ViewGroup) keyboard().getChildAt(0)).getBackground(), "background_3_default"));
		// Back from a submenu returns to the main menu, which the static isMainMenuActive reports.
		activity.onBackPressed();
		assertTrue(MainActivity.isMainMenuActive);

		click("textColor");
		RecyclerView colors = activity.findViewById(R.id.menu_container);
		// The colour items sit in a RecyclerView, and the second child's tag carries its colour as
		// a decimal int after the textColor- prefix.
		String colorTag = (String) colors.getChildAt(1).getTag();
		click(colorTag);
		int color = Integer.parseInt(colorTag.substring("textColor-".length()));
		assertEquals(color, prefs.getInt("SelectedTextColor", 0));
		assertEquals(color, ((TextView) keyboard().findViewById(R.id.key_foreground)).getCurrentTextColor());
		activity.onBackPressed();

		click("font");
		click("font-4");
		assertEquals(4, prefs.getInt("SelectedTypefaceIndex", 0));
		// Font 4 is bold, as CustomizationTest also expects.
		assertTrue(((TextView) keyboard().findViewById(R.id.key_foreground)).getTypeface().isBold());
		activity.onBackPressed();

		click("buttonStyle");
		click("buttonStyle-2");
		assertEquals(2, prefs.getInt("SelectedKeyTemplateNumber", 0));
		assertTrue(shows(((ImageView) keyboard().findViewById(R.id.key_background)).getDrawable(), "template_key_2_default"));
		activity.onBackPressed();
		assertNotNull(activity.getWindow().getDecorView().findViewWithTag("shortcuts"));
	}

	@Test
	public void theSettingsKeyboardEditsTheShortcutRowAndTheEditIsSaved() {
		click("shortcuts");
		// Clicking shortcut 2 gives a row whose left text field takes focus, holding that
		// shortcut's current text.
		EditText shortcut = click("shortcuts-2").findViewById(R.id.one_row_left_text);
		assertTrue(shortcut.isFocused());
		shortcut.setSelection(shortcut.length());

		ViewGroup keyboard = keyboard();
		touch(keyboard, "1");
		touch(keyboard, "2");
		touch(keyboard, "delete");
		// 1 and 2 are typed and delete removes the 2: a short tap on a number key types its digit.
		assertEquals("Thank you!1", shortcut.getText().toString());

		ImeHost.idle(0);
		float[] space = ImeHost.centre(ImeHost.key(keyboard, "space"), keyboard);
		ImeHost.touch(keyboard, MotionEvent.ACTION_DOWN, space[0], space[1]);
		ImeHost.idle(600);
		// A held space starts cursor mode in this field too, and moving to the left edge puts the
		// cursor at 0.
		ImeHost.touch(keyboard, MotionEvent.ACTION_MOVE, 2, space[1]);
		ImeHost.touch(keyboard, MotionEvent.ACTION_UP, 2, space[1]);
		assertEquals(0, shortcut.getSelectionStart());

		touch(keyboard, "3");
		// After 3 is typed at position 0, the value saved under EditedShortcut2 is the whole text
		// of the field.
		assertEquals("3Thank you!1", prefs.getString("EditedShortcut2", null));
	}
}
