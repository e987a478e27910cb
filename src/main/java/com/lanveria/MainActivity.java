/*
 * A settings screen that stacks a menu area above a keyboard area, with the keyboard's input view
 * made by a CustomIME that this activity creates itself. A tap reaches processClick with a tag.
 * While the main menu is active, the tag names a submenu to open. Otherwise it is a
 * "<kind>-<value>" choice, saved as an int preference, after which the keyboard view is rebuilt.
 * The Back key returns from a submenu to the main menu, and from the main menu it falls through to
 * the default behaviour. isMainMenuActive and setMenu keep track of which menu is showing and
 * whether the keyboard's text goes to it.
 */
package com.lanveria;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lanveria.customComponents.GridMenuView;
import com.lanveria.customComponents.ListMenuView;
import com.lanveria.customComponents.MenuRow;
import com.lanveria.customComponents.MenuView;

/**
 * The settings screen: a menu above a live keyboard, whose keys type into the shortcut being
 * edited. Each choice is saved at once and the keyboard is rebuilt to show it.
 */
public class MainActivity extends Activity {

	/**
	 * Set in every onCreate, so it points to the activity created last.
	 */
	public static MainActivity instance;
	/**
	 * Decides how processClick reads a tag: as a submenu name while true, as a choice while false.
	 */
	public static boolean isMainMenuActive;
	public boolean shouldRemoveNative;
	public CustomIME ime;

	private static final String[] MAIN_MENU_TAGS = {"background", "buttonStyle", "textColor", "font", "shortcuts"};
	private FrameLayout menuContainer;
	private FrameLayout keyboardContainer;
	private MenuView activeMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Initialised before any menu or keyboard view below is created.
		GfxUtils.init(this);
		MenuRow.init(getResources());

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		menuContainer = new FrameLayout(this);
		// A height of 0 with a weight of 1 gives the menu all the height the keyboard leaves.
		root.addView(menuContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		keyboardContainer = new FrameLayout(this);
		root.addView(keyboardContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setContentView(root);

		ime = new CustomIME();
		ime.context = this;
		keyboardContainer.addView(ime.createInputView());
		showMainMenu();
	}

	@Override
	public void onBackPressed() {
		// Outside the main menu, Back never leaves the activity; it only returns to the main menu.
		if (isMainMenuActive) {
			super.onBackPressed();
		}
		else {
			showMainMenu();
		}
	}

	public void processClick(String tag) {
		if (isMainMenuActive) {
			showMenu(tag);
			return;
		}

		// Choice tags are "<kind>-<value>"; a text colour's value is an ARGB int and may be negative.
		int dash = tag.indexOf('-');
		String kind = tag.substring(0, dash);
		// Only the first dash splits the tag. "textColor--16777216" gives the kind "textColor" and
		// the value -16777216, and "font-3" gives "font" and 3.
		int value = Integer.parseInt(tag.substring(dash + 1));
		int keyRes;
		switch (kind) {
		case "background":
			keyRes = R.string._key_SelectedBackgroundNumber_;
			break;
		case "textColor":
			keyRes = R.string._key_SelectedTextColor_;
			break;
		case "font":
			keyRes = R.string._key_SelectedTypefaceIndex_;
			break;
		case "buttonStyle":
			keyRes = R.string._key_SelectedKeyTemplateNumber_;
			break;
		// Shortcut tags and any unknown kind end here, leaving the preferences and the keyboard
		// untouched.
		default:
			return;
		}
		// apply updates the in-memory preferences at once and writes them to disk in the
		// background.
		getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE).edit()
				.putInt(getString(keyRes), value).apply();

		// The old input view is dropped and a new one is made, so the saved choice shows.
		keyboardContainer.removeAllViews();
		keyboardContainer.addView(ime.createInputView());
	}

	/**
	 * The index-specific lines below rely on the order of MAIN_MENU_TAGS: background, buttonStyle,
	 * textColor, font, shortcuts.
	 */
	private void showMainMenu() {
		Customization customization = Customization.getInstance(this);
		MenuRow[] rows = new MenuRow[MAIN_MENU_TAGS.length];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new MenuRow(this);
			rows[i].tag = MAIN_MENU_TAGS[i];
			rows[i].leftText = customization.tags.get(MAIN_MENU_TAGS[i]);
			rows[i].isMainMenu = true;
			rows[i].rightImageColor = Color.WHITE;
		}
		rows[0].rightImageResId = getDrawableId("background_" + customization.selectedBackground + "_icon");
		rows[1].rightImageResId = getDrawableId("template_key_" + customization.selectedKeyTemplate + "_default");
		rows[2].rightImageColor = customization.selectedTextColor;
		rows[3].typeface = customization.selectedTypeface;
		rows[4].rightText = "1";

		isMainMenuActive = true;
		ListMenuView menu = new ListMenuView(this);
		menu.populateMenu(this, rows);
		setMenu(menu);
	}

	private void showMenu(String tag) {
		Customization customization = Customization.getInstance(this);
		MenuView menu;
		isMainMenuActive = false;

		// Backgrounds and text colours are shown as grids; fonts, button styles and shortcuts are
		// shown as lists.
		if (tag.equals("background") || tag.equals("textColor")) {
			GridMenuView gridMenu = new GridMenuView(this);
			gridMenu.populateMenu(this, tag);
			menu = gridMenu;
		}
		else {
			MenuRow[] rows;
			if (tag.equals("font")) {
				Fonts.FontInfo[] fonts = new Fonts().getAllFonts();
				rows = new MenuRow[fonts.length];
				for (int i = 0; i < rows.length; i++) {
					rows[i] = new MenuRow(this);
					rows[i].tag = "font-" + i;
					rows[i].leftText = fonts[i].fontName;
					// Each font row is drawn in its own typeface, so it previews the font.
					rows[i].typeface = Typeface.create(fonts[i].fontFamily, fonts[i].textStyleInt);
					rows[i].isSelected = i == customization.selectedTypefaceIndex;
				}
			}
			else if (tag.equals("buttonStyle")) {
				// Counts templates by probing template_key_1_default, _2_, and so on until a name
				// is not found. Templates must therefore be numbered from 1 with no gaps: if 1 to
				// 5 exist and 6 does not, there are 5 rows.
				int numOfTemplates = 0;
				while (getDrawableId("template_key_" + (numOfTemplates + 1) + "_default") > 0) {
					numOfTemplates++;
				}
				rows = new MenuRow[numOfTemplates];
				for (int i = 0; i < rows.length; i++) {
					rows[i] = new MenuRow(this);
					// One-based, to match the template number that is saved and compared with
					// selectedKeyTemplate.
					rows[i].tag = "buttonStyle-" + (i + 1);
					rows[i].leftText = customization.tags.get("buttonStyle") + " " + (i + 1);
					rows[i].rightImageResId = getDrawableId("template_key_" + (i + 1) + "_default");
					rows[i].isSelected = i + 1 == customization.selectedKeyTemplate;
				}
			}
			else {
				// Shortcuts follow the number row: 1..9, then 0.
				rows = new MenuRow[customization.shortcuts.length];
				for (int i = 0; i < rows.length; i++) {
					rows[i] = new MenuRow(this);
					// The tenth shortcut (i = 9) gets the tag "shortcuts-0" and the right text
					// "0".
					rows[i].tag = "shortcuts-" + (i + 1) % 10;
					rows[i].leftText = customization.shortcuts[i];
					rows[i].rightText = String.valueOf((i + 1) % 10);
					rows[i].rightImageColor = Color.WHITE;
				}
			}
			ListMenuView listMenu = new ListMenuView(this);
			listMenu.populateMenu(this, rows);
			menu = listMenu;
		}
		setMenu(menu);
		// Only the shortcuts menu takes what the keyboard types.
		if (tag.equals("shortcuts")) {
			// Set after setMenu, because setMenu clears the listener.
			ime.editTextChangedListener = (ListMenuView) menu;
		}
	}

	/**
	 * Ends editing in the outgoing list menu and detaches it from the keyboard before the swap, so
	 * text typed later cannot reach a menu that is no longer shown.
	 */
	private void setMenu(MenuView menu) {
		if (activeMenu instanceof ListMenuView) {
			((ListMenuView) activeMenu).deactivateEditing();
		}
		ime.editTextChangedListener = null;
		activeMenu = menu;
		menuContainer.removeAllViews();
		menuContainer.addView(menu, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * getIdentifier returns 0 when no drawable has that name, which is what the template count
	 * stops on.
	 */
	private int getDrawableId(String name) {
		return getResources().getIdentifier(name, "drawable", getPackageName());
	}
}
