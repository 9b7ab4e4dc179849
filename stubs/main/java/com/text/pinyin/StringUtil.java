// Stand-in for the pinyin library's StringUtil: hands on to pinyin4j.
package com.text.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class StringUtil {

	/**
	 * The toneless pinyin of each Han character, one syllable per token; runs of other characters
	 * stay as they are, one token each. Tokens are joined by the separator.
	 */
	public static String toPinyin(String text, String separator) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder out = new StringBuilder();
		boolean inRun = false;
		for (char c : text.toCharArray()) {
			String[] readings = null;
			try {
				readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
				// not convertible: kept as it is
			}
			boolean han = readings != null && readings.length > 0;
			if (out.length() > 0 && (han || !inRun)) {
				out.append(separator);
			}
			out.append(han ? readings[0] : String.valueOf(c));
			inRun = !han;
		}
		return out.toString();
	}
}
