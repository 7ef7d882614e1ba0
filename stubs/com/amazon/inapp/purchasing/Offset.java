/* Stand-in for the Amazon in-app purchasing SDK (see PurchasingManager): where a page of purchase updates starts. */
package com.amazon.inapp.purchasing;

public final class Offset
{
	public static final Offset BEGINNING = new Offset(0);

	final int index;

	Offset(int index)
	{
		this.index = index;
	}
}
