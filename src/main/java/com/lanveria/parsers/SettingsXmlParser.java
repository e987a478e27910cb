package com.lanveria.parsers;

import android.content.Context;

import java.util.HashMap;

/** The theme's settings: colours as hex with no '#', and YES/NO flags. */
public class SettingsXmlParser {

	public static HashMap<String, String> getSettingsFromFile(Context ctx, String fileName) {
		// The map also keeps file order.
		return XmlMapParser.getMapFromFile(ctx, fileName);
	}
}
