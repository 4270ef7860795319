/*
 * Wraps an int for inclusive range checks, and offers a parse that returns a fallback instead of
 * throwing.
 */
package com.galmebex.lib.hybridad.ericlib;

public class IntegerEx
{
	private int mInteger;

	public IntegerEx(){ this(0); }
	public IntegerEx(int integer){ mInteger = integer; }

	public boolean isBetween(int num1, int num2)
	{
		return mInteger >= num1 && mInteger <= num2;
	}

	public static final int parseInt(String s, int valueOnParseError)
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e)
		{
			// A null or non-numeric string such as "12a" returns the fallback.
			return valueOnParseError;
		}
	}
}
