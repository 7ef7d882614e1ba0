/*
 * Turns the Amazon purchasing service's asynchronous answers into listener calls and keeps their
 * effects in SharedPreferences through PurchaseDataStorage, which the app shares. The user-id
 * answer stores the current user. Purchase-updates pages for any other user are dropped, so that
 * answer has to come first. A purchase request registered with newPurchaseData moves from SENT to
 * RECEIVED to FULFILLED as its answer arrives, with its SKU and token recorded. Per-SKU
 * entitlement flags follow purchases, receipts and revocations.
 */
package com.alradex.amazonutils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Observer of the Amazon purchasing service: hands each answer to the listener and keeps the purchases in storage.
 */
public class AppPurchasingObserver implements PurchasingObserver
{
	private final PurchaseDataStorage dataStorage;
	/**
	 * Every callback calls the listener without a null check, so setListener must run before the
	 * first answer arrives.
	 */
	private AppPurchasingObserverListener listener;

	public AppPurchasingObserver(Activity activity, PurchaseDataStorage dataStorage)
	{
		this.dataStorage = dataStorage;
	}

	public void setListener(AppPurchasingObserverListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onGetUserIdResponse(String requestId, String userId)
	{
		if( userId == null )
		{
			listener.onGetUserIdResponseFailed(requestId);
			return;
		}
		// Compared before the new id is written, or the check would always see the same user; a
		// first-ever user, with nothing stored yet, counts as changed.
		boolean userChanged = !dataStorage.isSameAsCurrentUser(userId);
		dataStorage.prefs.edit().putString("userId", userId).apply();
		listener.onGetUserIdResponseSuccessful(userId, userChanged);
	}

	@Override
	public void onItemDataResponse(String requestId, Map<String, Item> itemData, Set<String> unavailableSkus)
	{
		if( itemData == null )
		{
			listener.onItemDataResponseFailed(requestId);
			return;
		}
		// unavailableSkus must be non-null whenever itemData is; SKUs the store lacks are reported
		// first, then the found items of the same answer.
		if( !unavailableSkus.isEmpty() )
			listener.onItemDataResponseSuccessfulWithUnavailableSkus(unavailableSkus);
		listener.onItemDataResponseSuccessful(itemData);
	}

	@Override
	public void onPurchaseResponse(String requestId, String userId, PurchaseRequestStatus status, String sku, String purchaseToken)
	{
		// Only requests registered by newPurchaseData are recorded; an answer to any other request
		// id still reaches the listener but leaves no stored trace, and setRequestStateFulfilled
		// below skips it too.
		if( dataStorage.prefs.contains("request." + requestId) )
			dataStorage.prefs.edit().putString("request." + requestId, RequestState.RECEIVED.name())
					.putString("sku." + requestId, sku).putString("token." + requestId, purchaseToken).apply();

		switch( status )
		{
		// Entitlement is set before the listener runs, so it already sees shouldFulfillSKU true;
		// token and request are marked fulfilled only after it returns, so if it throws the
		// request stays RECEIVED with an unfulfilled token.
		case SUCCESSFUL:
			dataStorage.setSKUEntitled(sku, true);
			listener.onPurchaseResponseSuccess(userId, sku, purchaseToken);
			dataStorage.setPurchaseTokenFulfilled(purchaseToken);
			dataStorage.setRequestStateFulfilled(requestId);
			break;
		case ALREADY_ENTITLED:
			listener.onPurchaseResponseAlreadyEntitled(userId, sku);
			break;
		case INVALID_SKU:
			listener.onPurchaseResponseInvalidSKU(userId, sku);
			break;
		default:
			listener.onPurchaseResponseFailed(requestId, sku);
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
		String userId = response.getUserId();
		// A null id, no stored user or a different user all drop the page without any listener
		// call.
		if( !dataStorage.isSameAsCurrentUser(userId) )
			return;
		if( response.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED )
		{
			listener.onPurchaseUpdatesResponseFailed(response.requestId);
			return;
		}
		// Receipts map SKU to purchase token; within one page they are applied before revocations,
		// so a SKU listed in both ends unentitled.
		for( Map.Entry<String, String> receipt : response.receipts.entrySet() )
		{
			dataStorage.setSKUEntitled(receipt.getKey(), true);
			listener.onPurchaseUpdatesResponseSuccess(userId, receipt.getKey(), receipt.getValue());
		}
		for( String revokedSku : response.revokedSkus )
		{
			dataStorage.setSKUEntitled(revokedSku, false);
			listener.onPurchaseUpdatesResponseSuccessRevokedSku(userId, revokedSku);
		}
		// The next page comes back through this same method from the returned offset; no call
		// tells the listener that paging has ended.
		if( response.isMore() )
			PurchasingManager.initiatePurchaseUpdatesRequest(response.offset);
	}

	public enum RequestState
	{
		SENT, RECEIVED, FULFILLED
	}

	/** A purchase request and what its answer said. */
	public static class PurchaseData
	{
		String requestId;
		RequestState requestState;
		String sku;
		String purchaseToken;
		boolean purchaseTokenFulfilled;

		public RequestState getRequestState()
		{
			return requestState;
		}

		public String getSKU()
		{
			return sku;
		}

		public String getPurchaseToken()
		{
			return purchaseToken;
		}

		public boolean isPurchaseTokenFulfilled()
		{
			return purchaseTokenFulfilled;
		}

		public String toString()
		{
			return "PurchaseData(requestId " + requestId + ", requestState " + requestState + ", sku " + sku
					+ ", purchaseToken " + purchaseToken + ", fulfilled " + purchaseTokenFulfilled + ")";
		}
	}

	/** Purchase requests, the current user and what is fulfilled, kept in SharedPreferences. */
	public static class PurchaseDataStorage
	{
		/**
		 * Keys: userId, request.<id> holding a RequestState name, sku.<id>, token.<id>,
		 * tokenFulfilled.<token> and skuEntitled.<sku>; e.g. a fulfilled request r1 for a_map with
		 * token t1 leaves request.r1=FULFILLED, sku.r1=a_map, token.r1=t1, tokenFulfilled.t1=true.
		 */
		final SharedPreferences prefs;

		public PurchaseDataStorage(Activity activity)
		{
			prefs = activity.getSharedPreferences("AppPurchasingObserver", Context.MODE_PRIVATE);
		}

		public PurchaseData newPurchaseData(String requestId)
		{
			// apply() updates the in-memory map at once, so the read below already sees SENT.
			prefs.edit().putString("request." + requestId, RequestState.SENT.name()).apply();
			return getPurchaseData(requestId);
		}

		public PurchaseData getPurchaseData(String requestId)
		{
			String state = prefs.getString("request." + requestId, null);
			if( state == null )
				return null;
			PurchaseData purchaseData = new PurchaseData();
			purchaseData.requestId = requestId;
			purchaseData.requestState = RequestState.valueOf(state);
			purchaseData.sku = prefs.getString("sku." + requestId, null);
			purchaseData.purchaseToken = prefs.getString("token." + requestId, null);
			// Fulfilment is kept per token, so requests that got the same token share the flag.
			purchaseData.purchaseTokenFulfilled = prefs.getBoolean("tokenFulfilled." + purchaseData.purchaseToken, false);
			return purchaseData;
		}

		public Set<String> getAllRequestIds()
		{
			Set<String> requestIds = new HashSet<String>();
			// Scans every key, e.g. request.r1 gives r1; a new set is built on each call.
			for( String key : prefs.getAll().keySet() )
				if( key.startsWith("request.") )
					requestIds.add(key.substring("request.".length()));
			return requestIds;
		}

		public boolean isRequestStateSent(String requestId)
		{
			return RequestState.SENT.name().equals(prefs.getString("request." + requestId, null));
		}

		public void setRequestStateFulfilled(String requestId)
		{
			if( prefs.contains("request." + requestId) )
				prefs.edit().putString("request." + requestId, RequestState.FULFILLED.name()).apply();
		}

		public void setPurchaseTokenFulfilled(String purchaseToken)
		{
			prefs.edit().putBoolean("tokenFulfilled." + purchaseToken, true).apply();
		}

		public boolean isSameAsCurrentUser(String userId)
		{
			return userId != null && userId.equals(prefs.getString("userId", null));
		}

		/** Set by a purchase or receipt of sku, taken back by its revocation. */
		public boolean shouldFulfillSKU(String sku)
		{
			return prefs.getBoolean("skuEntitled." + sku, false);
		}

		void setSKUEntitled(String sku, boolean entitled)
		{
			prefs.edit().putBoolean("skuEntitled." + sku, entitled).apply();
		}
	}
}
