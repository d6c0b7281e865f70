/* Part of the stand-in for Amazon's first in-app purchasing API: see PurchasingManager. */
package com.amazon.inapp.purchasing;

import java.util.Set;

/** All of the user's receipts at once: there is never more to ask for */
public final class PurchaseUpdatesResponse
{
	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	private final PurchaseUpdatesRequestStatus status;
	private final Set<Receipt> receipts;

	public PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status, Set<Receipt> receipts)
	{
		this.status = status;
		this.receipts = receipts;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus()
	{
		return status;
	}

	public Set<Receipt> getReceipts()
	{
		return receipts;
	}

	public boolean isMore()
	{
		return false;
	}

	public Offset getOffset()
	{
		return Offset.BEGINNING;
	}
}
