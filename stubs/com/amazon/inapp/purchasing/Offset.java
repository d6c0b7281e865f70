/* Part of the stand-in for Amazon's first in-app purchasing API: see PurchasingManager. */
package com.amazon.inapp.purchasing;

/** Where a purchase-updates request starts */
public final class Offset
{
	public static final Offset BEGINNING = new Offset();
}
