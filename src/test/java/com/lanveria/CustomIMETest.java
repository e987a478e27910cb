/*
 * Drives the keyboard service through ImeHost, which binds it to an EditText and sends touches to
 * the centres where keys are laid out, then checks the field's text, selection and view
 * visibility. Timed behaviour such as held-delete repeat, long-press popups and cursor mode runs
 * on the main looper, so each test reaches it by idling the looper for set milliseconds. The last
 * two tests call the static helpers for delete length and cursor placement directly, with no view.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomIMETest {

	@Test
	public void typingFollowsSentenceCaseAndTheCapsKeyCyclesSentenceLowerUpper() {
		ImeHost host = new ImeHost();
		// The sentence-case input type makes the first letter capital, and after the full stop and
		// space the next letter would be capital again.
		host.type("h", "i", ".", "space");
		assertEquals("Hi. ", host.text());

		// From sentence case, one caps press gives lower case (a), a second gives upper case that
		// holds over several letters (B, C), and a third returns to sentence case, which leaves d
		// lower because it is mid-sentence.
		host.type("caps", "a", "caps", "b", "c", "caps", "d");
		assertEquals("Hi. aBCd", host.text());
	}

	@Test
	public void deleteRemovesOneCodePointOrOnePairPerPressAndRepeatsWhileHeld() {
		ImeHost host = new ImeHost();
		// The text ends in a digit with a keycap mark, before that a flag made of two surrogate
		// pairs, and before that one surrogate pair, so each delete press should remove exactly
		// one of these units.
		host.editText.setText("ab\uD83D\uDE00\uD83C\uDDF7\uD83C\uDDF81\u20E3");
		host.editText.setSelection(host.editText.length());
		// The first press removes the digit and its keycap mark together, two chars.
		host.type("delete");
		assertEquals("ab\uD83D\uDE00\uD83C\uDDF7\uD83C\uDDF8", host.text());
		// The second press removes all four chars of the flag, not only its last pair.
		host.type("delete");
		assertEquals("ab\uD83D\uDE00", host.text());
		host.type("delete");
		assertEquals("ab", host.text());

		host.editText.setText("abcdef");
		host.editText.setSelection(6);
		ViewGroup keyboard = host.keyboard();
		float[] c = ImeHost.centre(ImeHost.key(keyboard, "delete"), keyboard);
		// ACTION_DOWN deletes once straight away, and the key then repeats while held: the test
		// expects one more delete after 200 ms and another 100 ms later.
		ImeHost.touch(keyboard, MotionEvent.ACTION_DOWN, c[0], c[1]);
		assertEquals("abcde", host.text());
		ImeHost.idle(200);
		assertEquals("abcd", host.text());
		ImeHost.idle(100);
		assertEquals("abc", host.text());
		// After ACTION_UP, a further 500 ms of idling must delete nothing, so the repeat ends with
		// the release.
		ImeHost.touch(keyboard, MotionEvent.ACTION_UP, c[0], c[1]);
		ImeHost.idle(500);
		assertEquals("abc", host.text());
	}

	@Test
	public void longPressShowsTheAlternativesAndReleasingOnOneCommitsIt() {
		ImeHost host = new ImeHost();
		// Sentence case turns this x into X, so the alternative committed later comes out lower
		// case.
		host.type("x");
		ViewGroup keyboard = host.keyboard();
		float[] c = ImeHost.centre(ImeHost.key(keyboard, "e"), keyboard);
		ImeHost.touch(keyboard, MotionEvent.ACTION_DOWN, c[0], c[1]);
		// Holding for 600 ms passes the long-press delay and shows the popup with the key's four
		// alternatives.
		ImeHost.idle(600);

		ViewGroup popup = host.ime.inputView.findViewById(R.id.additional_keyboard_view);
		View popupFrame = (View) popup.getParent();
		assertEquals(View.VISIBLE, popupFrame.getVisibility());
		assertEquals(4, popup.getChildCount());
		// The popup has to be laid out before its children have positions to aim at.
		ImeHost.layout(host.ime.inputView);
		float[] second = ImeHost.centre(popup.getChildAt(1), host.ime.inputView);
		// The move and the release go to the keyboard, not the popup, at the popup child's x and
		// the original key's y, and the keyboard follows the finger into the popup.
		ImeHost.touch(keyboard, MotionEvent.ACTION_MOVE, second[0], c[1]);
		ImeHost.touch(keyboard, MotionEvent.ACTION_UP, second[0], c[1]);

		assertEquals("X\u00e9", host.text());
		assertEquals(View.GONE, popupFrame.getVisibility());

		// A wider first alternative moves the others right, and the touch follows the drawn keys.
		((Keyboard.Key) ImeHost.key(keyboard, "e").getTag()).keys[0].size = 2;
		ImeHost.touch(keyboard, MotionEvent.ACTION_DOWN, c[0], c[1]);
		ImeHost.idle(600);
		ImeHost.layout(host.ime.inputView);
		// The centre is measured again after the new layout, because the wider first alternative
		// shifts the second one's x.
		second = ImeHost.centre(popup.getChildAt(1), host.ime.inputView);
		ImeHost.touch(keyboard, MotionEvent.ACTION_MOVE, second[0], c[1]);
		ImeHost.touch(keyboard, MotionEvent.ACTION_UP, second[0], c[1]);
		assertEquals("X\u00e9\u00e9", host.text());
	}

	@Test
	public void longPressOnSpaceStartsCursorModeAndMovingMovesTheCursor() {
		ImeHost host = new ImeHost();
		host.editText.setText("hello world");
		host.editText.setSelection(11);
		ViewGroup keyboard = host.keyboard();
		float[] c = ImeHost.centre(ImeHost.key(keyboard, "space"), keyboard);
		// After a 600 ms hold on space, cursor mode starts: the space image shows, and the cursor
		// is placed by the touch's x, which at the space key's centre gives 5 in the 11-char text.
		ImeHost.touch(keyboard, MotionEvent.ACTION_DOWN, c[0], c[1]);
		ImeHost.idle(600);
		assertEquals(View.VISIBLE, keyboard.findViewById(R.id.space_key_imageview).getVisibility());
		assertEquals(5, host.editText.getSelectionStart());

		// Near the left edge the cursor snaps to 0 and near the right edge to the text length 11,
		// the same snapping checked at the end of this class.
		ImeHost.touch(keyboard, MotionEvent.ACTION_MOVE, 2, c[1]);
		assertEquals(0, host.editText.getSelectionStart());
		ImeHost.touch(keyboard, MotionEvent.ACTION_MOVE, GfxUtils.screenWidth - 2, c[1]);
		assertEquals(11, host.editText.getSelectionStart());
		// Release ends cursor mode and hides the image, and the unchanged text shows that moving
		// the cursor committed no space.
		ImeHost.touch(keyboard, MotionEvent.ACTION_UP, GfxUtils.screenWidth - 2, c[1]);
		assertEquals(View.INVISIBLE, keyboard.findViewById(R.id.space_key_imageview).getVisibility());
		assertEquals("hello world", host.text());
	}

	@Test
	public void longPressOnANumberKeyCommitsItsShortcut() {
		ImeHost host = new ImeHost();
		host.press("1", 600);
		assertEquals("Hello!", host.text());

		// This is written after the service is built and before the press, with no view rebuilt,
		// and the press still commits the new text.
		host.ime.getSharedPreferences("KeyboardPrefs", Context.MODE_PRIVATE).edit()
				.putString("EditedShortcut0", "Bye").apply();
		host.press("0", 600);
		assertEquals("Hello!Bye", host.text());
		// A short tap on a number key types the digit instead of the shortcut.
		host.type("0");
		assertEquals("Hello!Bye0", host.text());

		// Pasted inside the text, the cursor stands right after the shortcut.
		host.editText.setSelection(6);
		host.press("1", 600);
		assertEquals("Hello!Hello!Bye0", host.text());
		// The cursor was at 6, and the shortcut is 6 chars long, so the cursor ends at 6 + 6 = 12.
		assertEquals(12, host.editText.getSelectionStart());
	}

	@Test
	public void theLayoutKeySwitchesToSymbolsAndBack() {
		ImeHost host = new ImeHost();
		// The symbols layout does not show q, so key() finds none.
		host.type("layout");
		assertNull(ImeHost.key(host.keyboard(), "q"));
		// The text shows that keys from both layouts were used in turn: ! from symbols, then q
		// after switching back.
		host.type("!", "layout", "q");
		assertEquals("!q", host.text());
	}

	@Test
	public void doneSendsEnterAndTheKeyboardKeyOpensTheSettings() {
		ImeHost host = new ImeHost();
		boolean[] entered = {false};
		// The listener records whether any key event reaching the field carries the Enter key
		// code.
		host.editText.setOnKeyListener((v, keyCode, event) -> entered[0] |= keyCode == android.view.KeyEvent.KEYCODE_ENTER);
		host.type("done");
		assertTrue(entered[0]);

		// The started activity is read back from the shadow's queue of started activities.
		host.type("keyboard");
		assertEquals(MainActivity.class.getName(),
				shadowOf(host.ime).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theLastRowFollowsTheField() {
		// An email input type gives a last row with @ and without #.
		ImeHost email = new ImeHost(android.text.InputType.TYPE_CLASS_TEXT
				| android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "com.example");
		assertNotNull(ImeHost.key(email.keyboard(), "@"));
		assertNull(ImeHost.key(email.keyboard(), "#"));

		// With a plain text type, the package name alone selects the last row that has #.
		ImeHost twitter = new ImeHost(android.text.InputType.TYPE_CLASS_TEXT, "com.twitter.android");
		assertNotNull(ImeHost.key(twitter.keyboard(), "#"));

		// The default host's last row has . and no @.
		ImeHost other = new ImeHost();
		assertNull(ImeHost.key(other.keyboard(), "@"));
		assertNotNull(ImeHost.key(other.keyboard(), "."));
	}

	@Test
	public void aKeyPressVibratesWhenVibrationIsOnAndPlaysTheClick() {
		int[] played = {0};
		ImeHost host = new ImeHost();
		// The provider is set after the host is built, so the count covers only the key presses
		// below, one click each.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played[0]++;
			return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(100, 0);
		});
		android.os.Vibrator vibrator = (android.os.Vibrator) host.ime.getSystemService(Context.VIBRATOR_SERVICE);
		host.type("a");
		assertEquals(1, played[0]);
		assertEquals(28, shadowOf(vibrator).getMilliseconds());

		host.ime.getSharedPreferences("KeyboardPrefs", Context.MODE_PRIVATE).edit()
				.putBoolean("IsVibrationOn", false).apply();
		// The vibration setting is read when the input view is created, so the view is rebuilt
		// after the preference changes.
		host.ime.setInputView(host.ime.onCreateInputView());
		// Cancelling clears the earlier vibration, so isVibrating reflects only the next press.
		vibrator.cancel();
		host.type("a");
		// The click still plays with vibration off.
		assertEquals(2, played[0]);
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void anOrientationChangeRebuildsTheKeyboardAtTheNewHeight() {
		ImeHost host = new ImeHost();
		assertEquals(188, host.ime.inputView.getChildAt(0).getLayoutParams().height);
		// Changing the qualifiers alone rebuilds nothing; the service is told through
		// onConfigurationChanged, and it then lays out its first child at the landscape height.
		org.robolectric.RuntimeEnvironment.setQualifiers("+land");
		host.ime.onConfigurationChanged(host.ime.getResources().getConfiguration());
		assertEquals(128, host.ime.inputView.getChildAt(0).getLayoutParams().height);
		// Keys still commit to the field after the rebuild.
		host.type("a");
		assertEquals("A", host.text());
	}

	@Test
	public void theCharsToDeleteAreTheCodePointBeforeTheCursorWithItsKeycapOrFlagPartner() {
		// Each case gives the count of chars before the cursor to remove: 2 for a surrogate pair,
		// 2 for a digit with its keycap mark, and 4 for a flag of two pairs. A lone keycap mark
		// counts 1 and a lone flag half counts 2, and nothing is removed in empty text or at
		// position 0.
		assertEquals(2, CustomIME.getNumOfCharsToDelete("a\uD83D\uDE00", 0, 3));
		assertEquals(2, CustomIME.getNumOfCharsToDelete("1\u20E3", 0, 2));
		assertEquals(4, CustomIME.getNumOfCharsToDelete("\uD83C\uDDF7\uD83C\uDDF8", 0, 4));
		assertEquals(1, CustomIME.getNumOfCharsToDelete("\u20E3", 0, 1));
		assertEquals(2, CustomIME.getNumOfCharsToDelete("\uD83C\uDDF7", 0, 2));
		assertEquals(1, CustomIME.getNumOfCharsToDelete("abc", 1, 1));
		assertEquals(0, CustomIME.getNumOfCharsToDelete("", 0, 0));
		assertEquals(0, CustomIME.getNumOfCharsToDelete("abc", 0, 0));
	}

	@Test
	public void theCursorPositionSnapsAtTheEdgesAndNeverSplitsASurrogatePair() {
		// For a 20-char text, the x fraction 0.05 snaps to 0, 0.95 snaps to the end at 20, and 0.5
		// gives 10.
		assertEquals(0, CustomIME.getCorrectCursorPosition("abcdefghijklmnopqrst", 0.05f));
		assertEquals(20, CustomIME.getCorrectCursorPosition("abcdefghijklmnopqrst", 0.95f));
		assertEquals(10, CustomIME.getCorrectCursorPosition("abcdefghijklmnopqrst", 0.5f));
		// In this 4-char text the pair fills indices 1 and 2, so 0.55 × 4 = 2.2 points between its
		// halves, and the position moves back to 1, before the pair.
		assertEquals(1, CustomIME.getCorrectCursorPosition("a\uD83D\uDE00b", 0.55f));
	}
}
