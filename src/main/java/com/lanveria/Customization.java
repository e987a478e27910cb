/*
 * Loads the keyboard's look and behaviour from shared preferences and app resources into one
 * object. Drawable names are built from the selected background and key template numbers. For the
 * default, selected, highlighted and emoticon key states, a background-specific bitmap is used
 * with a white tint when present; otherwise a colour sampled from the centre pixel of a colour
 * drawable is paired with a generic template bitmap. Language, settings and tag maps then come
 * from XML files, and refreshShortcuts reads tags and prefs, so fillCustomization must set both
 * first.
 */
package com.lanveria;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;

import com.lanveria.parsers.LanguagesXmlParser;
import com.lanveria.parsers.SettingsXmlParser;
import com.lanveria.parsers.TagsXmlParser;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class Customization {
    private static final String LOG_TAG = "Customization";

    boolean isVibrationOn;

    public int selectedBackground;
    public int selectedKeyTemplate;

    int backgroundRes;
    int keyDefaultBgRes;
    int keySelectedBgRes;
    int keyHighlitedBgRes;
    int keySpecialBgRes;
    int keyEmoBgRes;
    int additionalKeysSpecialBgRes;
    int backgroundEmoticonsRes;
    /**
     * Left at 0 when an emoticon background bitmap exists.
     */
    int backgroundEmoticonsColor;

    int keyDefaultBgColor;
    int keySelectedBgColor;
    int keyHighlitedBgColor;
    int keyEmoBgColor;
    int specialColor;
    public int selectedTextColor;

    public HashMap<String, String> tags;
    public LinkedHashMap<String,String> languages;
    public HashMap<String, String> settings;
    String[] shortcuts;
    public String selectedLanguageCode;
    public String selectedSoundName;
    Fonts.FontInfo[] allFontsInfo;
    public int selectedTypefaceIndex;

    public Typeface selectedTypeface;

    private SharedPreferences prefs;
    private Resources res;

    /**
     * Instances are made only through getInstance, which fills every field.
     */
    private Customization() {
    }

    /**
     * Each call builds and fills a new instance; nothing is cached here.
     */
    public static Customization getInstance(Context ctx) {
        Customization instance = new Customization();
        instance.fillCustomization(ctx);
        return instance;
    }

    public void fillCustomization(Context ctx) {
        res = ctx.getResources();

        prefs = ctx.getSharedPreferences(res.getString(R.string.prefs_name), Context.MODE_PRIVATE);

        isVibrationOn = prefs.getBoolean(res.getString(R.string._key_IsVibrationOn_),
                res.getBoolean(R.bool.defaultIsVibrationOn));

        selectedBackground = prefs.getInt(res.getString(R.string._key_SelectedBackgroundNumber_),
                res.getInteger(R.integer.default_background_number));
        selectedKeyTemplate = prefs.getInt(res.getString(R.string._key_SelectedKeyTemplateNumber_),
                res.getInteger(R.integer.default_key_template_number));

        int resId;

        // getIdentifier returns 0 when no resource has that name, which the "> 0" checks below
        // depend on.
        backgroundRes = res.getIdentifier("background_" + selectedBackground + "_default",
                "drawable", ctx.getPackageName());

        resId = res.getIdentifier("background_" + selectedBackground + "_text_color",
                "drawable", ctx.getPackageName());
        selectedTextColor = getColorFromDrawableRes(ctx, resId);
        // The colour is sampled first, and a saved text colour then replaces it.
        selectedTextColor = prefs.getInt(res.getString(R.string._key_SelectedTextColor_), selectedTextColor);

        // we don't always need color, so check if bitmap is present and if not - use color
        keyDefaultBgRes = res.getIdentifier("background_" + selectedBackground + "_key_"
                + selectedKeyTemplate + "_default", "drawable", ctx.getPackageName());
        // Example: background 3 and template 2 look up "background_3_key_2_default"; if it is
        // missing, the colour comes from "background_3_key_color" and the bitmap from
        // "template_key_2_default".
        if (keyDefaultBgRes > 0) {
            keyDefaultBgColor = Color.WHITE;
        } else {
            resId = res.getIdentifier("background_" + selectedBackground + "_key_color",
                    "drawable", ctx.getPackageName());
            keyDefaultBgColor = getColorFromDrawableRes(ctx, resId);
            keyDefaultBgRes = res.getIdentifier("template_key_"
                    + selectedKeyTemplate + "_default", "drawable", ctx.getPackageName());
        }

        keySelectedBgRes = res.getIdentifier("background_" + selectedBackground + "_key_"
                + selectedKeyTemplate + "_selected", "drawable", ctx.getPackageName());
        if (keySelectedBgRes > 0) {
            keySelectedBgColor = Color.WHITE;
        } else {
            resId = res.getIdentifier("background_" + selectedBackground + "_key_selected_color",
                    "drawable", ctx.getPackageName());
            keySelectedBgColor = getColorFromDrawableRes(ctx, resId);
            // The fallback reuses the template's default bitmap, so selected keys differ from
            // default keys only by the tint.
            keySelectedBgRes = res.getIdentifier("template_key_"
                    + selectedKeyTemplate + "_default", "drawable", ctx.getPackageName());
        }

        keyHighlitedBgRes = res.getIdentifier("background_" + selectedBackground + "_key_"
                + selectedKeyTemplate + "_highlited", "drawable", ctx.getPackageName());
        if (keyHighlitedBgRes > 0) {
            keyHighlitedBgColor = Color.WHITE;
        } else {
            resId = res.getIdentifier("background_" + selectedBackground + "_key_highlited_color",
                    "drawable", ctx.getPackageName());
            keyHighlitedBgColor = getColorFromDrawableRes(ctx, resId);
            keyHighlitedBgRes = res.getIdentifier("template_key_"
                    + selectedKeyTemplate + "_default", "drawable", ctx.getPackageName());
        }

        keyEmoBgRes = res.getIdentifier("background_" + selectedBackground + "_key_"
                + selectedKeyTemplate + "_emo", "drawable", ctx.getPackageName());
        if (keyEmoBgRes > 0) {
            keyEmoBgColor = Color.WHITE;
        } else {
            resId = res.getIdentifier("background_" + selectedBackground + "_key_emo_color",
                    "drawable", ctx.getPackageName());
            keyEmoBgColor = getColorFromDrawableRes(ctx, resId);
            // Unlike the selected and highlighted cases, this fallback uses the template's
            // emoticon bitmap.
            keyEmoBgRes = res.getIdentifier("template_key_"
                    + selectedKeyTemplate + "_emo", "drawable", ctx.getPackageName());
        }

        resId = res.getIdentifier("background_" + selectedBackground + "_special_color",
                "drawable", ctx.getPackageName());
        specialColor = getColorFromDrawableRes(ctx, resId);

        // The alternate-key popup background is the same for every background and template.
        additionalKeysSpecialBgRes = res.getIdentifier("template_special", "drawable", ctx.getPackageName());

        keySpecialBgRes = res.getIdentifier("template_key_" + selectedKeyTemplate + "_highlited", "drawable", ctx.getPackageName());

        backgroundEmoticonsRes = res.getIdentifier("background_" + selectedBackground + "_emoticons", "drawable", ctx.getPackageName());
        if(backgroundEmoticonsRes > 0) {
            backgroundEmoticonsColor = 0;
        }else{
            resId = res.getIdentifier("background_" + selectedBackground + "_emoticons_color",
                    "drawable", ctx.getPackageName());
            backgroundEmoticonsColor = getColorFromDrawableRes(ctx, resId);
        }

        languages = LanguagesXmlParser.getLanguagesFromFile(ctx, "languages.xml");
        selectedLanguageCode = prefs.getString(res.getString(R.string._key_SelectedLanguageCode_),
                res.getString(R.string.default_language_code));

        settings = SettingsXmlParser.getSettingsFromFile(ctx, "settings.xml");

        // The tag file is chosen by language code, e.g. code "en" reads "tags_en.xml", so changing
        // language needs another fill.
        tags = TagsXmlParser.getTagsFromFile(ctx, "tags_" + selectedLanguageCode + ".xml");

        // Must come after tags is loaded, since each default shortcut is read from it.
        refreshShortcuts();

        selectedSoundName = prefs.getString(res.getString(R.string._key_SelectedSoundName_),
                res.getString(R.string.default_sound_name));

        Fonts allFonts = new Fonts();
        allFontsInfo = allFonts.getAllFonts();
        selectedTypefaceIndex = prefs.getInt(res.getString(R.string._key_SelectedTypefaceIndex_),
                res.getInteger(R.integer.default_typeface_index));
        // A saved index outside the font list, e.g. after the list shrinks, falls back to the default.
        if (selectedTypefaceIndex < 0 || selectedTypefaceIndex >= allFontsInfo.length) {
            selectedTypefaceIndex = res.getInteger(R.integer.default_typeface_index);
        }
        Fonts.FontInfo selectedFontInfo = allFontsInfo[selectedTypefaceIndex];
        selectedTypeface = Typeface.create(selectedFontInfo.fontFamily, selectedFontInfo.textStyleInt);
    }

    /**
     * Fills ten slots from the tags keyed "1" to "9" and then "0", and a saved pref named by the
     * prefix plus the digit overrides the tag; a digit with neither gives null.
     */
    public void refreshShortcuts() {
        shortcuts = new String[10];
        String shortcutKeyPrefix = res.getString(R.string._key_EditedShortcut_);
        // shortcuts follow the number row order: 1..9, then 0
        int count = 1;
        for (int i = 0; i < shortcuts.length; i++) {
            if (count > 9) {
                count = 0;
            }
            String countStr = String.valueOf(count);
            shortcuts[i] = tags.get(countStr);
            if (prefs.contains(shortcutKeyPrefix + countStr)) {
                shortcuts[i] = prefs.getString(shortcutKeyPrefix + countStr, shortcuts[i]);
            }
            count++;
        }
    }

    /**
     * Reads the pixel at the centre of the decoded bitmap, e.g. (5, 5) for a 10x10 image, so resId
     * must name a drawable that decodes as a bitmap.
     */
    public int getColorFromDrawableRes(Context ctx, int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), resId);
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
