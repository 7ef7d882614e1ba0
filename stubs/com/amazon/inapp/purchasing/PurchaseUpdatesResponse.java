/* Stand-in for the Amazon in-app purchasing SDK (see PurchasingManager): one page of the user's purchase updates. */
package com.amazon.inapp.purchasing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The SDK class gives receipts as Receipt objects through getReceipts(), not as a public map.
 */
public final class PurchaseUpdatesResponse
{
	public enum PurchaseUpdatesRequestStatus
	{
		SUCCESSFUL, FAILED
	}

	public final String requestId = UUID.randomUUID().toString();
	String userId;
	PurchaseUpdatesRequestStatus status = PurchaseUpdatesRequestStatus.SUCCESSFUL;
	/** Each owned SKU's purchase token. */
	public final Map<String, String> receipts = new HashMap<String, String>();
	public final Set<String> revokedSkus = new HashSet<String>();
	public Offset offset;
	boolean more;

	public String getUserId()
	{
		return userId;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus()
	{
		return status;
	}

	public boolean isMore()
	{
		return more;
	}
}
