package com.lanveria.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanveria.EmoViewCreator;
import com.lanveria.models.EmoKeyboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Counts how often each emoji is committed and keeps the counts in their own preferences file.
 * The frequently used strip holds as many emojis as its group in the emoji file: the most used
 * first, filled up with the group's own entries.
 */
public class FrequentlyUsedEmojis {

	private static final String PREFS_NAME = "FrequentlyUsedEmojis";
	private static FrequentlyUsedEmojis instance;

	public EmoKeyboard.EmoGroup frequentlyUsedGroup;
	private final HashMap<String, Integer> usageCounts = new HashMap<>();
	private SharedPreferences prefs;

	private FrequentlyUsedEmojis() {
	}

	/**
	 * Created on first use and shared.
	 */
	public static FrequentlyUsedEmojis getInstance() {
		if (instance == null) {
			instance = new FrequentlyUsedEmojis();
		}
		return instance;
	}

	/**
	 * Must run before the other methods, since prefs stays null until here. Group 0 is taken as
	 * the frequently used group.
	 */
	public void load(Context ctx, EmoKeyboard emoKeyboard) {
		frequentlyUsedGroup = emoKeyboard.emoGroups[0];
		prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		usageCounts.clear();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			// This file holds only the ints saveEmoUsageToPrefs writes, so the cast holds.
			usageCounts.put(entry.getKey(), (Integer) entry.getValue());
		}
	}

	public void submitUsedEmoji(String emoji) {
		// A tap beside the emojis gives an empty string, which is no emoji to count.
		if (emoji.length() > 0) {
			// Kept in memory until saveEmoUsageToPrefs.
			usageCounts.merge(emoji, 1, Integer::sum);
		}
	}

	public void saveEmoUsageToPrefs() {
		// Cleared and rewritten in full, so the file holds exactly the counts in memory.
		SharedPreferences.Editor editor = prefs.edit().clear();
		for (Map.Entry<String, Integer> entry : usageCounts.entrySet()) {
			editor.putInt(entry.getKey(), entry.getValue());
		}
		editor.apply();
	}

	/** The most used first, ties in string order. */
	public String[] getTopEmos() {
		ArrayList<String> top = new ArrayList<>(usageCounts.keySet());
		top.sort((a, b) -> usageCounts.get(a).equals(usageCounts.get(b))
				? a.compareTo(b) : usageCounts.get(b) - usageCounts.get(a));

		// Group entries that are already counted are skipped, so no emoji appears twice.
		for (EmoKeyboard.Emo emo : frequentlyUsedGroup.emos) {
			String emoji = EmoViewCreator.getEmojiString(frequentlyUsedGroup.name, emo);
			// An emoji this device cannot draw is "" and still takes its place, so the strip
			// keeps the group's size.
			if (emoji.isEmpty() || !top.contains(emoji)) top.add(emoji);
		}
		// Counted emojis beyond the group's size are cut off.
		return top.subList(0, frequentlyUsedGroup.emos.length).toArray(new String[0]);
	}
}
