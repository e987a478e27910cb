/*
 * Pull-parses a keyboard asset into rows of keys, in file order. The first key opened outside a
 * key becomes the main key and joins the current row's list. Keys opened while it is open become
 * its alternatives, attached when the main key closes. Each row end turns the gathered keys into a
 * Row. Parse errors, a bad size number or a missing file all come back as an IllegalStateException
 * naming the file.
 */
package com.lanveria.parsers;

import android.content.Context;
import android.util.Xml;

import com.lanveria.Keyboard;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads a keyboard from an asset file: {@code <keyboard><row><key lower="e" upper="E" type=""
 * size="1"><key lower="é"/></key></row></keyboard>}, where keys inside a key are its
 * alternatives. upper defaults to lower, type to "", size to 1.
 */
public class KeyboardXmlParser {

	public static Keyboard getKeyboardFromFile(Context ctx, String fileName) {
		try (InputStream in = ctx.getAssets().open(fileName)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");

			ArrayList<Keyboard.Row> rows = new ArrayList<>();
			ArrayList<Keyboard.Key> keys = new ArrayList<>();
			ArrayList<Keyboard.Key> alternatives = new ArrayList<>();
			// Null while no main key is open; this is what tells a main key from an alternative at
			// each key start.
			Keyboard.Key mainKey = null;

			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("key")) {
					Keyboard.Key key = new Keyboard.Key();
					key.lowerCase = parser.getAttributeValue(null, "lower");
					if (key.lowerCase == null) key.lowerCase = "";
					key.upperCase = parser.getAttributeValue(null, "upper");
					if (key.upperCase == null) key.upperCase = key.lowerCase;
					String type = parser.getAttributeValue(null, "type");
					if (type != null) key.type = type;
					String size = parser.getAttributeValue(null, "size");
					// A size that is not a number throws here and ends up in the catch below.
					if (size != null) key.size = Float.parseFloat(size);

					if (mainKey == null) {
						mainKey = key;
						keys.add(key);
					}
					else {
						alternatives.add(key);
					}
				}
				else if (event == XmlPullParser.END_TAG && parser.getName().equals("key")) {
					// Only the end of a main key closes it; an alternative's end leaves it open.
					if (parser.getDepth() == 3) {
						// At an end tag, getDepth is the depth of the closing element: keyboard is
						// 1, row 2, main key 3 and alternative 4.
						mainKey.keys = alternatives.toArray(new Keyboard.Key[0]);
						alternatives.clear();
						mainKey = null;
					}
				}
				else if (event == XmlPullParser.END_TAG && parser.getName().equals("row")) {
					Keyboard.Row row = new Keyboard.Row();
					row.keys = keys.toArray(new Keyboard.Key[0]);
					rows.add(row);
					// The key list is cleared for the next row, so keys never carry over from one
					// row to the next.
					keys.clear();
				}
			}

			Keyboard keyboard = new Keyboard();
			// Only rows are set; rowEndY stays null and no last-row variants are known until
			// addKeyboard and initKeyPositions are called on the result.
			keyboard.rows = rows.toArray(new Keyboard.Row[0]);
			return keyboard;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read keyboard " + fileName, e);
		}
	}
}
