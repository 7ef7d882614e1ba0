/*
 * Bridges the Amazon in-app purchasing service to the SkuInfo table and the native purchase
 * callbacks kept by TelltaleActivity. setupIAPOnCreate registers an observer whose callbacks land
 * in the listener methods below, and those methods flip SkuInfo enabled/purchased flags and report
 * purchase results through nativeOnPurchaseComplete. updatePurchasesInternal starts two
 * independent requests (item data and purchase history), and isDataAvailableInternal turns true
 * only after both have finished. onResume asks for the user id every time, and a changed user
 * triggers a replay of stored purchase requests so earlier purchases are fulfilled. onCreate must
 * run before any purchase, because the purchase storage is created there.
 */
package com.alradex.telltale;

import android.os.Bundle;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.alradex.amazonutils.AppPurchasingObserver;
import com.alradex.amazonutils.AppPurchasingObserverListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Activity that handles in-app purchases through the Amazon purchasing service.
 */
public class AmazonActivity extends TelltaleActivity implements AppPurchasingObserverListener
{
	/**
	 * Both flags are cleared by updatePurchasesInternal and set by the matching response
	 * callbacks; neither is ever reset elsewhere.
	 */
	private boolean mbItemDataRequestFinished = false;
	private boolean mbPurchaseUpdateRequestFinished = false;
	/**
	 * Static, yet replaced with a new instance each time onCreate runs; onPurchaseInternal and the
	 * user-change replay both need it to be non-null.
	 */
	private static AppPurchasingObserver.PurchaseDataStorage purchaseDataStorage; 
		
	/**
	 * Reports data as available only when the item data request and every page of purchase updates
	 * have finished, so a caller polling this sees false until both responses arrive.
	 */
	protected boolean isDataAvailableInternal()
	{
		return mbItemDataRequestFinished && mbPurchaseUpdateRequestFinished;
	}
	
	protected String getPurchaseProviderInternal()
	{
		return "Amazon";
	}
	
	/**
	 * Clearing each flag before starting its request makes isDataAvailableInternal false until the
	 * new responses come in, rather than true from an earlier round.
	 */
	public void updatePurchasesInternal(String[] skus)
	{
		// Fetch item data
		Log.i("SDL", "updatePurchases: call initiateItemDataRequest" );
		mbItemDataRequestFinished = false;
		// With an empty sku array no item request is sent, so the flag is set at once and
		// availability then waits only on purchase updates.
		if( skus.length > 0 )
			PurchasingManager.initiateItemDataRequest(new HashSet<String>(Arrays.asList(skus)));
		else
			mbItemDataRequestFinished = true;
		
		// Fetch purchase data
		Log.i("SDL", "updatePurchases: call initiatePurchaseUpdatesRequest" );
		mbPurchaseUpdateRequestFinished = false;
		// Offset.BEGINNING asks for the whole purchase history, not just changes since the last
		// request.
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	}

	public void onPurchaseInternal( final String sku )
	{
		final String requestId = PurchasingManager.initiatePurchaseRequest(sku);
				
		// Stores a record under the returned request id so the response callbacks and the
		// user-change replay can find this purchase later.
		final AppPurchasingObserver.PurchaseData purchaseData = purchaseDataStorage.newPurchaseData(requestId);		
		Log.i("SDL", "onPurchase: requestId (" + requestId + ") requestState (" + purchaseData.getRequestState() + ")" ); 
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupIAPOnCreate();
    }




	@Override
	protected void onResume() {
		// Start IAP Service
		
		Log.i("SDL", "onResume: call initiateGetUserIdRequest" );
		// The response arrives later in onGetUserIdResponseSuccessful or
		// onGetUserIdResponseFailed.
		PurchasingManager.initiateGetUserIdRequest();
		
		super.onResume();
	}
	
	private void setupIAPOnCreate()
	{
	    purchaseDataStorage = new AppPurchasingObserver.PurchaseDataStorage(this);

	    // Subclasses the observer only to mark purchase updates finished; super runs first so the
	    // listener callbacks for this page are applied before the flag is set.
	    AppPurchasingObserver purchasingObserver = new AppPurchasingObserver(this, purchaseDataStorage)
	    {
	    	@Override
	    	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	    	{
	    		super.onPurchaseUpdatesResponse(response);
				// Three cases end the request: the response belongs to a user other than the
				// stored one, the request failed, or this is the last page; while isMore is true
				// the flag stays false.
				if( !purchaseDataStorage.isSameAsCurrentUser( response.getUserId() ) )
				{
					mbPurchaseUpdateRequestFinished = true;
				}
				else if( response.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED )
				{
					mbPurchaseUpdateRequestFinished = true;
				}
				else if( !response.isMore() )
				{
					mbPurchaseUpdateRequestFinished = true;
				}
	    	}
	    };
	    
	    // The listener is attached before registering, so no callback can arrive without a target.
	    purchasingObserver.setListener(this);
	     
	    Log.i("SDL", "onCreate: registering AppPurchasingObserver" );
	    PurchasingManager.registerObserver(purchasingObserver);
	}
		

	/**
	 * Runs the replay only when the user changed. Each stored request is skipped if it has no data
	 * or is still in SENT state. An unfulfilled token is fulfilled through
	 * onPurchaseResponseSuccess, which also notifies native code. An already fulfilled token is
	 * re-marked purchased through onPurchaseUpdatesResponseSuccess when shouldFulfillSKU says so,
	 * without any native callback.
	 */
	@Override
	public void onGetUserIdResponseSuccessful(String userId, boolean userChanged) {
		Log.i("SDL", "onGetUserIdResponseSuccessful: update display if userId (" + userId + ") user changed from previous stored user (" + userChanged + ")");
		if (userChanged)
		{
			Set<String> requestIds = purchaseDataStorage.getAllRequestIds();
			Log.i("SDL", "onGetUserIdResponseSuccessful: (" + requestIds.size() + ") saved requestIds");
			for (String requestId : requestIds)
			{
				AppPurchasingObserver.PurchaseData purchaseData = purchaseDataStorage.getPurchaseData(requestId);
				if (purchaseData == null)
				{
					Log.i("SDL", "onGetUserIdResponseSuccessful: could NOT find purchaseData for requestId (" + requestId + "), skipping" );
					continue; // if no saved purchaseData, then can't fulfill purchase, so skip
				}
					
				if( purchaseDataStorage.isRequestStateSent( requestId ) )
				{
					Log.i("SDL", "onGetUserIdResponseSuccessful: have not received purchase response for requestId still in SENT status: requestId (" + requestId + "), skipping" );
					continue;
				}
				
				Log.d("SDL", "onGetUserIdResponseSuccessful: requestId (" + requestId + ") " + purchaseData );
					
				String purchaseToken = purchaseData.getPurchaseToken();
				String sku = purchaseData.getSKU();	
				if (!purchaseData.isPurchaseTokenFulfilled())
				{
					Log.i("SDL", "onGetUserIdResponseSuccess: requestId (" + requestId + ") userId (" + userId + ") sku (" + sku + ") purchaseToken (" + purchaseToken + ") was NOT fulfilled, fulfilling purchase now" );
					onPurchaseResponseSuccess(userId, sku, purchaseToken);
					// Marked only after the native callback, so the next replay does not deliver
					// the same token twice.
					purchaseDataStorage.setPurchaseTokenFulfilled(purchaseToken);
					purchaseDataStorage.setRequestStateFulfilled(requestId);
				}
				else
				{
					boolean shouldFulfillSKU = purchaseDataStorage.shouldFulfillSKU(sku);
					if (shouldFulfillSKU)
					{
						// did not receive response for purchase SKU, so fulfill now
						Log.i("SDL", "onGetUserIdResponseSuccess: should fulfill sku (" + sku + ") is true, so fulfilling purchasing now" );
						onPurchaseUpdatesResponseSuccess( userId, sku, purchaseToken );
					}
				} 
			}
		}
	}

	@Override
	public void onGetUserIdResponseFailed(String requestId) 
	{
		Log.i("SDL", "onGetUserIdResponseFailed for requestId (" + requestId + ")");
	}

	/**
	 * Disables each listed sku; this path leaves mbItemDataRequestFinished unchanged.
	 */
	@Override
	public void onItemDataResponseSuccessfulWithUnavailableSkus( Set<String> unavailableSkus )
	{
		Log.i("SDL", "onItemDataResponseSuccessfulWithUnavailableSkus: for (" + unavailableSkus.size() + ") unavailableSkus");
		for( String unavailableSku : unavailableSkus )
		{
			Log.i("SDL", "onItemDataResponseSuccessfulWithUnavailableSkus: sku (" + unavailableSku + ")");
			SkuInfo si = SkuInfo.GetSkuInfo(unavailableSku);
			si.enabled = false;
			SkuInfo.AddSkuInfo(si);
		}
	}
	
	/**
	 * Enables every sku the service returned, then marks the item request finished so availability
	 * can turn true.
	 */
	@Override
	public void onItemDataResponseSuccessful(Map<String, Item> itemData) 
	{
		for( Map.Entry<String,Item> entry : itemData.entrySet() )
		{
			String sku = entry.getKey();
			Item item = entry.getValue();
			
			Log.i("SDL", "onItemDataResponseSuccessful: sku (" + sku + ") item (" + item + ")");
			
			SkuInfo si = SkuInfo.GetSkuInfo(sku);
			si.enabled = true;			
			SkuInfo.AddSkuInfo(si);
		}
		
		mbItemDataRequestFinished = true;
	}
	
	@Override
	public void onItemDataResponseFailed(String requestId) 
	{
		Log.i("SDL", "onItemDataResponseFailed: for requestId (" + requestId + ")");
		
		mbItemDataRequestFinished = true;
	}
	
	/**
	 * Like onPurchaseResponseAlreadyEntitled, marks the sku purchased and reports success to
	 * native code; only the message differs.
	 */
	@Override
	public void onPurchaseResponseSuccess(String userId, String sku, String purchaseToken) 
	{
		Log.i("SDL", "onPurchaseResponseSuccess: for userId (" + userId + ") sku (" + sku + ") purchaseToken (" + purchaseToken + ")" );
		
		SkuInfo si = SkuInfo.GetSkuInfo(sku);
		si.purchased = true;
		SkuInfo.AddSkuInfo(si);
		
		nativeOnPurchaseComplete(sku, true, "Purchased");
	}
	
	@Override
	public void onPurchaseResponseAlreadyEntitled(String userId, String sku) 
	{
		Log.i("SDL", "onPurchaseResponseAlreadyEntitled: for userId (" + userId + ") sku (" + sku + ")" );
		
		SkuInfo si = SkuInfo.GetSkuInfo(sku);
		si.purchased = true;
		SkuInfo.AddSkuInfo(si);
		
		nativeOnPurchaseComplete(sku, true, "Already Purchased");
	}
	
	/**
	 * Invalid and failed purchases report failure to native code and leave SkuInfo unchanged.
	 */
	@Override
	public void onPurchaseResponseInvalidSKU(String userId, String sku)
	{
		Log.i("SDL", "onPurchaseResponseInvalidSKU: for userId (" + userId + ") sku (" + sku + ")" );
		
		nativeOnPurchaseComplete(sku, false, "Invalid SKU");
	}
	
	@Override
	public void onPurchaseResponseFailed(String requestId, String sku)
	{
		Log.i("SDL", "onPurchaseResponseFailed: for requestId (" + requestId + ") sku (" + sku + ")" );
		
		nativeOnPurchaseComplete(sku, false, "Failed");
	}
	
	/**
	 * Marks the sku enabled and purchased from purchase history without calling native code, so
	 * history updates change state silently.
	 */
	@Override
	public void onPurchaseUpdatesResponseSuccess(String userId, String sku, String purchaseToken) 
	{
		Log.i("SDL", "onPurchaseUpdatesResponseSuccess: for userId (" + userId + ") sku (" + sku + ") purchaseToken (" + purchaseToken + ")" );
									
		SkuInfo si = SkuInfo.GetSkuInfo(sku);
		si.enabled = true;
		si.purchased = true;
		SkuInfo.AddSkuInfo(si);
	}
	
	/**
	 * Only purchased is cleared; enabled keeps its previous value.
	 */
	@Override
	public void onPurchaseUpdatesResponseSuccessRevokedSku(String userId, String revokedSku) 
	{
		Log.i("SDL", "onPurchaseUpdatesResponseSuccessRevokedSku: for userId (" + userId + ") revokedSku (" + revokedSku + ")" );
									
		Log.i("SDL", "onPurchaseUpdatesResponseSuccessRevokedSku: fulfilledCountDown for revokedSKU (" + revokedSku + ")");
		
		SkuInfo si = SkuInfo.GetSkuInfo( revokedSku );				
		si.purchased = false;
		SkuInfo.AddSkuInfo(si);		
	}
	
	@Override
	public void onPurchaseUpdatesResponseFailed(String requestId) 
	{
		Log.i("SDL", "onPurchaseUpdatesResponseFailed: for requestId (" + requestId + ")");
	}	
}
