package com.lanveria.parsers;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.LinkedHashMap;

/**
 * Reads the {@code <item key="...">value</item>} elements of an asset file into a map, in file
 * order. Languages, settings and tags files all have this form.
 */
class XmlMapParser {

	static LinkedHashMap<String, String> getMapFromFile(Context ctx, String fileName) {
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		try (InputStream in = ctx.getAssets().open(fileName)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("item")) {
					// null when the attribute is missing; a LinkedHashMap accepts it as a key.
					String key = parser.getAttributeValue(null, "key");
					// nextText reads up to the end tag; an item with child elements fails the
					// read.
					map.put(key, parser.nextText());
				}
			}
		} catch (Exception e) {
			// Any failure becomes one IllegalStateException naming the file.
			throw new IllegalStateException("Cannot read " + fileName, e);
		}
		return map;
	}
}
