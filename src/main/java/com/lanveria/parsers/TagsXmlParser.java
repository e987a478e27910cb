package com.lanveria.parsers;

import android.content.Context;

import java.util.HashMap;

/** The texts of one language, by key. */
public class TagsXmlParser {

	public static HashMap<String, String> getTagsFromFile(Context ctx, String fileName) {
		// The map also keeps file order. A repeated key keeps its last text.
		return XmlMapParser.getMapFromFile(ctx, fileName);
	}
}
