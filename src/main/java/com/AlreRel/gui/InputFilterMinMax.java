/*
 * Restricts an Android text field to integer input. Each edit is checked against the text it would
 * produce. The edit is rejected if that text is longer than an optional maximum length, or if its
 * value falls outside an inclusive range whose bounds may be given in either order.
 */
package com.AlreRel.gui;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter
{
	private int iMin;
	private int iMax;
	/**
	 * -1 means no length limit; only the three-argument constructor sets another value.
	 */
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
	 * Inclusive check that accepts bounds in either order: bounds 10 and 1 with value 5 take the
	 * else branch, test 1..10 and give true.
	 */
	private boolean isInRange(int aFirstBound, int aSecondBound, int aValue) {
		boolean result = true;

		if (aSecondBound > aFirstBound)
		{
			result = (aValue >= aFirstBound) && (aValue <= aSecondBound); 
		}
		else
		{
			result = (aValue >= aSecondBound) && (aValue <= aFirstBound);
		}
		return result;
	}

	
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		String result = "";
		int input;
		try
		{
			// When the inserted text alone is not an integer this throws, and the catch returns
			// "".
			input = Integer.parseInt(source.toString());
			// Length and range are checked on the text the edit gives: dest with dstart..dend
			// replaced by source.
			final String strInput = dest.subSequence(0, dstart) + source.toString() + dest.subSequence(dend, dest.length());
			if (iMaxLength != -1)
			{
				if (strInput.length() > iMaxLength)
				{
					return "";
				}
			}
			input = Integer.parseInt(strInput);
			if (isInRange(iMin, iMax, input))
			{
				result = source.toString();
			}
		}
		catch (NumberFormatException nfe)
		{
			result = "";
		}
		return result;
	}

}
