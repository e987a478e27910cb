package com.lanveria.parsers;

import android.content.Context;

import java.util.LinkedHashMap;

/** Language codes and names, in file order. */
public class LanguagesXmlParser {

	public static LinkedHashMap<String, String> getLanguagesFromFile(Context ctx, String fileName) {
		// Duplicate codes keep the last name, in the place of the first.
		return XmlMapParser.getMapFromFile(ctx, fileName);
	}
}
