/*
 * Connects Google Play in-app billing, through IabHelper, to the SkuInfo table and the native
 * purchase callbacks of TelltaleActivity. updatePurchasesInternal creates the helper once, and
 * asynchronous setup then queries inventory for the given skus, filling SkuInfo in
 * mGotInventoryListener. onPurchaseInternal starts a purchase flow whose outcome comes back
 * through onActivityResult into mPurchaseFinishedListener. mHelper is shared state: onDestroy
 * disposes it and sets it to null, and each callback checks for null to stop after disposal.
 */
package com.alradex.telltale;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alradex.googleutils.IabHelper;
import com.alradex.googleutils.IabResult;
import com.alradex.googleutils.Inventory;
import com.alradex.googleutils.Purchase;
import com.alradex.googleutils.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Activity that handles in-app purchases through Google Play billing.
 */
public class GoogleActivity extends TelltaleActivity {
	// The helper object
	IabHelper mHelper;
	
	// Input skus
	String[] mSkus;
	
	// Currently purchased SKU
	String mCurrentPurchaseSku;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// Set once the inventory query has returned
	private boolean isDataReturned = false;

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// isDataReturned is set before the disposal and failure checks, so isDataAvailableInternal
		// turns true even when the query failed or the helper was gone; in those cases SkuInfo is
		// left untouched.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d("SDL", "Query inventory finished.");
			isDataReturned = true;
			

			// Have we been disposed of in the meantime? If so, quit.
			if( mHelper == null )
				return;

			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d("SDL", "Query inventory was successful.");
			
			if( mSkus != null )
			{
				for( String sku : mSkus )
				{					
					/*
					 * Check for purchase of SKU
					 */
					Purchase purchase = inventory.getPurchase(sku);
					
					
					// Each requested sku starts disabled and becomes enabled only when the
					// inventory has details whose description is not "UNAVAILABLE"; for example a
					// sku with details described as "Coins" and no owned purchase ends enabled but
					// not purchased.
					SkuInfo si = SkuInfo.GetSkuInfo(sku);
					
					si.sku = sku;
					
					si.enabled = false;
					if( inventory.hasDetails(sku) )
					{
						SkuDetails skuDetails = inventory.getSkuDetails(sku);
						String desc = skuDetails.getDescription();
						
						si.enabled = !desc.equals("UNAVAILABLE");
					}
					
					// Purchased needs an owned purchase in the inventory that also passes
					// verifyDeveloperPayload.
					si.purchased = purchase != null
							&& verifyDeveloperPayload(purchase);
					
					SkuInfo.AddSkuInfo( si );
				}
			}

			Log.d("SDL", "Initial inventory query finished; enabling main UI.");
		}

	
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d("SDL", "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if( mHelper == null )
				return;

			// Failures are reported against mCurrentPurchaseSku, the sku recorded when the flow
			// started, because the purchase object may not be usable here; the field is cleared on
			// every exit path.
			if (result.isFailure()) {
				Log.e("SDL", "Error purchasing: " + result);
				nativeOnPurchaseComplete(mCurrentPurchaseSku, false, "Error purchasing: " + result);
				mCurrentPurchaseSku = null;
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				nativeOnPurchaseComplete(mCurrentPurchaseSku, false, "Error purchasing. Authenticity verification failed.");
				mCurrentPurchaseSku = null;
				return;
			}

			Log.d("SDL", "Purchase successful.");
			
			SkuInfo si = SkuInfo.GetSkuInfo( purchase.getSku() );
			si.enabled = true;
			si.purchased = true;
			SkuInfo.AddSkuInfo( si );
			
			// The success is reported under si.sku, the entry looked up from purchase.getSku().
			nativeOnPurchaseComplete(si.sku, true, "Purchase Successful");
					
			mCurrentPurchaseSku = null;
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d("SDL", "Consumption finished. Purchase: " + purchase + ", result: "
					+ result);

			// if we were disposed of in the meantime, quit.
			if( mHelper == null )
				return;

			Log.d("SDL", "End consumption flow.");
		}
	};

	@Override
	protected boolean isDataAvailableInternal() {
		return isDataReturned;
	}
	
	@Override
	protected String getPurchaseProviderInternal()
	{
		return "Google";
	}
	
	@Override
	public void updatePurchasesInternal(final String[] skus)
	{
		Log.i("SDL", "updatePurchasesInternal");

		// The helper is built only on the first call; later calls do nothing, so mSkus and the
		// inventory query always reflect the first sku array.
		if( mHelper == null )
		{
			Log.d("SDL", "Creating IAB helper.");
			
			String k1 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA";
			String k2 = "tJkdwtsVpk2YySUnt/UYcv26nP8wlkGyg9LgmZ0A9odO";
			String k3 = "gNG3lw9hI8nFu7pY6h+95Vb6MnAUcwG9pjjIw5tOozLm";
			String k4 = "mNEmTAdzuCfT26uvJPWBqnAS3Qlpo0Q+BBua2D9sOj2J";
			String k5 = "MlD0lNwEAtkAJ1ZTeWdaW9WbR1BEhnHPN0qy/Q4HZ6/e";
			String k6 = "TlbQMMk6kGIsVFNTM7/LUdWMjfd0FoYhRHticn8hD9Pf";
			String k7 = "e33ZFdpy5nEeXoMHeRAi2aHMN87CBnZEnxUbECTEMzE2";
			String k8 = "Qfy2LX/5ADH/qZKhSHZecPQjo3pF1M9GVpCaQnG6qgTj";
			String k9 = "SM3dHDAb5PeGReRjBnuCJFwUUCjO778LWwIDAQAB";
			
			// The pieces are joined in order into one string that IabHelper uses for signature
			// checks.
			String sKey = k1 + k2 + k3 + k4 + k5 + k6 + k7 + k8 + k9;
			
			// Create the helper, passing it our context and the public key to
			// verify signatures with
			mHelper = new IabHelper(this, sKey);
			
			mSkus = skus;

			// enable debug logging (for a production application, you should
			// set this to false).
			mHelper.enableDebugLogging(true);

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			Log.d("SDL", "Starting setup.");
			// Setup is asynchronous; if it fails the inventory is never queried, so isDataReturned
			// stays false.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					Log.d("SDL", "Setup finished.");

					if (!result.isSuccess()) {
						complain("Problem setting up in-app billing: " + result);
						return;
					}

					// Have we been disposed of in the meantime? If so, quit.
					if( mHelper == null )
						return;

					// IAB is fully set up. Now, let's get an inventory of stuff
					// we own.
					Log.d("SDL", "Setup successful. Querying inventory.");
					
					// Uses the skus captured from this first call, copied into a mutable list for
					// the query.
					List<String> skuList = new ArrayList<String>(Arrays.asList(skus));

					mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
				}
			});

		}

	}
	
	public void onPurchaseInternal(final String sku) {
		
		Log.i("SDL", "onPurchaseInternal");
		
		// The purchase is started with an empty developer payload
		String payload = "";
		
		// Before the helper exists the request is dropped, with no native callback.
		if( mHelper != null )
		{
			// Recorded before launching so mPurchaseFinishedListener can report a failure against
			// the right sku.
			mCurrentPurchaseSku = sku;
			mHelper.launchPurchaseFlow(this, sku, RC_REQUEST,
						mPurchaseFinishedListener, payload);			
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mCurrentPurchaseSku = null;
	}

	@Override
	public void onDestroy() {
		// very important:
		Log.d("SDL", "Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
			// Setting the field to null is what makes pending listeners return early.
			mHelper = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("SDL", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Results are forwarded only while the helper exists; otherwise super is not called and
		// the result is dropped.
		if( mHelper != null )
		{
			// Pass on the activity result to the helper for handling
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves (here's where you'd
				// perform any handling of activity results not related to in-app
				// billing...
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				Log.d("SDL", "onActivityResult handled by IABUtil.");
			}			
		}
	}

	/** Verifies the developer payload of a purchase; every purchase is currently accepted. */
	boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}

	/**
	 * Only logs; nothing is shown to the user.
	 */
	void complain(String message) {
		Log.e("SDL", "**** Telltale Error: " + message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		// A null listener means the OK button only dismisses the dialog.
		bld.setNeutralButton("OK", null);
		Log.d("SDL", "Showing alert dialog: " + message);
		bld.create().show();
	}
	
}
