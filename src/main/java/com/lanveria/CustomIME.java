/*
 * Runs an Android on-screen keyboard as an input method service: createInputView builds
 * lower-case, upper-case and symbol key views from XML layouts and stacks them with overlays for
 * the click animation, the long-press popup and the emoji panel. Every touch on the keyboard area
 * reaches doTouch, which maps the touch position to a key by relative coordinates. It then commits
 * text through the current input connection, or through editTextChangedListener when there is
 * none. The fields keyState, sentenceCaseShouldBeUpper and activeKeyboardInt decide which of the
 * stacked views showActiveKeyboard makes visible. A shared Handler runs the long-press and
 * repeating-delete runnables. onCreateInputView must assign context and build the views before
 * onStartInputView or doTouch run, because both read those views.
 */
package com.lanveria;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.inputmethodservice.InputMethodService;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanveria.helpers.FrequentlyUsedEmojis;
import com.lanveria.parsers.KeyboardXmlParser;

/**
 * Keeps all view references and touch state in fields shared between the framework callbacks,
 * doTouch and the Handler runnables, all of which run on the thread that owns the Handler.
 */
public class CustomIME extends InputMethodService {

	RelativeLayout inputView;
	/**
	 * keyboardHeight is this ratio times the screen height, and doTouch divides touch Y by the
	 * same product; for example, a 2000 px screen gives an 800 px keyboard, and a touch at y=400
	 * becomes relPosY 0.5.
	 */
	public static final float KEYBOARD_HEIGHT_TO_DISPLAY_HEIGHT_RATIO = 0.4f;
	/**
	 * Holds one of the three KEY_STATE values, and switchCapsState cycles it; in sentence case,
	 * sentenceCaseShouldBeUpper decides which view is shown.
	 */
	private int keyState;
	private static final int KEY_STATE_LOWER_CASE = 1;
	private static final int KEY_STATE_UPPER_CASE = 2;
	private static final int KEY_STATE_SENTENCE_CASE = 3;
	private Vibrator vibrator;
	private static final String LOG_TAG = "CustomIME";
	private final Handler handler = new Handler();
	/**
	 * Delay in milliseconds between ACTION_DOWN and showAdditionalKeys, unless ACTION_UP cancels
	 * it first.
	 */
	private static final long TIME_FOR_LONG_CLICK = 500;
	/**
	 * After the first deletion on press, the first repeat comes DELETE_PERIOD * 2 = 200 ms later
	 * and the following repeats come every 100 ms while the key is held.
	 */
	private static final long DELETE_PERIOD = 100;
    /**
     * Stops every ACTION_MOVE on the delete key from posting another copy of deleteRunnable; it is
     * cleared on ACTION_UP.
     */
    private boolean deleteRunnableCalled = false;
	private Customization customization;
	private Fonts.FontInfo[] allFontsInfo;
	/**
	 * Values of activeKeyboardInt; the layout key toggles between the two.
	 */
	private static final int KEYBOARD_LANGUAGE = 1;
	private static final int KEYBOARD_SYM = 2;
	private ViewGroup lowerCaseKeyboardView;
	private ViewGroup upperCaseKeyboardView;
	private ViewGroup symKeyboardView;
	private ViewGroup activeKeyboardView;
	private KeyboardView languageKeyboardViewCreator;
	private KeyboardView symKeyboardViewCreator;
	public EditTextChangedListener editTextChangedListener;
    /**
     * Column and row of the most recent touch, read by showAdditionalKeys when the long-press
     * fires, so the popup belongs to whatever key is under the finger at that moment.
     */
    private int[] lastTouchedKeys;
    /**
     * Key view whose background was last changed, so it can be reset when the finger moves away or
     * lifts.
     */
    private View lastTouchedView;
    /**
     * Key that opened the long-press popup; it keeps the special background until ACTION_UP.
     */
    private View lastMainTouchedView;
	/**
	 * Alternatives of the long-pressed key, indexed by the popup column that doTouch reports while
	 * the popup is visible.
	 */
	private Keyboard.Key[] currentAdditionalKeys;
	private FrameLayout additionalView;
	private AdditionalKeyboardView additionalViewCreator;
	private static final String KEYBOARD_NAME_DEFAULT_KEYBOARD = "DefaultKeyboard";
	private static final String KEYBOARD_NAME_DOT_KEYBOARD = "DotKeyboard";
	private static final String KEYBOARD_NAME_EMAIL_KEYBOARD = "EmailKeyboard";
	private static final String KEYBOARD_NAME_TWITTER_KEYBOARD = "TwitterKeyboard";
	private int orientation;
	/**
	 * Set on an orientation change; onStartInputView and onShowInputRequested then rebuild the
	 * whole view, and createInputView clears it.
	 */
	static boolean triggerImeRecreation = false;
	private int keyboardHeight;
	private int activeKeyboardInt;
	private Keyboard languageKeyboard;
	private Keyboard symKeyboard;
	private Keyboard activeKeyboard;
	private boolean sentenceCaseShouldBeUpper;
	private FrameLayout emoView;
	private EmoViewCreator emoViewCreator;
	private HorizontalScrollView emoHsv;
	/**
	 * Scroll X of the emoji strip at ACTION_DOWN, compared at ACTION_UP to tell a tap from a
	 * swipe.
	 */
	private int hsvInitialScroll;
	private String selectedEmoji;
	private View emoKey;
	private ImageView emoDeleteKeyIV;
	/**
	 * Set when a long-press on a number key has pasted a shortcut, so the following ACTION_UP
	 * commits nothing; the next ACTION_DOWN clears it.
	 */
	private boolean isPastingShortcut;
	/**
	 * True only while the body of deleteRunnable is executing.
	 */
	private boolean isDeleteRunning;
	/**
	 * True while a delete key (on the keyboard or in the emoji panel) is held; deleteRunnable
	 * keeps rescheduling itself only while this is set.
	 */
	private boolean holdingDeleteKey;
	Context context;
	private MediaPlayer mediaPlayer;
	/**
	 * Largest scroll difference in pixels between down and up for which an emoji touch still
	 * counts as a tap.
	 */
	private static final int CLICK_THRESHOLD = 20;
	private FrameLayout touchedKeyForAnimation;
	/**
	 * Allows only one click animation at a time, because the single overlay view is reused for
	 * each one.
	 */
	private boolean isClickAnimationActive;
	private FrequentlyUsedEmojis frequentlyUsedEmojis;
	/**
	 * U+20E3 combining enclosing keycap, and the regional indicator letters A to Z that form flags
	 * in pairs; getNumOfCharsToDelete deletes these together with the code point before them.
	 */
	private static final int ENCLOSING_KEYCAP_CODE_POINT = Integer.parseInt("20E3", 16);
	private static final int REGIONAL_INDICATOR_LETTER_A = Integer.parseInt("1F1E6", 16);
	private static final int REGIONAL_INDICATOR_LETTER_Z = Integer.parseInt("1F1FF", 16);
	private Runnable longClickRunnable;
	private Runnable deleteRunnable;
	/**
	 * Cleared when a click animation ends and set again on ACTION_DOWN, so a key animates at most
	 * once per press.
	 */
	private boolean mayShowClickAnimation;

	/**
	 * Receives text, deletions and cursor moves when getCurrentInputConnection() is null, which
	 * lets the keyboard drive an editor inside this app.
	 */
	public interface EditTextChangedListener {
		void onEditTextChanged(String text);
		void onDelete(int numOfChars);
		void onSetCursorPosition(float cursorPosition);
	}
	
	/**
	 * getResources can throw before the service has a base context; in that case orientation stays
	 * 0, and the first onConfigurationChanged sees a change and rebuilds the view.
	 */
	public CustomIME() {
		isClickAnimationActive = false;
		isDeleteRunning = false;
		holdingDeleteKey = false;
		try {
			orientation = getResources().getConfiguration().orientation;
		} catch (Exception e) {
			Log.i(LOG_TAG, "Orijentaciju nije mogla biti pokupljena.");
		}
	}
	/**
	 * Releases the last MediaPlayer created by playSound.
	 */
	@Override
	public void onDestroy() {
		Log.wtf(LOG_TAG, "usao u onDestroy !!!");
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}
	/**
	 * Rebuilds the full view tree and all keyboard state, and resets caps to sentence case
	 * starting upper; the runnables, fonts and emoji panel are created once and reused across
	 * rebuilds.
	 */
	public RelativeLayout createInputView() {

		triggerImeRecreation = false;
		GfxUtils.init(context);


		// The reused emoView is re-added at the end of this method, and a view can have only one
		// parent, so the old tree must drop it first.
		if (inputView != null) {
			inputView.removeAllViews();
		}

		if (frequentlyUsedEmojis == null) {
			frequentlyUsedEmojis = FrequentlyUsedEmojis.getInstance();
		}
		
		keyState = KEY_STATE_SENTENCE_CASE;
		sentenceCaseShouldBeUpper = true;

		/************* CUSTOMIZATION *****************/
		customization = Customization.getInstance(context);
		customization.fillCustomization(context);
		/*************************************************/
		
		if (allFontsInfo == null) {
			Fonts f = new Fonts();
			allFontsInfo = f.getAllFonts();
		}

		activeKeyboardInt = KEYBOARD_LANGUAGE;
		// For example, a 1920 px screen height gives an 0.4 * 1920 = 768 px keyboard.
		keyboardHeight = (int) (KEYBOARD_HEIGHT_TO_DISPLAY_HEIGHT_RATIO * GfxUtils.screenHeight);
		// The layout file name is built from the selected language code, for example
		// keyboard_en.xml for code "en".
		Keyboard nonSpecialRowsOfLanguageKeyboard =
				KeyboardXmlParser.getKeyboardFromFile(context, "keyboard_" + customization.selectedLanguageCode + ".xml");
		Keyboard nonSpecialRowsOfSymKeyboard = KeyboardXmlParser.getKeyboardFromFile(context, "keyboard_sym.xml");
		Keyboard emailKeyboard = KeyboardXmlParser.getKeyboardFromFile(context, "last_email.xml");
		Keyboard defaultKeyboard = KeyboardXmlParser.getKeyboardFromFile(context, "last_default.xml");
		Keyboard dotKeyboard = KeyboardXmlParser.getKeyboardFromFile(context, "last_dot.xml");
		Keyboard twitterKeyboard = KeyboardXmlParser.getKeyboardFromFile(context, "last_twitter.xml");
		// Each keyboard holds its own ordinary rows plus the four alternative last rows, which are
		// passed with the flag true; onStartInputView activates one of those rows per input field.
		// The last-row Keyboard objects are shared by the language and symbol keyboards.
		languageKeyboard = new Keyboard();
		languageKeyboard.addKeyboard(nonSpecialRowsOfLanguageKeyboard, "", false);
		languageKeyboard.addKeyboard(defaultKeyboard, KEYBOARD_NAME_DEFAULT_KEYBOARD, true);
		languageKeyboard.addKeyboard(dotKeyboard, KEYBOARD_NAME_DOT_KEYBOARD, true);
		languageKeyboard.addKeyboard(emailKeyboard, KEYBOARD_NAME_EMAIL_KEYBOARD, true);
		languageKeyboard.addKeyboard(twitterKeyboard, KEYBOARD_NAME_TWITTER_KEYBOARD, true);
		languageKeyboard.initKeyPositions();

		symKeyboard = new Keyboard();
		symKeyboard.addKeyboard(nonSpecialRowsOfSymKeyboard, "", false);
		symKeyboard.addKeyboard(defaultKeyboard, KEYBOARD_NAME_DEFAULT_KEYBOARD, true);
		symKeyboard.addKeyboard(dotKeyboard, KEYBOARD_NAME_DOT_KEYBOARD, true);
		symKeyboard.addKeyboard(emailKeyboard, KEYBOARD_NAME_EMAIL_KEYBOARD, true);
		symKeyboard.addKeyboard(twitterKeyboard, KEYBOARD_NAME_TWITTER_KEYBOARD, true);
		symKeyboard.initKeyPositions();

		languageKeyboardViewCreator = new KeyboardView(context, languageKeyboard, customization);
		symKeyboardViewCreator = new KeyboardView(context, symKeyboard, customization);

		switch (activeKeyboardInt) {
		case KEYBOARD_SYM:
			activeKeyboard = symKeyboard;
			break;
		default://KEYBOARD_LANGUAGE
			activeKeyboard = languageKeyboard;
			break;
		}

		// Created once so that later handler.removeCallbacks calls always match the instance that
		// was posted, even after a rebuild.
		if (longClickRunnable == null) {
			longClickRunnable = new Runnable() {
				@Override
				public void run() {
					showAdditionalKeys();
				}
			};
		}

		if (deleteRunnable == null) {
			// Deletes one code point per run and reposts itself every DELETE_PERIOD; once
			// holdingDeleteKey is false it stops rescheduling, which ends the repeat.
			deleteRunnable = new Runnable() {
				@Override
				public void run() {
					isDeleteRunning = true;

					if (holdingDeleteKey) {
						deleteCodePoint();
						deleteRunnableCalled = true;
						handler.postDelayed(this, DELETE_PERIOD);
					}
					isDeleteRunning = false;

				}
			};
		}

		isPastingShortcut = false;

		inputView = new RelativeLayout(context);

		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);

		LinearLayout keyboardLinearLayout = new LinearLayout(context);
		keyboardLinearLayout.setLayoutParams(llParams);

		// Key views have no listeners of their own; each touch is resolved from coordinates in
		// doTouch.
		keyboardLinearLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent me) {
				return doTouch(v, me);
			}
		});

		lowerCaseKeyboardView = languageKeyboardViewCreator.getLowerCaseKeyboardView();
		upperCaseKeyboardView = languageKeyboardViewCreator.getUpperCaseKeyboardView();
		symKeyboardView = symKeyboardViewCreator.getLowerCaseKeyboardView();

		keyboardLinearLayout.removeAllViews();

		// All three views stay attached, and showActiveKeyboard hides all but one.
		keyboardLinearLayout.addView(lowerCaseKeyboardView);
		keyboardLinearLayout.addView(upperCaseKeyboardView);
		keyboardLinearLayout.addView(symKeyboardView);

		activeKeyboardView = lowerCaseKeyboardView;

		inputView.addView(keyboardLinearLayout);
		
		ImageView clickView = new ImageView(context);
		clickView.setScaleType(ScaleType.CENTER);
		clickView.setVisibility(View.GONE);
		inputView.addView(clickView);

		// Added after the keyboard so it draws above the keys in the RelativeLayout;
		// showClickAnimation positions and scales it.
		touchedKeyForAnimation = new FrameLayout(context);
		touchedKeyForAnimation.setVisibility(View.GONE);
		inputView.addView(touchedKeyForAnimation);
		
		additionalViewCreator = new AdditionalKeyboardView(context, customization);
		additionalView = additionalViewCreator.getView();
		additionalView.setVisibility(View.GONE);
		inputView.addView(additionalView);

		// The panel height is the end fraction of the second-to-last row times keyboardHeight, so
		// it covers every row above the last one; for example, 0.8 * 800 = 640 px.
		if (emoView == null) {
			emoViewCreator = new EmoViewCreator(context, customization, LinearLayout.LayoutParams.MATCH_PARENT,
					(int) (languageKeyboard.rowEndY[languageKeyboard.rowEndY.length - 2] * keyboardHeight));
			emoView = emoViewCreator.getView();
			emoDeleteKeyIV = (ImageView) emoView.findViewById(R.id.emo_delete_key_imageview);
			emoHsv = (HorizontalScrollView) emoView.findViewById(R.id.emo_horizontal_scroll_view);

			emoHsv.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent me) {
					float emoClickedX = me.getX();
					float emoClickedY = me.getY();

					if (me.getAction() == MotionEvent.ACTION_DOWN) {

						// A press above the delete icon's bottom edge and right of its left edge
						// counts as delete; it deletes once and starts the same 200 ms-then-100 ms
						// repeat as the keyboard delete key.
						if (!isDeleteRunning && !holdingDeleteKey && emoClickedY < emoDeleteKeyIV.getBottom()
								&& emoClickedX > emoDeleteKeyIV.getX()) {
							holdingDeleteKey = true;
							deleteCodePoint();

							if (!isDeleteRunning && !deleteRunnableCalled) {
								deleteRunnableCalled = true;
								handler.postDelayed(deleteRunnable, DELETE_PERIOD * 2);
							}
						}
						else {
							// Otherwise it records the scroll and the emoji under the finger;
							// adding the scroll converts the touch X into content coordinates.
							hsvInitialScroll = emoHsv.getScrollX();
							selectedEmoji = emoViewCreator.getClickedEmoString(emoHsv.getScrollX() + emoClickedX,
									emoClickedY);
						}
					}
					else if (me.getAction() == MotionEvent.ACTION_UP) {
						// Any release stops a running delete repeat.
						handler.removeCallbacks(deleteRunnable);
						deleteRunnableCalled = false;
						holdingDeleteKey = false;
						boolean emoIsClicked = false;

						// A tap needs the scroll to differ by less than 20 px in either direction;
						// down at 300 and up at 315 is a tap, while up at 330 is a swipe.
						if ((hsvInitialScroll >= emoHsv.getScrollX() && hsvInitialScroll - emoHsv.getScrollX() < CLICK_THRESHOLD)
								|| (hsvInitialScroll <= emoHsv.getScrollX() && emoHsv.getScrollX() - hsvInitialScroll < CLICK_THRESHOLD)) {
							emoIsClicked = true;
						}
						String releasedEmoji = emoViewCreator.getClickedEmoString(emoHsv.getScrollX() + emoClickedX,
								emoClickedY);

						// Commits only if the same emoji is under the finger at press and release;
						// usage is recorded only on the input-connection path.
						if (emoIsClicked && selectedEmoji != null && selectedEmoji.equalsIgnoreCase(releasedEmoji)) {
							if (getCurrentInputConnection() != null) {
								getCurrentInputConnection().commitText(releasedEmoji, 1);
								frequentlyUsedEmojis.submitUsedEmoji(releasedEmoji);
								selectedEmoji = "";
							}
							else if (editTextChangedListener != null) {
								editTextChangedListener.onEditTextChanged(selectedEmoji);
								selectedEmoji = "";
							}
                            maybePlaySound(customization.selectedSoundName);
						}

					}

					// Returning false lets the HorizontalScrollView keep scrolling.
					return false;
				}
			});
			emoView.setVisibility(View.GONE);
		}
		else {
			// On a rebuild the existing panel is only hidden and recoloured for the reloaded
			// customization; onConfigurationChanged resizes it.
			emoView.setVisibility(View.GONE);
			emoViewCreator.updateEmoViewBackground(emoView, customization);
		}
		inputView.addView(emoView);

		lastTouchedKeys = new int[2];
		mayShowClickAnimation = true;

		// Makes exactly one keyboard view visible and points activeKeyboardView at it.
		showActiveKeyboard();

		return inputView;
	}

	
	@Override
	public View onCreateInputView() {
		// createInputView reads context, so context must be assigned before that call.
		context = this;
		inputView = createInputView();
		updateInputViewShown();
		return inputView;
	}
	
    /**
     * Only an orientation change rebuilds the view. GfxUtils is re-initialised first so the screen
     * sizes and keyboardHeight match the new orientation. The emoji panel is then resized because
     * createInputView does not set its height again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            GfxUtils.isOrientationChanged = true;
            triggerImeRecreation = true;
            if (context != null) {
                GfxUtils.init(context);
            }
            setInputView(onCreateInputView());
            emoViewCreator.resizeEmoView(FrameLayout.LayoutParams.MATCH_PARENT,
					(int) (languageKeyboard.rowEndY[languageKeyboard.rowEndY.length - 2] * keyboardHeight));
        }
    }

	@Override
	public void onStartInputView(EditorInfo info, boolean restarting) {
		super.onStartInputView(info, restarting);

		// Applies a rebuild that an earlier configuration change requested.
		if (triggerImeRecreation) {
			setInputView(onCreateInputView()); 
		}
		
		// Each new input field starts with the emoji panel closed, the last key highlight cleared
		// and the language keyboard shown, while keeping the current caps state.
		emoView.setVisibility(View.GONE);

		if (lastTouchedView != null) {
			((ImageView) lastTouchedView.findViewById(R.id.key_background))
					.setImageResource(customization.keyDefaultBgRes);
			((ImageView) lastTouchedView.findViewById(R.id.key_background)).setColorFilter(
					customization.keyDefaultBgColor, PorterDuff.Mode.MULTIPLY);
		}

		activeKeyboardInt = KEYBOARD_LANGUAGE;
		showActiveKeyboard();
				
		boolean isEmailAddressInput = false;
		boolean isTwitterInput = false;
		String activeLastRowName;

		// The email address variation takes priority over the twitter package check; all other
		// fields get the dot row.
		EditorInfo eInfo = getCurrentInputEditorInfo();
		isEmailAddressInput = (eInfo.inputType & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;

		String packageName = eInfo.packageName;
		isTwitterInput = packageName.startsWith("com.twitter");

		if (isEmailAddressInput) {
			activeLastRowName = KEYBOARD_NAME_EMAIL_KEYBOARD;
		}
		else if (isTwitterInput) {
			activeLastRowName = KEYBOARD_NAME_TWITTER_KEYBOARD;
		}
		else {
			activeLastRowName = KEYBOARD_NAME_DOT_KEYBOARD;
		}

		// The currently active last row is hidden in all three views before activateLastRow
		// changes activeLastRowIndex, and the new one is shown afterwards; in the reverse order,
		// the hide would hit the new row. Rows are found by a tag equal to their index.
		lowerCaseKeyboardView.findViewById(R.id.last_row).findViewWithTag(languageKeyboard.activeLastRowIndex)
				.setVisibility(View.GONE);
		upperCaseKeyboardView.findViewById(R.id.last_row).findViewWithTag(languageKeyboard.activeLastRowIndex)
				.setVisibility(View.GONE);
		symKeyboardView.findViewById(R.id.last_row).findViewWithTag(symKeyboard.activeLastRowIndex)
				.setVisibility(View.GONE);
		languageKeyboard.activateLastRow(activeLastRowName);
		symKeyboard.activateLastRow(activeLastRowName);
		lowerCaseKeyboardView.findViewById(R.id.last_row).findViewWithTag(languageKeyboard.activeLastRowIndex)
				.setVisibility(View.VISIBLE);
		upperCaseKeyboardView.findViewById(R.id.last_row).findViewWithTag(languageKeyboard.activeLastRowIndex)
				.setVisibility(View.VISIBLE);
		symKeyboardView.findViewById(R.id.last_row).findViewWithTag(symKeyboard.activeLastRowIndex).setVisibility(
				View.VISIBLE);
			
	}
	


	/**
	 * Converts the touch to fractions of the keyboard size, so a touch at (540, 200) on a 1080 x
	 * 2000 screen gives (0.5, 0.25). Always returns true so the layout receives the rest of the
	 * gesture.
	 */
	public boolean doTouch(View v, MotionEvent event) {

		float relPosX = event.getX() / GfxUtils.screenWidth;
		float relPosY = event.getY() / (GfxUtils.screenHeight * KEYBOARD_HEIGHT_TO_DISPLAY_HEIGHT_RATIO);
		int[] keyColumnAndRow = {-1, -1};
		boolean isAdditionalViewShown = additionalView.getVisibility() == View.VISIBLE;
		// This image becomes visible after a long-press on space and marks cursor-moving mode
		// until ACTION_UP hides it again.
		ImageView additionalSpaceKeyIV = (ImageView) activeKeyboardView.findViewById(R.id.space_key_imageview);
		boolean isAdditionalSpaceKeyViewShown = additionalSpaceKeyIV.getVisibility() == View.VISIBLE;

		// There are three touch modes. While the long-press popup is visible only its single row
		// counts, and keyColumnAndRow[1] stays -1 there. While the space-key cursor overlay is
		// visible, touches move the cursor and hit no key at all. Otherwise the touch resolves to
		// a key on the active keyboard.
		if (isAdditionalViewShown) {
			// The popup has a single row, so only X selects its key.
			keyColumnAndRow = additionalViewCreator.getKeyPosition(relPosX);
		}
		else if (isAdditionalSpaceKeyViewShown) {

			if (getCurrentInputConnection() != null) {
				// In cursor mode, every move event places the cursor from relPosX through
				// getCorrectCursorPosition.
				ExtractedText et = getCurrentInputConnection().getExtractedText(new ExtractedTextRequest(), 0);
				if (et != null) {
					int newPos = getCorrectCursorPosition(et.text, relPosX);
					getCurrentInputConnection().setSelection(newPos, newPos);
				}
			}
			else if (editTextChangedListener != null) {
				editTextChangedListener.onSetCursorPosition(relPosX);
			}

		}
		else {
			keyColumnAndRow = activeKeyboard.getKeyPosition(relPosX, relPosY);
		}

		if (lastTouchedKeys == null) {
			lastTouchedKeys = new int[2];
		}
		lastTouchedKeys[0] = keyColumnAndRow[0];
		lastTouchedKeys[1] = keyColumnAndRow[1];
		boolean commitOutput = false;
		String output = "";
		View touchedView = null;

		// While a shortcut is being pasted or the cursor is being moved, touchedView stays null,
		// so no key is highlighted or animated.
		if (!isAdditionalViewShown && isPastingShortcut) {
			//do nothing
		}
		else if (isAdditionalViewShown) {
			touchedView = ((LinearLayout) additionalView.findViewById(R.id.additional_keyboard_view)).getChildAt(
					keyColumnAndRow[0]);
		}
		else if (isAdditionalSpaceKeyViewShown) {
			//do nothing = touchedView is null
		}
		else {
			// Key views are tagged with their Keyboard.Key object, which is how the view for a row
			// and column is found.
			touchedView = activeKeyboardView.findViewWithTag(activeKeyboard.rows[keyColumnAndRow[1]].keys[keyColumnAndRow[0]]);
		}

		boolean lastTouchedViewIsEmoView = false;
		if (lastTouchedView != null) {
			Object tag = lastTouchedView.getTag();
			if (tag != null && tag instanceof Keyboard.Key &&
					((Keyboard.Key) tag).type.equalsIgnoreCase("emo")) {
				lastTouchedViewIsEmoView = true;
			}
			else {
				lastTouchedViewIsEmoView = false;
			}
		}
		
		// Clears the previous key's highlight when the finger moves to another key. The emoji key
		// keeps its highlight while the panel is open, so it shows that the panel is active.
		if (lastTouchedView != null && (touchedView != lastTouchedView) && !(lastTouchedViewIsEmoView && emoView.getVisibility() == View.VISIBLE)) {
			((ImageView) lastTouchedView.findViewById(R.id.key_background))
					.setImageResource(customization.keyDefaultBgRes);
			((ImageView) lastTouchedView.findViewById(R.id.key_background)).setColorFilter(
					customization.keyDefaultBgColor, PorterDuff.Mode.MULTIPLY);
		}

		lastTouchedView = touchedView;
		// Keys of type "empty" are ignored completely. Popup touches have row -1, so they never
		// count as disabled.
		boolean isTouchedViewDisabled = keyColumnAndRow[0] >= 0 && keyColumnAndRow[1] >= 0 &&
				activeKeyboard.rows[keyColumnAndRow[1]].keys[keyColumnAndRow[0]].type.equalsIgnoreCase(
						"empty");

		if (!isTouchedViewDisabled) {
			boolean touchedViewIsEmoView = false;
			Object tag = null;
            if (touchedView != null) {
                tag = touchedView.getTag();
            }
			if (tag != null && tag instanceof Keyboard.Key &&
					((Keyboard.Key) tag).type.equalsIgnoreCase("emo")) {
				touchedViewIsEmoView = true;
			}
			else {
				touchedViewIsEmoView = false;
            }
			
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Each press on a usable key schedules the long-press; ACTION_UP removes it.
				handler.postDelayed(longClickRunnable, TIME_FOR_LONG_CLICK);
				isPastingShortcut = false;
				mayShowClickAnimation = true;
			}

			if (touchedView != null && !isTouchedViewDisabled) {
				// Only the first emoji key view seen is remembered, and the layout key uses it to
				// clear the highlight when it closes the panel.
				if (touchedViewIsEmoView) {
					if (emoKey == null) {
						emoKey = touchedView;
					}
				}
				else if (touchedView.findViewById(R.id.key_foreground) != null
						&& touchedView.findViewById(R.id.key_foreground) instanceof TextView
                        && mayShowClickAnimation) {
					showClickAnimation(touchedView);
				}
				else {
					((ImageView) touchedView.findViewById(R.id.key_background))
							.setImageResource(customization.keySelectedBgRes);
					((ImageView) touchedView.findViewById(R.id.key_background)).setColorFilter(
							customization.keySelectedBgColor, PorterDuff.Mode.MULTIPLY);
				}

			}

			// While the popup is open, the key that opened it stays marked with the special
			// colour.
			if (lastMainTouchedView != null && isAdditionalViewShown) {
				((ImageView) lastMainTouchedView.findViewById(R.id.key_background))
						.setImageResource(customization.keySpecialBgRes);
				((ImageView) lastMainTouchedView.findViewById(R.id.key_background)).setColorFilter(
						customization.specialColor, PorterDuff.Mode.SRC_IN);
			}

			// key character for the current caps state
			if (keyColumnAndRow[0] >= 0 && keyColumnAndRow[1] >= 0) {
				if (activeKeyboard.isCapsOn()) {
					output = activeKeyboard.rows[keyColumnAndRow[1]].keys[keyColumnAndRow[0]].upperCase;
				}
				else {
					output = activeKeyboard.rows[keyColumnAndRow[1]].keys[keyColumnAndRow[0]].lowerCase;
				}
			}
			else if (keyColumnAndRow[0] >= 0 && keyColumnAndRow[1] < 0 && currentAdditionalKeys != null) {
				if (activeKeyboard.isCapsOn()) {
					output = currentAdditionalKeys[keyColumnAndRow[0]].upperCase;
				}
				else {
					output = currentAdditionalKeys[keyColumnAndRow[0]].lowerCase;
				}
			}

			// Release ends all transient modes: highlights, the popup, both runnables and the
			// cursor overlay.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				holdingDeleteKey = false;

				if (lastTouchedView != null && lastTouchedView.findViewById(R.id.key_background) != null &&
						!touchedViewIsEmoView) {
					((ImageView) lastTouchedView.findViewById(R.id.key_background))
							.setImageResource(customization.keyDefaultBgRes);
					((ImageView) lastTouchedView.findViewById(R.id.key_background)).setColorFilter(
							customization.keyDefaultBgColor, PorterDuff.Mode.MULTIPLY);
				}
				if (lastMainTouchedView != null) {
					((ImageView) lastMainTouchedView.findViewById(R.id.key_background))
							.setImageResource(customization.keyDefaultBgRes);
					((ImageView) lastMainTouchedView.findViewById(R.id.key_background)).setColorFilter(
							customization.keyDefaultBgColor, PorterDuff.Mode.MULTIPLY);
					lastMainTouchedView = null;
				}
				additionalView.setVisibility(View.GONE);
				handler.removeCallbacks(longClickRunnable);
				handler.removeCallbacks(deleteRunnable);
                deleteRunnableCalled = false;
				activeKeyboardView.findViewById(R.id.space_key_imageview).setVisibility(View.INVISIBLE);
				// A release at exactly x=0 or y=0 commits nothing.
				if (relPosX != 0 && relPosY != 0) {
					commitOutput = true;
				}

			}

			boolean isDeleteKeyTouched = keyColumnAndRow[0] >= 0 && keyColumnAndRow[1] >= 0
					&& activeKeyboard.rows[keyColumnAndRow[1]].keys[keyColumnAndRow[0]].type.equalsIgnoreCase(
							"delete");
			
			// Press deletes once; press and move start the repeat only if it is neither running
			// nor already posted.
			if (isDeleteKeyTouched && event.getAction() != MotionEvent.ACTION_UP) {
				
				holdingDeleteKey = true;
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					deleteCodePoint();
				}

				if (!isDeleteRunning && !deleteRunnableCalled) {
                    deleteRunnableCalled = true;
					handler.postDelayed(deleteRunnable, DELETE_PERIOD * 2);
				}

			}
			else if (commitOutput && !isPastingShortcut) {

				if (keyColumnAndRow[0] >= 0 && keyColumnAndRow[1] >= 0) {
					boolean isKeyDisabled = activeKeyboard.rows[keyColumnAndRow[1]].keys[keyColumnAndRow[0]].type
							.equalsIgnoreCase("empty");

					if (!isKeyDisabled) {

						if (activeKeyboard.rows[keyColumnAndRow[1]].keys[keyColumnAndRow[0]].type
								.equalsIgnoreCase("done")) {

							// Enter goes out as a down/up key event pair, and only when an editor
							// is connected; the feedback sound plays either way.
							if (getCurrentInputConnection() != null) {
								getCurrentInputConnection().sendKeyEvent(
										new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
								getCurrentInputConnection().sendKeyEvent(
										new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
							}

                            maybePlaySound(customization.selectedSoundName);
						}
						else if (activeKeyboard.rows[keyColumnAndRow[1]].keys[keyColumnAndRow[0]].type
								.equalsIgnoreCase("emo")) {

							// The emoji key shows the emoji background while the panel is open and
							// returns to default when it closes.
							if (emoView.getVisibility() != View.VISIBLE) {
								emoView.setVisibility(View.VISIBLE);
								((ImageView) touchedView.findViewById(R.id.key_background))
										.setImageResource(customization.keyEmoBgRes);
								((ImageView) touchedView.findViewById(R.id.key_background)).setColorFilter(
										customization.keyEmoBgColor, PorterDuff.Mode.SRC_IN);
							}
							else {
								emoView.setVisibility(View.GONE);
								((ImageView) lastTouchedView.findViewById(R.id.key_background))
										.setImageResource(customization.keyDefaultBgRes);
								((ImageView) lastTouchedView.findViewById(R.id.key_background)).setColorFilter(
										customization.keyDefaultBgColor, PorterDuff.Mode.MULTIPLY);
							}

                            maybePlaySound(customization.selectedSoundName);
						}
						else if (activeKeyboard.rows[keyColumnAndRow[1]].keys[keyColumnAndRow[0]].type
								.equalsIgnoreCase("keyboard")) {

							// A service can start an activity only as a new task, which is why
							// FLAG_ACTIVITY_NEW_TASK is set.
							if (getCurrentInputConnection() != null) {
								Intent activity = new Intent(Intent.ACTION_MAIN)
										.addCategory(Intent.CATEGORY_INFO)
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
										.setComponent(
												new ComponentName(getApplicationContext(), MainActivity.class));
								startActivity(activity);
							}
						}
						else if (activeKeyboard.rows[keyColumnAndRow[1]].keys[keyColumnAndRow[0]].type
								.equalsIgnoreCase("layout")) {

							// When the emoji panel is open, the layout key only closes it and
							// resets every emoji key in both keyboards without switching
							// keyboards.
							if (emoView.getVisibility() == View.VISIBLE) {
								emoView.setVisibility(View.GONE);
								if (emoKey != null) {
									((ImageView) emoKey.findViewById(R.id.key_background))
											.setImageResource(customization.keyDefaultBgRes);
									((ImageView) emoKey.findViewById(R.id.key_background)).setColorFilter(
											customization.keyDefaultBgColor, PorterDuff.Mode.MULTIPLY);
									for (View keyView : languageKeyboardViewCreator.emoKeys) {
										((ImageView) keyView.findViewById(R.id.key_background))
												.setImageResource(customization.keyDefaultBgRes);
										((ImageView) keyView.findViewById(R.id.key_background)).setColorFilter(
												customization.keyDefaultBgColor, PorterDuff.Mode.MULTIPLY);
									}
									for (View keyView : symKeyboardViewCreator.emoKeys) {
										((ImageView) keyView.findViewById(R.id.key_background))
												.setImageResource(customization.keyDefaultBgRes);
										((ImageView) keyView.findViewById(R.id.key_background)).setColorFilter(
												customization.keyDefaultBgColor, PorterDuff.Mode.MULTIPLY);
									}
								}
							}
							else {

								if (activeKeyboardInt == KEYBOARD_LANGUAGE) {
									activeKeyboardInt = KEYBOARD_SYM;
								}
								else if (activeKeyboardInt == KEYBOARD_SYM) {
									activeKeyboardInt = KEYBOARD_LANGUAGE;
								}
								showActiveKeyboard();
							}
                            maybePlaySound(customization.selectedSoundName);
						}
						else if (activeKeyboard.rows[keyColumnAndRow[1]].keys[keyColumnAndRow[0]].type
								.equalsIgnoreCase("caps")) {

							// Redrawing afterwards selects the matching view and updates the caps
							// icon.
							switchCapsState();

							showActiveKeyboard();

                            maybePlaySound(customization.selectedSoundName);
						}
						else if (output != null) {

							if (getCurrentInputConnection() != null) {
								getCurrentInputConnection().commitText(output, 1);
							}
							else if (editTextChangedListener != null) {
								editTextChangedListener.onEditTextChanged(output);
							}

                            maybePlaySound(customization.selectedSoundName);
						}

					}

				}
				else if (keyColumnAndRow[0] >= 0 && keyColumnAndRow[1] < 0) {

					// Commits a popup character on release, through the same two paths as ordinary
					// keys.
					if (output != null) {

						if (getCurrentInputConnection() != null) {
							getCurrentInputConnection().commitText(output, 1);
						}
						else if (editTextChangedListener != null) {
							editTextChangedListener.onEditTextChanged(output);
						}

                        maybePlaySound(customization.selectedSoundName);
					}

				}

			}

			// After each touch event in sentence case, the caps state is recomputed from the
			// editor: only CAP_MODE_SENTENCES or an empty or unreadable text gives upper case.
			// Without a connection the value stays as set by correctSentenceCase.
			if (keyState == KEY_STATE_SENTENCE_CASE) {

				if (getCurrentInputConnection() != null) {
					int capsType = getCurrentInputConnection().getCursorCapsMode(
							getCurrentInputEditorInfo().inputType);

					if (capsType == TextUtils.CAP_MODE_SENTENCES) {
						sentenceCaseShouldBeUpper = true;
					}
					else {
						sentenceCaseShouldBeUpper = false;
					}

					ExtractedText et = getCurrentInputConnection().getExtractedText(new ExtractedTextRequest(), 0);
					if (et == null || et.text == null || et.text.length() == 0) {
						sentenceCaseShouldBeUpper = true;
					}

				}

				// The symbol keyboard has no case views, so only the language keyboard is redrawn.
				if (activeKeyboardInt == KEYBOARD_LANGUAGE) {
					showActiveKeyboard();
				}

			}

		}

		return true;
	}

	/**
	 * Animates a copy: the key is hidden, an overlay with the same background and label is placed
	 * over it, scaled to 2x in 100 ms, then hidden and reset while the key reappears. The
	 * overlay's child views are created on first use and reused afterwards.
	 */
	private void showClickAnimation(View keyToAnimateView) {
		
		if (!isClickAnimationActive) {
			isClickAnimationActive = true;
			View keyToAnimateViewsParent = (View) keyToAnimateView.getParent();
			touchedKeyForAnimation.setLayoutParams(new RelativeLayout.LayoutParams(keyToAnimateView.getWidth(),
					keyToAnimateView.getHeight()));
			ImageView origBgIv = (ImageView) keyToAnimateView.findViewById(R.id.key_background);
			ImageView bgIv = (ImageView) touchedKeyForAnimation.findViewById(R.id.key_background);
			if (bgIv == null) {
				bgIv = new ImageView(context);
				bgIv.setId(R.id.key_background);
				bgIv.setLayoutParams(origBgIv.getLayoutParams());
				touchedKeyForAnimation.addView(bgIv);
			}
			bgIv.setScaleType(origBgIv.getScaleType());
			bgIv.setImageDrawable(origBgIv.getDrawable());
			bgIv.setColorFilter(origBgIv.getColorFilter());
			TextView origOneKeyTV = (TextView) keyToAnimateView.findViewById(R.id.key_foreground);
			TextView oneKeyTV = (TextView) touchedKeyForAnimation.findViewById(R.id.key_foreground);
			if (oneKeyTV == null) {
				oneKeyTV = new TextView(context);
				oneKeyTV.setId(R.id.key_foreground);
				oneKeyTV.setLayoutParams(origOneKeyTV.getLayoutParams());
				touchedKeyForAnimation.addView(oneKeyTV);
			}
			oneKeyTV.setText(origOneKeyTV.getText());
			oneKeyTV.setTypeface(origOneKeyTV.getTypeface());
			// getTextSize returns pixels, so the copy sets its size in pixels to match.
			oneKeyTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, origOneKeyTV.getTextSize());
			oneKeyTV.setTextColor(origOneKeyTV.getCurrentTextColor());
			oneKeyTV.setGravity(origOneKeyTV.getGravity());

			keyToAnimateView.setVisibility(View.INVISIBLE);

			touchedKeyForAnimation.setX(keyToAnimateView.getX());
			// The key's Y is measured within its parent row, so the row's Y is added to place the
			// overlay in the outer layout.
			touchedKeyForAnimation.setY(keyToAnimateView.getY() + keyToAnimateViewsParent.getY());
			touchedKeyForAnimation.setVisibility(View.VISIBLE);

			ViewPropertyAnimator vpa = touchedKeyForAnimation.animate();
			vpa.scaleX(2).scaleY(2).setDuration(100);
            // withEndAction exists from API 16; older versions reach the same end code through an
            // animator listener.
            if (Build.VERSION.SDK_INT >= 16) {
                vpa.withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        touchedKeyForAnimation.setVisibility(View.INVISIBLE);
                        touchedKeyForAnimation.setScaleX(1);
                        touchedKeyForAnimation.setScaleY(1);
                        keyToAnimateView.setVisibility(View.VISIBLE);
                        isClickAnimationActive = false;
                        // Stops later move events in the same press from animating the key again.
                        mayShowClickAnimation = false;
                    }
                });
            }
            else {
                vpa.setListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        touchedKeyForAnimation.setVisibility(View.INVISIBLE);
                        touchedKeyForAnimation.setScaleX(1);
                        touchedKeyForAnimation.setScaleY(1);
                        keyToAnimateView.setVisibility(View.VISIBLE);
                        isClickAnimationActive = false;
                        mayShowClickAnimation = false;
                    }
                });
            }
			vpa.start();
		}
	}

	/**
	 * Hides all views, then shows the one for activeKeyboardInt and, on the language keyboard, the
	 * case from keyState. It also sets the caps flag that doTouch uses to pick upperCase or
	 * lowerCase output.
	 */
	private void showActiveKeyboard() {
		hideAllKeyboards();

		switch (activeKeyboardInt) {
		case KEYBOARD_SYM:
			symKeyboardView.setVisibility(View.VISIBLE);
			activeKeyboard = symKeyboard;
			activeKeyboardView = symKeyboardView;
			break;
		case KEYBOARD_LANGUAGE:
		default: // language by default
			activeKeyboard = languageKeyboard;
			switch (keyState) {
			case KEY_STATE_LOWER_CASE:
				activeKeyboard.setCaps(false);
				activeKeyboardView = lowerCaseKeyboardView;
				lowerCaseKeyboardView.setVisibility(View.VISIBLE);
				break;
			case KEY_STATE_UPPER_CASE:
				activeKeyboard.setCaps(true);
				activeKeyboardView = upperCaseKeyboardView;
				upperCaseKeyboardView.setVisibility(View.VISIBLE);
				break;
			case KEY_STATE_SENTENCE_CASE:
			default:
				languageKeyboard.setCaps(sentenceCaseShouldBeUpper);
				if (sentenceCaseShouldBeUpper) {
					activeKeyboardView = upperCaseKeyboardView;
					upperCaseKeyboardView.setVisibility(View.VISIBLE);

				}
				else {
					activeKeyboardView = lowerCaseKeyboardView;
					lowerCaseKeyboardView.setVisibility(View.VISIBLE);
				}
				break;
			}
			// Runs after activeKeyboardView is set, because the icon is looked up in that view.
			updateCapsKeyImage();
			break;
		}

	}

	private void hideAllKeyboards() {
		lowerCaseKeyboardView.setVisibility(View.GONE);
		upperCaseKeyboardView.setVisibility(View.GONE);
		symKeyboardView.setVisibility(View.GONE);
	}

	/**
	 * Caps key order: sentence case, then lower, then upper, then back to sentence case.
	 */
	private void switchCapsState() {
		switch (keyState) {
		case KEY_STATE_LOWER_CASE:
			keyState = KEY_STATE_UPPER_CASE;
			break;
		case KEY_STATE_SENTENCE_CASE:
			keyState = KEY_STATE_LOWER_CASE;
			break;
		case KEY_STATE_UPPER_CASE:
		default:
			keyState = KEY_STATE_SENTENCE_CASE;
			break;
		}
	}

	private void updateCapsKeyImage() {
		switch (keyState) {
		case KEY_STATE_LOWER_CASE:
			((ImageView) activeKeyboardView.findViewById(R.id.caps_key_imageview))
					.setImageResource(R.drawable.symbol_case_lower);
			break;
		case KEY_STATE_UPPER_CASE:
			((ImageView) activeKeyboardView.findViewById(R.id.caps_key_imageview))
					.setImageResource(R.drawable.symbol_case_upper);
			break;
		case KEY_STATE_SENTENCE_CASE:
		default:
			((ImageView) activeKeyboardView.findViewById(R.id.caps_key_imageview))
					.setImageResource(R.drawable.symbol_case_first);
			break;
		}

	}

	/**
	 * Runs from the Handler after a long-press on the key in lastTouchedKeys: it shows popup
	 * alternatives if the key has any, enters cursor mode for space, or pastes a stored shortcut
	 * for a number key.
	 */
	private void showAdditionalKeys() {
		lastMainTouchedView = lastTouchedView;

		currentAdditionalKeys = activeKeyboard.rows[lastTouchedKeys[1]].keys[lastTouchedKeys[0]].keys;

		if (currentAdditionalKeys.length > 0 && lastMainTouchedView != null) {
			additionalViewCreator.updateViewForKey(context, lastTouchedView, currentAdditionalKeys, activeKeyboard
					.isCapsOn(), customization);
			((ImageView) lastMainTouchedView.findViewById(R.id.key_background))
					.setImageResource(customization.keySpecialBgRes);
			((ImageView) lastMainTouchedView.findViewById(R.id.key_background)).setColorFilter(
					customization.specialColor, PorterDuff.Mode.SRC_IN);
		}
		else if (activeKeyboard.rows[lastTouchedKeys[1]].keys[lastTouchedKeys[0]].type
				.equalsIgnoreCase("space")) {
			// Cursor mode starts by placing the cursor in the middle of the text.
			activeKeyboardView.findViewById(R.id.space_key_imageview).setVisibility(View.VISIBLE);

			if (getCurrentInputConnection() != null) {
				ExtractedText et = getCurrentInputConnection().getExtractedText(new ExtractedTextRequest(), 0);
				int len = 0;
				if (et != null && et.text != null) {
					len = et.text.length();
				}
				// Nine characters give position 4; if that index is the low half of a surrogate
				// pair, the cursor steps back so the pair is not split.
				int newPos = len / 2;
				if (newPos > 0 && et != null && et.text != null && Character.isLowSurrogate(et.text.charAt(newPos))) {
					newPos -= 1;
				}
				getCurrentInputConnection().setSelection(newPos, newPos);
			}

		}
		else if (activeKeyboard.rows[lastTouchedKeys[1]].keys[lastTouchedKeys[0]].type
				.equalsIgnoreCase("number")) {
			isPastingShortcut = true;

			// Digits 1 to 9 map to shortcut indices 0 to 8, and 0 maps to index 9; for example,
			// "0" becomes 10 and then 9.
			int number = Integer.parseInt(activeKeyboard.rows[lastTouchedKeys[1]].keys[lastTouchedKeys[0]].lowerCase);
			if (number == 0) {
				number = 10;
			}
			number -= 1;
			// Shortcuts are reloaded before each paste so edits made elsewhere take effect.
			customization.refreshShortcuts();

			if (getCurrentInputConnection() != null) {
				getCurrentInputConnection().commitText(customization.shortcuts[number], 1);
			}
			else if (editTextChangedListener != null) {
				editTextChangedListener.onEditTextChanged(customization.shortcuts[number]);
			}
		}
	}

	@Override
	public void onWindowHidden() {
		super.onWindowHidden();
		// Emoji usage counts are persisted each time the keyboard is hidden.
		frequentlyUsedEmojis.saveEmoUsageToPrefs();
	}
	
	
	@Override
	public boolean onShowInputRequested(int flags, boolean configChange) {
		
		// Applies a pending rebuild before showing, then refreshes the frequently-used emoji row
		// if the panel has one.
		if (triggerImeRecreation) {
			setInputView(onCreateInputView());
		}
		
		if (emoViewCreator != null && emoViewCreator.frequentlyUsedIV != null) {
			frequentlyUsedEmojis.load(context, emoViewCreator.emoKeyboard);
			emoViewCreator.updateFrequentlyUsedEmos(customization);
		}
		
		return super.onShowInputRequested(flags, configChange);
	}
	
    /**
     * Vibrates if enabled, then plays the raw resource named by the setting; getIdentifier returns
     * 0 for an unknown name, so no sound plays then.
     */
    private void maybePlaySound(String selectedSoundname) {
        maybeVibrate();
        int selectedId = context.getResources().getIdentifier(selectedSoundname, "raw", context.getPackageName());
        if (selectedId > 0) {
            playSound(selectedId);
        }
    }
    private void maybeVibrate() {
        if (customization.isVibrationOn) {

            if (vibrator == null) {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }

            if (vibrator != null) {
                vibrator.vibrate(28);
            }
        }
    }
	/**
	 * Each sound gets a new MediaPlayer, and the previous one is reset and released first so only
	 * one exists at a time.
	 */
	private void playSound(int selectedId) {

		if (mediaPlayer != null) {
			mediaPlayer.reset();
			
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		mediaPlayer = MediaPlayer.create(context, selectedId);
		mediaPlayer.setLooping(false);
		mediaPlayer.start();
		
	}
    /**
     * Reads the text and cursor, asks getNumOfCharsToDelete how many chars form the last visible
     * symbol, and deletes that many before the cursor. Without a connection it reports one
     * deletion to the listener. Each call, including every repeat, plays the feedback sound.
     */
    private void deleteCodePoint() {
        if (getCurrentInputConnection() != null) {
            ExtractedText et = getCurrentInputConnection().getExtractedText(
                    new ExtractedTextRequest(),
                    0);
            if (et != null) {
                // selectionStart is already relative to the extracted text, so no offset is added.
                int pos = et.selectionStart;
                int len = getNumOfCharsToDelete(et.text, 0, pos);
                if (len > 0) {
                    getCurrentInputConnection().deleteSurroundingText(len, 0);
                }
            }
        }
        else if (editTextChangedListener != null) {
            editTextChangedListener.onDelete(1);
        }
        maybePlaySound(customization.selectedSoundName);
    }

    // Counts the chars of the code point before the cursor; keycap and regional
    // indicator code points also take the code point before them.
    public static int getNumOfCharsToDelete(CharSequence text, int positionOffset, int positionCursor) {
        int charCountToDelete = 0;
        // The text is addressed by adding the given offset to the cursor position, and the count
        // stays 0 unless that position lies within 1..text.length(), so an empty text or a cursor
        // at the very start deletes nothing.
        int realPosition = positionOffset + positionCursor;
        if (text.length() > 0 && realPosition > 0 && realPosition <= text.length()) {
            int codePoint = Character.codePointBefore(text, realPosition);
            charCountToDelete = Character.charCount(codePoint);
            // A flag of two regional indicators takes 2 chars each, so with the cursor after it 2
            // + 2 = 4 chars are deleted; a digit followed by U+20E3 gives 1 + 1 = 2.
            if (codePoint == ENCLOSING_KEYCAP_CODE_POINT ||
                    (codePoint >= REGIONAL_INDICATOR_LETTER_A && codePoint <= REGIONAL_INDICATOR_LETTER_Z)) {
                int posToCheck = realPosition - charCountToDelete;
                // When the combining code point is the first one, there is nothing before it to
                // take along.
                if (posToCheck > 0) {
                    int nextCodePoint = Character.codePointBefore(text, posToCheck);
                    charCountToDelete += Character.charCount(nextCodePoint);
                }
            }
        }

        return charCountToDelete;
    }

    /**
     * The outer 10% at each edge snaps to the start or end of the text, and the middle 80% maps
     * linearly. For a 50-char text, 0.5 gives 50 * 0.4 / 0.8 = 25, 0.05 gives 0 and 0.95 gives 50.
     * A low surrogate index steps back by one.
     */
    public static int getCorrectCursorPosition(CharSequence text, float relPosX) {
        int newPos = 0;

        if (relPosX < 0.1f) {
            newPos = 0;
        }
        else if (relPosX > 0.9f) {
            newPos = text.length();
        }
        else {
            double d = (text.length() * (relPosX - 0.1)) / 0.8;
            newPos = (int) d;
        }

        if (newPos > 0 && newPos < text.length() && Character.isLowSurrogate(text.charAt(newPos))) {
            newPos -= 1;
        }

        return newPos;
    }

	/**
	 * Lets the host editor set the sentence-case state when there is no input connection; it has
	 * no effect outside sentence case, and only the language keyboard is redrawn.
	 */
	public void correctSentenceCase(boolean startOfTheSentence) {
		if (keyState == KEY_STATE_SENTENCE_CASE) {
			sentenceCaseShouldBeUpper = startOfTheSentence;

			if (activeKeyboardInt == KEYBOARD_LANGUAGE) {
				showActiveKeyboard();
			}

		}

	}

}
