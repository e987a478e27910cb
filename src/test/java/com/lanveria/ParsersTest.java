/*
 * Parses the app's XML assets and checks their shape: the English keyboard's rows and keys with
 * their alternatives, and that the emoji, tags, languages and settings files agree with one
 * another.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanveria.models.EmoKeyboard;
import com.lanveria.parsers.EmoXmlParser;
import com.lanveria.parsers.KeyboardXmlParser;
import com.lanveria.parsers.LanguagesXmlParser;
import com.lanveria.parsers.SettingsXmlParser;
import com.lanveria.parsers.TagsXmlParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void aKeyboardFileGivesRowsOfKeysWithTheirAlternatives() {
		// The letters file holds four rows, and row 0 opens with keys of type number.
		Keyboard keyboard = KeyboardXmlParser.getKeyboardFromFile(ctx, "keyboard_en.xml");
		assertEquals(4, keyboard.rows.length);
		assertEquals("number", keyboard.rows[0].keys[0].type);
		assertEquals("1", keyboard.rows[0].keys[0].lowerCase);

		// A letter key has an empty type, and its alternatives are Keys with their own upper and
		// lower case; the key before it has none.
		Keyboard.Key e = keyboard.rows[1].keys[2];
		assertEquals("e", e.lowerCase);
		assertEquals("E", e.upperCase);
		assertEquals("", e.type);
		assertEquals(4, e.keys.length);
		assertEquals("\u00c9", e.keys[1].upperCase);
		assertEquals(0, keyboard.rows[1].keys[1].keys.length);
		// Row 2 opens with a half-size entry, the gap that KeyboardTest hits.
		assertEquals(0.5f, keyboard.rows[2].keys[0].size, 0);
		assertEquals("caps", keyboard.rows[3].keys[0].type);
	}

	@Test
	public void theEmojiLanguageSettingsAndTagsFilesFitTogether() {
		EmoKeyboard emoKeyboard = EmoXmlParser.getEmoKeyboardFromFile(ctx, "keyboard_emo.xml");
		// Group 0 is the frequently used group; group 1 has at least ten emojis, and its first has
		// an empty hex2, so it has no second code.
		assertTrue(emoKeyboard.emoGroups[0].isFrequentlyUsedGroup());
		assertTrue(emoKeyboard.emoGroups[1].emos.length >= 10);
		assertEquals("", emoKeyboard.emoGroups[1].emos[0].hex2);
		HashMap<String, String> tags = TagsXmlParser.getTagsFromFile(ctx, "tags_en.xml");
		for (EmoKeyboard.EmoGroup group : emoKeyboard.emoGroups) {
			// Every group name must have a tag; the name is the message if one is missing.
			assertNotNull(group.name, tags.get(group.name));
			// hex2 holds the second code of a two-part emoji as hex text.
			if (group.name.equals("Square Button")) assertEquals("20E3", group.emos[0].hex2);
			if (group.name.equals("Travel and Places")) assertEquals("1F1F8", group.emos[3].hex2);
		}
		// The tags also name the digits 0 to 9.
		for (int i = 0; i < 10; i++) {
			assertNotNull(tags.get(String.valueOf(i)));
		}

		assertEquals("en", LanguagesXmlParser.getLanguagesFromFile(ctx, "languages.xml").keySet().iterator().next());
		HashMap<String, String> settings = SettingsXmlParser.getSettingsFromFile(ctx, "settings.xml");
		// Settings values come back as strings; this colour is hex text with no leading #.
		assertEquals(0xFFFFFF, Integer.parseInt(settings.get("infoTextColor"), 16));
		assertEquals("NO", settings.get("nativeBackgrounds"));
	}
}
