/*
 * Holds shared string, time and range constants used across the library. The class cannot be
 * instantiated and only exposes static final fields, several built from earlier ones so that
 * derived values stay consistent.
 */
package com.galmebex.lib.hybridad.ericlib;

public final class Constant
{
	/**
	 * The private constructor keeps the class a pure holder of constants.
	 */
	private Constant(){}

	public static final String MIME_TYPE = "text/html";
	public static final String ENCODING = "UTF-8";

	public static final String NULL_STRING = "";

	public static final long MILLIS_1_SECOND = 1000;
	/**
	 * Derived from the second: 60 * 1000 = 60,000 milliseconds.
	 */
	public static final long MILLIS_1_MINUTE = 60 * MILLIS_1_SECOND;
	/**
	 * 60 * 60,000 = 3,600,000 milliseconds.
	 */
	public static final long MILLIS_1_HOUR = 60 * MILLIS_1_MINUTE;

	public static final String ZH_TW = "zh-tw";

	//Symbols
	public static final String SINGLE_QUOTES = "'";
	public static final String ASTERISK = "*"; //Asterisk (*) is one character.
	public static final String UNDER_LINE = "_";
	public static final String DASH = "-";
	public static final String SLASH = "/";
	public static final String BACK_SLASH = "\\";
	public static final String QUESTION_MARK = "?";

	public static final String YES = "Y";
	public static final String NO = "N";

	public static final String SPACE1 = " ";
	public static final String SPACE4 = "    ";
	public static final String BRACKET1 = "[";
	public static final String BRACKET2 = "]";
	public static final String COMMA = ",";
	/**
	 * Concatenated at class load to ", ", a comma followed by one space.
	 */
	public static final String COMMA_SPACE1 = COMMA + SPACE1;
	public static final String PARENTHESIS1 = "(";
	public static final String PARENTHESIS2 = ")";
	public static final String EQUAL = "=";
	public static final String DOLLOR_SIGN = "$";
	public static final String SEMI_COLON = ";";

	public static final String CARET = "^";

	public static final String DOT = ".";
	public static final String COLON = ":";
	public static final String TAB = "\t";

	public static final String BRACE1 = "{"; //左括弧
	public static final String BRACE2 = "}"; //右括弧

	public static final String TILDE = "~";

	public static final String LINE_FEED = "\n";
	/**
	 * Two line feeds in a row, "\n\n".
	 */
	public static final String LINE_FEED_2 = LINE_FEED + LINE_FEED;

	public static final String PREF_KEY_FIRST_RUN = "firstRun";

	public static final String EXTRA_IS_PREVIEW = "isPreview";

	//Debug
	public static final int DEBUG_CLICK_7 = 7;

	/**
	 * Package-private, so only classes in this package can read this preference key.
	 */
	static final String PREF_KEY_IS_DEBUG = "isDebug";

	/**
	 * Together with the maximum this gives an inclusive brightness range of 0 to 255.
	 */
	public static final int SCREEN_BRIGHTNESS_MIN = 0;
	public static final int SCREEN_BRIGHTNESS_MAX = 255;
}
