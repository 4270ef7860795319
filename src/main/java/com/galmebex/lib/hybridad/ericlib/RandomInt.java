/*
 * Produces uniformly random ints in the inclusive range [min, max], with the single-argument
 * constructor using 0 as the minimum.
 */
package com.galmebex.lib.hybridad.ericlib;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public class RandomInt
{
	private final int mMinValue;
	private final int mMaxValue;

	private final Random mRandom;

	public RandomInt(int iMaxValue)
	{
		this(0, iMaxValue);
	}

	public RandomInt(int iMinValue, int iMaxValue)
	{
		mMinValue = iMinValue;
		mMaxValue = iMaxValue;
		// mRandom stays null only when Utility.isAboveApiLevel21() returns true, and get() uses
		// that null to pick ThreadLocalRandom.
		if(!Utility.isAboveApiLevel21())
			mRandom = new Random();
		else
			mRandom = null;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public int get()
	{
		if(mRandom == null)//API Level >= 21
		{
			// nextInt excludes its upper bound, hence the + 1: min 2 and max 5 yield 2 through 5.
			return ThreadLocalRandom.current().nextInt(mMinValue, mMaxValue + 1);//API Level >= 21
		}
		else //API Level < 21
		{
			return mRandom.nextInt((mMaxValue - mMinValue) + 1) + mMinValue;//Result lies in [mMinValue, mMaxValue].
		}
	}
}
