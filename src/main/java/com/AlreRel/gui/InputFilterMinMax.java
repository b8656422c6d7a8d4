package com.AlreRel.gui;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only if the resulting text is a whole number between iMin and iMax inclusive. An
 * iMaxLength of -1 means there is no length limit.
 */
public class InputFilterMinMax implements InputFilter
{
	private int iMin;
	private int iMax;
	private int iMaxLength;
	
	
	public InputFilterMinMax(int min, int max) {
		this.iMin = min;
		this.iMax = max;
		this.iMaxLength = -1;
	}

	public InputFilterMinMax(String min, String max) {
		this.iMin = Integer.parseInt(min);
		this.iMax = Integer.parseInt(max);
		this.iMaxLength = -1;
	}

	public InputFilterMinMax(String min, String max, String aMaxLen) {
		this.iMin = Integer.parseInt(min);
		this.iMax = Integer.parseInt(max);
		this.iMaxLength = Integer.parseInt(aMaxLen);
	}


	/**
	 * The bounds may come in either order. For example, (10, 1, 5) and (1, 10, 5) are both true.
	 */
	private boolean isInRange(int a, int b, int c) {
		boolean aResult = true;

		if (b > a)
		{
			aResult = (c >= a) && (c <= b); 
		}
		else
		{
			aResult = (c >= b) && (c <= a);
		}
		return aResult;
	}

	
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		String aResult = "";
		int aInput;
		try
		{
			// Parsing source alone first makes any non-numeric insertion fail into the catch,
			// which returns "".
			aInput = Integer.parseInt(source.toString());
			// Length and range are checked on the text the edit gives: dest with dstart..dend
			// replaced by source.
			final String aStrInput = dest.subSequence(0, dstart) + source.toString() + dest.subSequence(dend, dest.length());
			if (iMaxLength != -1)
			{
				if (aStrInput.length() > iMaxLength)
				{
					return "";
				}
			}
			aInput = Integer.parseInt(aStrInput);
			if (isInRange(iMin, iMax, aInput))
			{
				aResult = source.toString();
			}
		}
		catch (NumberFormatException nfe)
		{
			aResult = "";
		}
		return aResult;
	}

}
