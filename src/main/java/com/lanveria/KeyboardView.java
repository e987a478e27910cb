/*
 * Builds the view tree of a Keyboard once per letter case and caches it, so later calls return the
 * same views and any state set on them stays. Each shown row is a LinearLayout placed in a
 * FrameLayout by a top margin and height taken from Keyboard.rowEndY and the keyboard height. Keys
 * share the row width by weight, in proportion to Key.size. The rows must be laid out, through
 * keyboard.initKeyPositions, before a view is first requested, because getRowParams reads rowEndY.
 */
package com.lanveria;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Builds the views of a Keyboard, in lower- and upper-case labels. Rows stand where
 * Keyboard.rowEndY puts them, keys are as wide as their sizes, so a touch lands on the key drawn
 * under it. Each key view is tagged with its Keyboard.Key; the last-row variants are the children
 * of R.id.last_row, tagged with their row index.
 */
public class KeyboardView {

	/**
	 * Every key of type "emo" built by this instance, from both cased views once both exist;
	 * nothing here clears it.
	 */
	public ArrayList<View> emoKeys = new ArrayList<>();

	private final Context context;
	private final Keyboard keyboard;
	private final Customization customization;
	private ViewGroup lowerCaseKeyboardView;
	private ViewGroup upperCaseKeyboardView;

	public KeyboardView(Context context, Keyboard keyboard, Customization customization) {
		this.context = context;
		this.keyboard = keyboard;
		this.customization = customization;
	}

	/**
	 * Built on the first call only; the upper-case view is a separate tree, so turning caps on or
	 * off means showing the other view, not relabelling this one.
	 */
	public ViewGroup getLowerCaseKeyboardView() {
		if (lowerCaseKeyboardView == null) {
			lowerCaseKeyboardView = createKeyboardView(false);
		}
		return lowerCaseKeyboardView;
	}

	public ViewGroup getUpperCaseKeyboardView() {
		if (upperCaseKeyboardView == null) {
			upperCaseKeyboardView = createKeyboardView(true);
		}
		return upperCaseKeyboardView;
	}

	private ViewGroup createKeyboardView(boolean isUpperCase) {
		int keyboardHeight = (int) (CustomIME.KEYBOARD_HEIGHT_TO_DISPLAY_HEIGHT_RATIO * GfxUtils.screenHeight);
		FrameLayout keyboardView = new FrameLayout(context);
		keyboardView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		keyboardView.setBackgroundResource(customization.backgroundRes);

		int numOfUpperRows = keyboard.getNumOfUpperRows();
		// Upper rows are indexed the same in keyboard.rows and on screen, so r serves as both.
		for (int r = 0; r < numOfUpperRows; r++) {
			keyboardView.addView(createRowView(keyboard.rows[r], r, keyboardHeight, isUpperCase));
		}

		// The variants fill the whole keyboard, so their rows and keys have the same offsets as
		// the other rows.
		FrameLayout lastRow = new FrameLayout(context);
		lastRow.setId(R.id.last_row);
		lastRow.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		for (int r = numOfUpperRows; r < keyboard.rows.length; r++) {
			// Every variant is placed at shown row numOfUpperRows, so all of them overlap; the tag
			// is the variant's index in keyboard.rows, the same number activeLastRowIndex holds.
			View rowView = createRowView(keyboard.rows[r], numOfUpperRows, keyboardHeight, isUpperCase);
			rowView.setTag(r);
			// GONE rather than INVISIBLE, so only the active variant is laid out and drawn;
			// switching variants means changing these visibilities.
			rowView.setVisibility(r == keyboard.activeLastRowIndex ? View.VISIBLE : View.GONE);
			lastRow.addView(rowView);
		}
		keyboardView.addView(lastRow);

		// Shown over the last row while the space bar moves the cursor.
		ImageView spaceKeyIV = new ImageView(context);
		spaceKeyIV.setId(R.id.space_key_imageview);
		spaceKeyIV.setImageResource(R.drawable.symbol_cursor);
		// The same params as the last row, so the cursor image covers exactly the last row when it
		// is shown.
		spaceKeyIV.setLayoutParams(getRowParams(numOfUpperRows, keyboardHeight));
		spaceKeyIV.setVisibility(View.INVISIBLE);
		keyboardView.addView(spaceKeyIV);

		return keyboardView;
	}

	/**
	 * Top and bottom are truncated by the same expression, so one row's bottom is always the next
	 * row's top, with no gap or overlap. Example: rowEndY {0.25, 0.5, 0.75, 1.0} and a height of
	 * 800 give shown row 2 a top of 400 and a height of 200.
	 */
	private FrameLayout.LayoutParams getRowParams(int shownRow, int keyboardHeight) {
		int top = shownRow == 0 ? 0 : (int) (keyboard.rowEndY[shownRow - 1] * keyboardHeight);
		int bottom = (int) (keyboard.rowEndY[shownRow] * keyboardHeight);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, bottom - top);
		params.topMargin = top;
		return params;
	}

	/**
	 * The row's pixel height is passed on, so key padding and label size scale with it.
	 */
	private View createRowView(Keyboard.Row row, int shownRow, int keyboardHeight, boolean isUpperCase) {
		LinearLayout rowView = new LinearLayout(context);
		rowView.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams rowParams = getRowParams(shownRow, keyboardHeight);
		rowView.setLayoutParams(rowParams);

		for (Keyboard.Key key : row.keys) {
			rowView.addView(createKeyView(key, rowParams.height, isUpperCase));
		}
		return rowView;
	}

	private View createKeyView(Keyboard.Key key, int rowHeight, boolean isUpperCase) {
		// A width of 0 and a weight of key.size share the row in the same proportions as
		// Keyboard.keyEndX. Example: sizes 1, 2 and 1 on 1080 px give 270, 540 and 270 px, ending
		// at 0.25, 0.75 and 1.0.
		LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, key.size);
		// An "empty" key, in any letter case, is a blank view with no tag; it takes its share of
		// the width but has no background or label.
		if (key.type.equalsIgnoreCase("empty")) {
			View gap = new View(context);
			gap.setLayoutParams(keyParams);
			return gap;
		}

		FrameLayout keyView = new FrameLayout(context);
		keyView.setLayoutParams(keyParams);
		// The tag lets a touch handler read back the Keyboard.Key from the view.
		keyView.setTag(key);

		ImageView bgIv = new ImageView(context);
		bgIv.setId(R.id.key_background);
		FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// A 2 dp margin on each side leaves 4 dp between neighbouring backgrounds. At a density of
		// 2.75 that is (int) 5.5 = 5 px per side.
		int gap = (int) (2 * GfxUtils.density);
		bgParams.setMargins(gap, gap, gap, gap);
		bgIv.setLayoutParams(bgParams);
		bgIv.setScaleType(ImageView.ScaleType.FIT_XY);
		bgIv.setImageResource(customization.keyDefaultBgRes);
		// MULTIPLY tints the key drawable with the chosen colour while keeping its shading.
		bgIv.setColorFilter(customization.keyDefaultBgColor, PorterDuff.Mode.MULTIPLY);
		keyView.addView(bgIv);

		String label = isUpperCase ? key.upperCase : key.lowerCase;
		// Caps and delete keys show an icon and never a label, even when the key has text.
		if (key.type.equalsIgnoreCase("caps") || key.type.equalsIgnoreCase("delete")) {
			ImageView iconIv = new ImageView(context);
			iconIv.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// A quarter of the row height on each side: a 200 px row leaves the icon the middle
			// 100 px of the height.
			iconIv.setPadding(rowHeight / 4, rowHeight / 4, rowHeight / 4, rowHeight / 4);
			iconIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			if (key.type.equalsIgnoreCase("caps")) {
				iconIv.setId(R.id.caps_key_imageview);
				iconIv.setImageResource(R.drawable.symbol_case_first);
			}
			else {
				iconIv.setImageResource(R.drawable.symbol_delete);
				// SRC_IN keeps the icon's shape and fills it with the text colour.
				iconIv.setColorFilter(customization.selectedTextColor, PorterDuff.Mode.SRC_IN);
			}
			keyView.addView(iconIv);
		}
		else if (label.length() > 0) {
			TextView labelTv = new TextView(context);
			labelTv.setId(R.id.key_foreground);
			labelTv.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
			labelTv.setText(label);
			// Text size is 40% of the row height, as in the long-press popup.
			labelTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, rowHeight * 0.4F);
			labelTv.setTextColor(customization.selectedTextColor);
			labelTv.setTypeface(customization.selectedTypeface);
			labelTv.setGravity(Gravity.CENTER);
			keyView.addView(labelTv);
		}

		// Checked apart from the icon and label branches, so an emo key is collected whatever it
		// displays.
		if (key.type.equalsIgnoreCase("emo")) {
			emoKeys.add(keyView);
		}
		return keyView;
	}
}
