package com.sydarex.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.util.Locale;

/**
 * Sort keys for group and camera names, built with pinyin4j. Hanzi become upper-case pinyin
 * without tones (u-umlaut as V); other characters are kept, upper-cased. The result is never
 * empty: an empty name gives "#". The format is never changed after construction, so one instance
 * serves all threads.
 */
public class HanziToPinyin {
	private static final HanziToPinyin instance = new HanziToPinyin();
	/**
	 * Configured only in the constructor and only read afterwards.
	 */
	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	public static HanziToPinyin getInstance() {
		return instance;
	}

	private HanziToPinyin() {
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Initial of every character, for example "北京" gives "BJ".
	 */
	public String getFirstPinYin(String groupName) {
		return toPinyin(groupName, true);
	}

	/**
	 * Full pinyin of every character, for example "北京1" gives "BEIJING1".
	 */
	public String getFullPinYin(String cameraName) {
		return toPinyin(cameraName, false);
	}

	private String toPinyin(String text, boolean firstLetterOnly) {
		StringBuilder sb = new StringBuilder();
		// Each UTF-16 unit is looked up on its own.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String pinyin = getPinyin(c);
			if (pinyin == null) {
				sb.append(c);
			} else if (firstLetterOnly) {
				// This takes the first letter of the first reading; for a character with several
				// readings that may not be the one meant.
				sb.append(pinyin.charAt(0));
			} else {
				sb.append(pinyin);
			}
		}
		// Every character appends at least one letter, so only an empty name reaches "#".
		if (sb.length() == 0) {
			return "#";
		}
		// Locale.ENGLISH keeps "i" becoming "I" whatever the device locale is.
		return sb.toString().toUpperCase(Locale.ENGLISH);
	}

	/**
	 * First reading of a Hanzi, or null for any other character.
	 */
	private String getPinyin(char c) {
		try {
			// Returns null for characters that are not Hanzi. A bad format combination throws,
			// which also gives null here.
			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			// An empty reading counts as none, so the charAt(0) in toPinyin always has a letter.
			if (pinyins != null && pinyins.length > 0 && !pinyins[0].isEmpty()) {
				return pinyins[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
