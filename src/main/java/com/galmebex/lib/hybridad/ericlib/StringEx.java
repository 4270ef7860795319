/*
 * Mutable string wrapper that treats its content as a list of items joined by a caller-chosen
 * divider. add, remove and repeat change the content in place and return this for chaining, and
 * toString yields the result.
 */
package com.galmebex.lib.hybridad.ericlib;

import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;

public class StringEx
{	
	private String mString;
	
	public StringEx(){ this(""); }
	public StringEx(String s)
	{ 
		if(s == null)
			throw new IllegalArgumentException();
		mString = s; 
	}
	
	public StringEx add(String addedString, String divider)
	{
		// Empty items are skipped, and the first item gets no leading divider.
		if(!addedString.isEmpty())
		{
			if(mString.isEmpty())
				mString = addedString;
			else
				mString += divider + addedString;
		}
		return this;
	}
	
	public boolean hasThisString(String sub, String divider)
	{
		// Padding both sides with the divider matches whole items only: ",a,bc," contains ",bc,"
		// but not ",b,".
		String superStr = divider + mString + divider;
		return superStr.indexOf(divider + sub + divider) >= 0;
	}
	
	public StringEx remove(String removedString, String divider)
	{
		if(!hasThisString(removedString, divider))
			return this;
		
		// Rebuilding through add drops every item equal to removedString, duplicates included.
		StringEx newStrEx = new StringEx();
		String[] s = mString.split(divider);
		for(int i = 0; i < s.length; ++i)
			if(!s[i].equals(removedString))
				newStrEx.add(s[i], divider);
		mString = newStrEx.toString();
		return this;
	}
	
	public StringEx repeat(int count)
	{
		// A string of count null characters has each one replaced by the content, so "ab" with
		// count 3 gives "ababab". A negative count throws NegativeArraySizeException.
		mString = new String(new char[count]).replace("\0", mString);
		return this;
	}
	
	public SpannableString toIndentedText(int indentedWidth1stLine, int indentedWidth)
	{
		SpannableString returnedStr = new SpannableString(mString);
		
		returnedStr.setSpan(new LeadingMarginSpan.Standard(indentedWidth1stLine, indentedWidth), 0, mString.length(), 0);
		return returnedStr;
	}
	
	@Override
	public String toString()
	{
		return mString;
	}
	
	public StringEx trimLineFeed()
	{
		if(!mString.isEmpty())
		{
			// Only trailing "\n" characters are removed; "\r" and spaces stay.
			while(!mString.isEmpty() && mString.substring(mString.length() - 1, mString.length()).equals(Constant.LINE_FEED))
				mString = mString.substring(0, mString.length() - 1);
		}
		return this;
	}
}
