/* Part of the stand-in for Amazon's first in-app purchasing API: see PurchasingManager. */
package com.amazon.inapp.purchasing;

public final class GetUserIdResponse
{
	private final String userId;

	public GetUserIdResponse(String userId)
	{
		this.userId = userId;
	}

	public String getUserId()
	{
		return userId;
	}
}
