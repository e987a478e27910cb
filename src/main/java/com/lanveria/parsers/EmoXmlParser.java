/*
 * Pull-parses an emoji asset into groups, in file order. Emo elements collect in one shared list,
 * and each group end hands that list to the group opened last and then clears it. Other elements
 * are skipped. The stream is closed by the try block, and any failure, such as a missing file or
 * bad XML, comes back as an IllegalStateException naming the file.
 */
package com.lanveria.parsers;

import android.content.Context;
import android.util.Xml;

import com.lanveria.models.EmoKeyboard;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads the emoji panel from an asset file:
 * {@code <emoKeyboard><group name="..."><emo hex1="1F600" hex2=""/></group></emoKeyboard>}.
 */
public class EmoXmlParser {

	public static EmoKeyboard getEmoKeyboardFromFile(Context ctx, String fileName) {
		try (InputStream in = ctx.getAssets().open(fileName)) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");

			ArrayList<EmoKeyboard.EmoGroup> groups = new ArrayList<>();
			ArrayList<EmoKeyboard.Emo> emos = new ArrayList<>();

			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("group")) {
					EmoKeyboard.EmoGroup group = new EmoKeyboard.EmoGroup();
					group.name = parser.getAttributeValue(null, "name");
					groups.add(group);
				}
				else if (event == XmlPullParser.START_TAG && parser.getName().equals("emo")) {
					EmoKeyboard.Emo emo = new EmoKeyboard.Emo();
					emo.hex1 = parser.getAttributeValue(null, "hex1");
					String hex2 = parser.getAttributeValue(null, "hex2");
					// A missing hex2 leaves the default "", so a one-code-point emoji needs no
					// hex2 attribute.
					if (hex2 != null) emo.hex2 = hex2;
					emos.add(emo);
				}
				else if (event == XmlPullParser.END_TAG && parser.getName().equals("group")) {
					// The emos gathered since the last group end become this group's, as a fresh
					// array, before the list is reused.
					groups.get(groups.size() - 1).emos = emos.toArray(new EmoKeyboard.Emo[0]);
					emos.clear();
				}
			}

			EmoKeyboard emoKeyboard = new EmoKeyboard();
			emoKeyboard.emoGroups = groups.toArray(new EmoKeyboard.EmoGroup[0]);
			return emoKeyboard;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read emoji keyboard " + fileName, e);
		}
	}
}
