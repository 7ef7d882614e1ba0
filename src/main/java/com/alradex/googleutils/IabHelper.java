/*
 * Talks to Google Play's billing service through a bound IInAppBillingService. startSetup binds
 * and reports to its listener once billing v3 support is checked, and queries and the purchase
 * flow need the mService it sets. queryInventoryAsync runs the blocking remote calls on a new
 * thread and posts the filled Inventory back to the main looper. launchPurchaseFlow saves its
 * request code and listener, and handleActivityResult matches the returning result against them.
 * It verifies the signed purchase data with the app's public key before reporting success.
 */
package com.alradex.googleutils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play's in-app billing service, API version 3. Purchase data counts only when it verifies against the app's key.
 */
public class IabHelper
{
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_USER_CANCELLED = -1005;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	boolean mDebugLog;
	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Set by launchPurchaseFlow and read by handleActivityResult; only one flow is tracked, as a
	 * second launch replaces both.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		mServiceConn = new ServiceConnection()
		{
			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try
				{
					// The code goes to the listener as it is: any nonzero value is a failed setup,
					// though mService stays set.
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch( RemoteException e )
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				listener.onIabSetupFinished(new IabResult(response, "Checked for billing v3 support."));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When bindService returns false no connection will arrive, so the connection is dropped,
		// which stops dispose from unbinding it, and the listener is told before startSetup
		// returns; 3 is not the OK code, so this is a failure.
		if( !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE) )
		{
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
		}
	}

	public void dispose()
	{
		logDebug("Disposing.");
		if( mServiceConn != null )
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		// Clearing the purchase listener makes handleActivityResult ignore a result that comes
		// back after disposal.
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
	{
		String packageName = mContext.getPackageName();
		Handler handler = new Handler(Looper.getMainLooper());
		new Thread(() ->
		{
			Inventory inv = new Inventory();
			int response;
			try
			{
				// SKU details are fetched only when purchases succeeded and the caller asked for
				// them; moreSkus is unused otherwise.
				response = queryPurchases(packageName, inv);
				if( response == BILLING_RESPONSE_RESULT_OK && querySkuDetails )
					response = querySkuDetails(packageName, inv, moreSkus);
			}
			catch( RemoteException | JSONException e )
			{
				Log.e("SDL", "Error refreshing inventory: " + e);
				response = IABHELPER_REMOTE_EXCEPTION;
			}
			IabResult result = new IabResult(response, "Inventory refresh.");
			// Posted to the main looper, so the listener runs on the main thread whichever thread
			// called.
			handler.post(() -> listener.onQueryInventoryFinished(result, inv));
		}).start();
	}

	int queryPurchases(String packageName, Inventory inv) throws RemoteException, JSONException
	{
		String continueToken = null;
		// Pages through owned items: each answer may carry a continuation token, and a null or
		// empty one ends the loop.
		do
		{
			Bundle ownedItems = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(ownedItems);
			if( response != BILLING_RESPONSE_RESULT_OK )
				return response;
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Data and signature lists are paired by index; a purchase failing verification is
			// dropped silently, and a later purchase of the same SKU replaces the earlier in the
			// map.
			for( int i = 0; i < purchaseDataList.size(); ++i )
			{
				if( verifyPurchase(purchaseDataList.get(i), signatureList.get(i)) )
				{
					Purchase purchase = new Purchase(purchaseDataList.get(i));
					inv.mPurchaseMap.put(purchase.getSku(), purchase);
				}
			}
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		}
		while( !TextUtils.isEmpty(continueToken) );
		return BILLING_RESPONSE_RESULT_OK;
	}

	int querySkuDetails(String packageName, Inventory inv, List<String> skus) throws RemoteException, JSONException
	{
		Bundle querySkus = new Bundle();
		// Copied into an ArrayList, the type Bundle string lists take; SKUs the store does not
		// know are just absent from DETAILS_LIST, so hasDetails is false for them.
		querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, querySkus);
		int response = getResponseCode(skuDetails);
		if( response != BILLING_RESPONSE_RESULT_OK )
			return response;
		for( String json : skuDetails.getStringArrayList("DETAILS_LIST") )
		{
			SkuDetails details = new SkuDetails(json);
			inv.mSkuMap.put(details.mSku, details);
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		try
		{
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if( response != BILLING_RESPONSE_RESULT_OK )
			{
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch( IntentSender.SendIntentException | RemoteException e )
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to start the purchase flow."), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if( requestCode != mRequestCode || mPurchaseListener == null )
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the call, so the same result delivered twice reaches the listener once.
		mPurchaseListener = null;
		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
		Purchase purchase = null;
		int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
		// Checked in this order, so the first failing step decides: a canceled screen gives -1005
		// whatever the response code, and RESULT_OK with null data gives -1002.
		if( resultCode != Activity.RESULT_OK )
			result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled.");
		else if( response != BILLING_RESPONSE_RESULT_OK )
			result = new IabResult(response, "Problem purchasing item.");
		else if( !verifyPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE")) )
			result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
		else
		{
			try
			{
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
			}
			catch( JSONException e )
			{
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		logDebug("Purchase result: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	boolean verifyPurchase(String signedData, String signature)
	{
		try
		{
			// The key is the Base64 of an X.509-encoded public key, as PublicKey.getEncoded gives;
			// any failure, from a malformed key or signature to null input, is logged and counts
			// as unverified.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch( Exception e )
		{
			Log.w("SDL", "Purchase signature verification failed: " + e);
			return false;
		}
	}

	static int getResponseCode(Bundle b)
	{
		// A missing code or a null bundle counts as OK; going through Number reads both Integer
		// and Long values.
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	void logDebug(String msg)
	{
		if( mDebugLog )
			Log.d("SDL", msg);
	}
}
