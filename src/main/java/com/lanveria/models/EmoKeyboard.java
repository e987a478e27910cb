package com.lanveria.models;

/** The emoji panel's groups, in the order they are shown. */
public class EmoKeyboard {

	/**
	 * Matched ignoring case.
	 */
	public static final String FREQUENTLY_USED_GROUP_NAME = "Frequently Used";

	public EmoGroup[] emoGroups = new EmoGroup[0];

	public static class EmoGroup {
		public String name = "";
		public Emo[] emos = new Emo[0];

		public boolean isFrequentlyUsedGroup() {
			// Any case of the name matches; a null name does not.
			return FREQUENTLY_USED_GROUP_NAME.equalsIgnoreCase(name);
		}
	}

	/** One emoji as hex code points; hex2 is "" when it has one code point. */
	public static class Emo {
		public String hex1 = "";
		public String hex2 = "";
	}
}
