/*
 * Builds the list of system font choices once, at construction: twelve candidates, each a family
 * name plus a Typeface style, kept only when the device's API level reaches the entry's minimum.
 * getAllFonts hands out the resulting array in the order the entries are created, which is the
 * order callers see them.
 */
package com.lanveria;

import android.graphics.Typeface;
import android.os.Build;

import java.util.ArrayList;

public class Fonts
{
    private FontInfo[] allFontsInfo;

    public Fonts()
    {
        createFonts();
    }

    /**
     * Example: on API 19 the four entries needing 21 (Medium, Black and their italics) are
     * dropped, leaving 8; on API 16 the two thin ones go as well, leaving 6.
     */
    private void createFonts()
    {
        ArrayList<FontInfo> tempFontsArray = new ArrayList<>();

        // thin font
        FontInfo fontInfo = new FontInfo();
        fontInfo.fontName = "Thin";
        fontInfo.fontFamily = "sans-serif-thin";
        fontInfo.textStyleInt = Typeface.NORMAL;
        fontInfo.minApiVersion = 17;
        if (Build.VERSION.SDK_INT >= fontInfo.minApiVersion) tempFontsArray.add(fontInfo);

        // light font
        fontInfo = new FontInfo();
        fontInfo.fontName = "Light";
        fontInfo.fontFamily = "sans-serif-light";
        fontInfo.textStyleInt = Typeface.NORMAL;
        fontInfo.minApiVersion = 16;
        if (Build.VERSION.SDK_INT >= fontInfo.minApiVersion) tempFontsArray.add(fontInfo);

        // regular font
        fontInfo = new FontInfo();
        fontInfo.fontName = "Regular";
        fontInfo.fontFamily = "sans-serif";
        fontInfo.textStyleInt = Typeface.NORMAL;
        fontInfo.minApiVersion = 16;
        if (Build.VERSION.SDK_INT >= fontInfo.minApiVersion) tempFontsArray.add(fontInfo);

        // medium font
        fontInfo = new FontInfo();
        fontInfo.fontName = "Medium";
        fontInfo.fontFamily = "sans-serif-medium";
        fontInfo.textStyleInt = Typeface.NORMAL;
        fontInfo.minApiVersion = 21;
        if (Build.VERSION.SDK_INT >= fontInfo.minApiVersion) tempFontsArray.add(fontInfo);

        // bold font
        fontInfo = new FontInfo();
        // Bold has no family of its own: it is the regular family with Typeface.BOLD, just as Bold
        // Italic uses Typeface.BOLD_ITALIC on it.
        fontInfo.fontName = "Bold";
        fontInfo.fontFamily = "sans-serif";
        fontInfo.textStyleInt = Typeface.BOLD;
        fontInfo.minApiVersion = 16;
        if (Build.VERSION.SDK_INT >= fontInfo.minApiVersion) tempFontsArray.add(fontInfo);

        // black font
        fontInfo = new FontInfo();
        fontInfo.fontName = "Black";
        fontInfo.fontFamily = "sans-serif-black";
        fontInfo.textStyleInt = Typeface.NORMAL;
        fontInfo.minApiVersion = 21;
        if (Build.VERSION.SDK_INT >= fontInfo.minApiVersion) tempFontsArray.add(fontInfo);

        // thin italic font
        fontInfo = new FontInfo();
        fontInfo.fontName = "Thin Italic";
        fontInfo.fontFamily = "sans-serif-thin";
        fontInfo.textStyleInt = Typeface.ITALIC;
        fontInfo.minApiVersion = 17;
        if (Build.VERSION.SDK_INT >= fontInfo.minApiVersion) tempFontsArray.add(fontInfo);

        // light italic font
        fontInfo = new FontInfo();
        fontInfo.fontName = "Light Italic";
        fontInfo.fontFamily = "sans-serif-light";
        fontInfo.textStyleInt = Typeface.ITALIC;
        fontInfo.minApiVersion = 16;
        if (Build.VERSION.SDK_INT >= fontInfo.minApiVersion) tempFontsArray.add(fontInfo);

        // regular italic font
        fontInfo = new FontInfo();
        fontInfo.fontName = "Regular Italic";
        fontInfo.fontFamily = "sans-serif";
        fontInfo.textStyleInt = Typeface.ITALIC;
        fontInfo.minApiVersion = 16;
        if (Build.VERSION.SDK_INT >= fontInfo.minApiVersion) tempFontsArray.add(fontInfo);

        // medium italic font
        fontInfo = new FontInfo();
        fontInfo.fontName = "Medium Italic";
        fontInfo.fontFamily = "sans-serif-medium";
        fontInfo.textStyleInt = Typeface.ITALIC;
        fontInfo.minApiVersion = 21;
        if (Build.VERSION.SDK_INT >= fontInfo.minApiVersion) tempFontsArray.add(fontInfo);

        // bold italic font
        fontInfo = new FontInfo();
        fontInfo.fontName = "Bold Italic";
        fontInfo.fontFamily = "sans-serif";
        fontInfo.textStyleInt = Typeface.BOLD_ITALIC;
        fontInfo.minApiVersion = 16;
        if (Build.VERSION.SDK_INT >= fontInfo.minApiVersion) tempFontsArray.add(fontInfo);

        // black italic font
        fontInfo = new FontInfo();
        fontInfo.fontName = "Black Italic";
        fontInfo.fontFamily = "sans-serif-black";
        fontInfo.textStyleInt = Typeface.ITALIC;
        fontInfo.minApiVersion = 21;
        if (Build.VERSION.SDK_INT >= fontInfo.minApiVersion) tempFontsArray.add(fontInfo);

        // prebaci u array vrednosti fontova pa ce to da bude dostupni fontovi
        allFontsInfo = new FontInfo[tempFontsArray.size()];
        tempFontsArray.toArray(allFontsInfo);
    }

    public FontInfo[] getAllFonts()
    {
        // Returns the internal array itself, so a change made by one caller is seen by every later
        // caller.
        return allFontsInfo;
    }

    /**
     * Holder for one choice: fontName is the label, fontFamily and textStyleInt (a Typeface style
     * constant) describe the face, and minApiVersion is the lowest SDK_INT at which it is offered.
     * Fields are package-private, and as an inner class each instance belongs to a Fonts object.
     */
    public class FontInfo
    {
        String fontName;
        String fontFamily;
        int textStyleInt;
        int minApiVersion;
    }
}
