/* Stand-in for the Amazon in-app purchasing SDK (see PurchasingManager): what the SDK tells the app's observer. */
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public interface PurchasingObserver
{
	enum PurchaseRequestStatus
	{
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	/** userId, or itemData, is null when the request failed; purchaseToken comes with a success only. */
	void onGetUserIdResponse(String requestId, String userId);

	void onItemDataResponse(String requestId, Map<String, Item> itemData, Set<String> unavailableSkus);

	/**
	 * The Amazon SDK hands this callback one PurchaseResponse object, not separate arguments.
	 */
	void onPurchaseResponse(String requestId, String userId, PurchaseRequestStatus status, String sku, String purchaseToken);

	void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
}
