/*
 * Builds a vertical list of menu rows of two kinds: rows tagged "shortcuts-" hold an EditText
 * whose text is saved to shared preferences under a key made of a prefix and the shortcut number,
 * and other rows highlight on click and pass their tag to the main activity. The custom keyboard
 * drives editing of the focused shortcut field through the listener callbacks, which splice text
 * at the cursor, delete, or move the cursor, then report whether the next letter should be
 * capitalised. The highlighted row, the active EditText and the shortcut number are shared across
 * calls; populateMenu must run first because it loads the preferences used when saving.
 */
package com.lanveria.customComponents;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanveria.CustomIME;
import com.lanveria.Customization;
import com.lanveria.GfxUtils;
import com.lanveria.MainActivity;
import com.lanveria.R;

public class ListMenuView extends MenuView implements CustomIME.EditTextChangedListener
{
	private static final String LOG_TAG = "ListMenuView";
	
	public ListMenuView(Context context) 
	{
	    this(context, null);
	}
	public ListMenuView(Context context, AttributeSet attrs) 
	{
	    this(context, attrs, 0);
	}
	public ListMenuView(Context context, AttributeSet attrs, int defStyleAttr) 
	{
	    super(context, attrs, defStyleAttr);
	}
	
	/**
	 * Row currently drawn with the pressed bitmap; the next click restores it to the released
	 * bitmap.
	 */
	private View clickedView;
	private EditText activeEditText;
	private TextView infoTv;
	/**
	 * Number part of the edited shortcut row's tag, so "shortcuts-3" gives "3"; the text watcher
	 * appends it to the preference key.
	 */
	private String editedShortcutNumberString;
	private SharedPreferences prefs;
	
	public void populateMenu(final Context context, MenuRow[] menuRows)
	{
		prefs = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);
		
		// Gap height in pixels between rows, by integer division: a 1920-pixel screen gives 9.
		int verticalSpaceHeight = GfxUtils.screenHeight / 200;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.layout_menu_view, this);
		
		// Reset before rows are added; a selected row or a click sets it to that row's offset.
		scrollPos = 0;
		LinearLayout rowsContainer = (LinearLayout) getRootView().findViewById(R.id.menu_rows_container);
		
		View.OnClickListener clickListener = new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Rows are highlighted only while the main menu is inactive, but the tag is
				// forwarded in both cases.
				if (!MainActivity.isMainMenuActive)
				{
					if (clickedView != null)
						clickedView.setBackground(new BitmapDrawable(getResources(), MenuRow.menuReleasedRowBitmap));
					
					clickedView = v;
					scrollPos = v.getTop();
					v.setBackground(new BitmapDrawable(getResources(), MenuRow.menuPressedRowBitmap));
				}
				MainActivity.instance.processClick((String) v.getTag());
		    }
		};
	
		
		final String shortcutKeyPrefix = context.getString(R.string._key_EditedShortcut_);
		
		// Persists the edited shortcut text under its shortcut number
		final TextWatcher tw = new TextWatcher()
		{
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {}

	        @Override
	        public void afterTextChanged(Editable s) 
	        {
	        	// Saves the whole text on every change, keyed by the shortcut number that
	        	// activateEditing last stored.
	        	prefs.edit().putString(shortcutKeyPrefix + editedShortcutNumberString, s.toString()).apply();
	        }
	    };
	    
	    final View.OnClickListener editTextClickListener = new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				activateEditing(v, tw);
		    }
		};
		
		View.OnFocusChangeListener editTextFocusChangeListener = new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				// Only gaining focus starts editing; losing focus does nothing here.
				if (hasFocus)
				{
					activateEditing(v, tw);
				}
			}
		};
		
		// Cleared so the header styling in the loop applies only when this menu gets an
		// instruction header.
		infoTv = null;
		
        for (int i = 0; i < menuRows.length; i++)
	    {
	    	if (menuRows[i] == null)
	    		continue;
	    	
	    	// The instruction panel and a gap go above the list only when the first row is a
	    	// shortcut row.
	    	if ((i == 0) && (menuRows[i].tag.startsWith("shortcuts-")))
	    	{
	    		infoTv = new TextView(context);
	    		infoTv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    		infoTv.setText(Customization.getInstance(context).tags.get("instructions"));
	    		// The color setting is parsed as base 16; the loop below later replaces it with
	    		// opaque white.
	    		int infoTextColor = Integer.parseInt(Customization.getInstance(context).settings.get("infoTextColor"), 16);
	    		infoTv.setTextColor(infoTextColor);
	    		// Deferred until after layout, because the merged background bitmap needs the
	    		// view's measured width and height.
	    		infoTv.post(new Runnable() 
		        {
		        	public void run()
		        	{
		        		infoTv.setBackground(new BitmapDrawable(context.getResources(), 
		        				GfxUtils.mergeRowBitmaps(context.getResources(), 
		        				infoTv.getWidth(), 
		        				infoTv.getHeight(), 
		        				R.drawable.instruction_left, 
		        				R.drawable.instruction_middle, 
		        				R.drawable.instruction_right)));
		            }
		        });
		    	rowsContainer.addView(infoTv);
		    	View space = new View(context);
		    	space.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, verticalSpaceHeight));
				rowsContainer.addView(space);
	    	}
	    	
	    	View oneRow = menuRows[i].getOneMenuRow(inflater, getResources());
	    	
	    	// Shortcut rows send clicks and focus gains to activateEditing and save edits through
	    	// the watcher; other rows use the highlight listener.
	    	if (menuRows[i].tag.startsWith("shortcuts-"))
	    	{
	    		oneRow.setOnClickListener(editTextClickListener);
	    		oneRow.findViewById(R.id.one_row_left_text).setOnFocusChangeListener(editTextFocusChangeListener);
	    		((EditText) oneRow.findViewById(R.id.one_row_left_text)).setSingleLine();
	    		((EditText) oneRow.findViewById(R.id.one_row_left_text)).addTextChangedListener(tw);
	    	}
	    	else
	    		oneRow.setOnClickListener(clickListener);
	    	
	    	if (menuRows[i].isSelected)
	    	{
	    		clickedView = oneRow;
	    		// Offset estimated as index times a fixed row height, ignoring gaps: index 4 with
	    		// 120-pixel rows gives 480.
	    		scrollPos = MenuRow.menuRowHeight * i;
	    	}
	    	
	    	oneRow.setTag(menuRows[i].tag);
	    	// Visible ad rows get a gap before and after them, and the general gap below adds a
	    	// second one after.
	    	if ((menuRows[i].tag.startsWith("nativeAd-")) 
	    			&& (oneRow.getVisibility() != View.GONE))
	    	{
	    		View space = new View(context);
	    		space.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, verticalSpaceHeight));
		    	rowsContainer.addView(space);
	    	}
	    	rowsContainer.addView(oneRow);
	    	if ((menuRows[i].tag.startsWith("nativeAd-")) 
	    			&& (oneRow.getVisibility() != View.GONE))
	    	{
	    		View space = new View(context);
	    		space.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, verticalSpaceHeight));
		    	rowsContainer.addView(space);
	    	}
	    	
	    	// Each visible row is followed by a gap; rows hidden with GONE get none.
	    	if (oneRow.getVisibility() != View.GONE)
	    	{
	    		View space = new View(context);
	    		space.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, verticalSpaceHeight));
		    	rowsContainer.addView(space);
	    	}
	    	
    		// Once the header exists, each pass restyles it from the current row's text field,
    		// using padding equal to the text size, so 42-pixel text gives 42 pixels on each side.
    		if (infoTv != null)
    		{
    			EditText et = (EditText) oneRow.findViewById(R.id.one_row_left_text);
    			infoTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, et.getTextSize());
    			infoTv.setTextColor(0xFFFFFFFF);
    			int padding = (int) et.getTextSize();
    			infoTv.setPadding(padding, padding, padding, padding);
    			infoTv.setGravity(Gravity.CENTER);
    		}
	    }
	}
	
	
	/**
	 * Takes the shortcut number from the trigger's tag, or from its parent's tag when the trigger
	 * is the EditText inside a row, then focuses the field and makes it the target of keyboard
	 * callbacks. It does nothing while the main menu is active.
	 */
	public void activateEditing(View triggerView, TextWatcher tw)
	{
		if (!MainActivity.isMainMenuActive)
		{
			if (triggerView.getTag() != null)
				editedShortcutNumberString = ((String) triggerView.getTag()).substring("shortcuts-".length());
			else if (triggerView.getParent() != null)
			{
				View parent = ((View) triggerView.getParent());
				if (parent.getTag() != null)
					editedShortcutNumberString = ((String) parent.getTag()).substring("shortcuts-".length());
			}
			
			EditText et;
			if (triggerView instanceof EditText)
				et = (EditText) triggerView;
			else
				et = (EditText) triggerView.findViewById(R.id.one_row_left_text);
			
			et.requestFocus();
			et.addTextChangedListener(tw);
			
			activeEditText = et;
		}
	}
	
	/**
	 * Clears focus and the target, so keyboard callbacks are ignored until a field is activated
	 * again.
	 */
	public void deactivateEditing()
	{
		if (activeEditText != null)
		{
			activeEditText.clearFocus();
			
			activeEditText = null;
		}
	}
	
	@Override
	public void onEditTextChanged(String text)
	{
		// Replaces the selection with the typed text, or inserts at the cursor when nothing is
		// selected, and places the cursor after it: "abcd" with selection 1 to 3 and input "X"
		// gives "aXd" with the cursor at 2.
		if ((activeEditText != null) && (activeEditText.isFocused()))
		{
			int cursorStartPos = activeEditText.getSelectionStart();
			int cursorEndPos = activeEditText.getSelectionEnd();
			
			StringBuilder textSb = new StringBuilder();
			textSb.append(activeEditText.getText().subSequence(0, cursorStartPos));
			textSb.append(text);
			textSb.append(activeEditText.getText().subSequence(cursorEndPos, activeEditText.getText().length()));
			activeEditText.setText(textSb);
			activeEditText.setSelection(text.length() + cursorStartPos);
			
			checkCase();
		}
	}
	
	@Override
	public void onDelete(int number)
	{
		if ((activeEditText != null) && (activeEditText.isFocused()))
		{
			int cursorStartPos = activeEditText.getSelectionStart();
			int cursorEndPos = activeEditText.getSelectionEnd();
			
			StringBuilder textSb = new StringBuilder();
			
			// A selection is removed as a whole and the cursor stays at its start.
			if (cursorStartPos != cursorEndPos)
			{
				textSb.append(activeEditText.getText().subSequence(0, cursorStartPos));
				textSb.append(activeEditText.getText().subSequence(cursorEndPos, activeEditText.getText().length()));
				activeEditText.setText(textSb);
				activeEditText.setSelection(cursorStartPos);
			}
			else
			{
				// With no selection, the keyboard decides how many characters before the cursor
				// make up one deletion.
				int charCount = CustomIME.getNumOfCharsToDelete(activeEditText.getText(), 0, cursorStartPos);
				
				// Deletes only when at least that many characters precede the cursor: cursor 5
				// with a count of 2 removes the characters at 3 and 4 and leaves the cursor at 3.
				if (cursorStartPos > (charCount - 1))
				{
					textSb.append(activeEditText.getText().subSequence(0, cursorStartPos - charCount));
					textSb.append(activeEditText.getText().subSequence(cursorEndPos, activeEditText.getText().length()));
					activeEditText.setText(textSb);
					activeEditText.setSelection(cursorStartPos - charCount);
				}
			}
			
			checkCase();
		}
	}
	
	@Override
	public void onSetCursorPosition(float relPosX)
	{
		if ((activeEditText != null) && (activeEditText.isFocused()))
		{
			// The keyboard maps the relative horizontal position to a character index in the
			// current text.
			int newPos = CustomIME.getCorrectCursorPosition(activeEditText.getText(), relPosX);
			activeEditText.setSelection(newPos);
			
			checkCase();
		}
	}

	/**
	 * Asks TextUtils whether sentence capitalisation applies at the cursor and tells the keyboard;
	 * an empty field always counts as the start of a sentence.
	 */
	private void checkCase()
	{
		int mode = 0;
		Editable ed = activeEditText.getText();
		CharSequence cs = ed.subSequence(0,  ed.length());
		mode = TextUtils.getCapsMode(cs, activeEditText.getSelectionStart(), TextUtils.CAP_MODE_SENTENCES);
		
		if (ed.length() == 0)
			mode = TextUtils.CAP_MODE_SENTENCES;
		
		// Only the sentence flag is requested, so getCapsMode returns either that flag or 0, and
		// the comparison acts as a yes or no.
		MainActivity.instance.ime.correctSentenceCase(mode == TextUtils.CAP_MODE_SENTENCES);
	}
}
