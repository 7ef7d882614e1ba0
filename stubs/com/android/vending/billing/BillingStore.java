/*
 * Stand-in for Google Play's billing service, in-process, its catalogue from its caller. It owns and sells nothing
 * unless a test's own call says so, and signs with the private key that the test hands it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BillingStore extends IInAppBillingService.Stub
{
	private final Context mContext;
	private final Map<String, String> mDetails = new HashMap<String, String>();
	private final ArrayList<String> mOwnedData = new ArrayList<String>();
	private final ArrayList<String> mOwnedSignatures = new ArrayList<String>();
	private String mScreenSku;

	public BillingStore(Context context)
	{
		mContext = context;
	}

	public void addItem(String sku, String title, String price, String description) throws JSONException
	{
		mDetails.put(sku, new JSONObject().put("productId", sku).put("title", title).put("price", price)
				.put("description", description).toString());
	}

	/** A test's own call: the user owns sku, its purchase data signed with key. */
	public void own(String sku, PrivateKey key) throws GeneralSecurityException, JSONException
	{
		String data = new JSONObject().put("packageName", mContext.getPackageName()).put("productId", sku)
				.put("purchaseState", 0).put("purchaseToken", sku + "." + mOwnedData.size()).toString();
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(data.getBytes());
		mOwnedData.add(data);
		mOwnedSignatures.add(Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
	}

	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		// This stub always answers 0 for any version or type, where Google Play answers 3 when
		// billing is unsupported.
		return 0;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for( String sku : skusBundle.getStringArrayList("ITEM_ID_LIST") )
			if( mDetails.containsKey(sku) )
				details.add(mDetails.get(sku));
		// This stub puts no RESPONSE_CODE, which Google Play's answer includes.
		Bundle b = new Bundle();
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", 4);
		// This stub answers 0 even for an sku the user already owns, where Google Play answers 7.
		if( mDetails.containsKey(sku) )
		{
			mScreenSku = sku;
			b.putInt("RESPONSE_CODE", 0);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, new Intent(sku), PendingIntent.FLAG_IMMUTABLE));
		}
		return b;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		// This stub ignores type and continuationToken and puts no RESPONSE_CODE or
		// INAPP_PURCHASE_ITEM_LIST, unlike Google Play.
		Bundle b = new Bundle();
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", mOwnedData);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", mOwnedSignatures);
		return b;
	}

	/** The purchase screen's answer: cancelled, unless a test's own call hands it a key to sell and sign with. */
	public Intent purchaseScreenAnswer(PrivateKey sellWith) throws GeneralSecurityException, JSONException
	{
		if( sellWith == null )
			return new Intent().putExtra("RESPONSE_CODE", 1);
		own(mScreenSku, sellWith);
		int last = mOwnedData.size() - 1;
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", mOwnedData.get(last))
				.putExtra("INAPP_DATA_SIGNATURE", mOwnedSignatures.get(last));
	}
}
