/*
 * Stand-in for the Amazon in-app purchasing SDK: answers each request later on the main looper, as the SDK does. User
 * and catalogue come from its caller; it is unpaid unless a test's own call lets the user pay for a SKU, or revokes one.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager
{
	private static PurchasingObserver sObserver;
	private static String sUserId;
	private static final Map<String, Item> sCatalogue = new HashMap<String, Item>();
	private static final Set<String> sPayable = new HashSet<String>();
	private static final Map<String, String> sOwned = new HashMap<String, String>();
	private static final Set<String> sRevoked = new HashSet<String>();

	/** The caller's user and catalogue; forgets what was payable, owned and revoked. */
	public static void setUp(String userId, Item... catalogue)
	{
		sUserId = userId;
		sCatalogue.clear();
		for( Item item : catalogue )
			sCatalogue.put(item.sku, item);
		sPayable.clear();
		sOwned.clear();
		sRevoked.clear();
	}

	/** A test's own call: the user may pay for sku. */
	public static void letPay(String sku)
	{
		sPayable.add(sku);
	}

	/** A test's own call: the user's sku is taken back. */
	public static void revoke(String sku)
	{
		sOwned.remove(sku);
		sRevoked.add(sku);
	}

	/**
	 * Only stores the observer; the SDK also answers registration by calling onSdkAvailable, which
	 * this stub never does.
	 */
	public static void registerObserver(PurchasingObserver observer)
	{
		sObserver = observer;
	}

	public static String initiateGetUserIdRequest()
	{
		String requestId = UUID.randomUUID().toString(), userId = sUserId;
		answer(() -> sObserver.onGetUserIdResponse(requestId, userId));
		return requestId;
	}

	public static String initiateItemDataRequest(Set<String> skus)
	{
		String requestId = UUID.randomUUID().toString();
		Map<String, Item> items = new HashMap<String, Item>();
		Set<String> unavailable = new HashSet<String>();
		for( String sku : skus )
		{
			if( sCatalogue.containsKey(sku) )
				items.put(sku, sCatalogue.get(sku));
			else
				unavailable.add(sku);
		}
		answer(() -> sObserver.onItemDataResponse(requestId, items, unavailable));
		return requestId;
	}

	/** One receipt or revoked SKU a page, so that the app asks for the next page while isMore(). */
	public static String initiatePurchaseUpdatesRequest(Offset offset)
	{
		List<String> entries = new ArrayList<String>(sOwned.keySet());
		entries.addAll(sRevoked);
		PurchaseUpdatesResponse response = new PurchaseUpdatesResponse();
		int i = offset.index;
		if( i < sOwned.size() )
			response.receipts.put(entries.get(i), sOwned.get(entries.get(i)));
		else if( i < entries.size() )
			response.revokedSkus.add(entries.get(i));
		response.userId = sUserId;
		response.offset = new Offset(i + 1);
		response.more = i + 1 < entries.size();
		answer(() -> sObserver.onPurchaseUpdatesResponse(response));
		return response.requestId;
	}

	public static String initiatePurchaseRequest(String sku)
	{
		String requestId = UUID.randomUUID().toString(), userId = sUserId;
		PurchasingObserver.PurchaseRequestStatus status = PurchasingObserver.PurchaseRequestStatus.FAILED;
		String token = null;
		if( !sCatalogue.containsKey(sku) )
			status = PurchasingObserver.PurchaseRequestStatus.INVALID_SKU;
		else if( sOwned.containsKey(sku) )
			status = PurchasingObserver.PurchaseRequestStatus.ALREADY_ENTITLED;
		else if( sPayable.contains(sku) )
		{
			status = PurchasingObserver.PurchaseRequestStatus.SUCCESSFUL;
			token = "token." + requestId;
			sOwned.put(sku, token);
			sRevoked.remove(sku);
		}
		PurchasingObserver.PurchaseRequestStatus answered = status;
		String purchaseToken = token;
		answer(() -> sObserver.onPurchaseResponse(requestId, userId, answered, sku, purchaseToken));
		return requestId;
	}

	private static void answer(Runnable response)
	{
		new Handler(Looper.getMainLooper()).post(response);
	}
}
