/*
 * Keeps one purchase's raw JSON for toString and reads productId as its SKU; a missing productId
 * throws JSONException.
 */
package com.alradex.googleutils;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	String mSku;
	String mOriginalJson;

	public Purchase(String jsonPurchaseInfo) throws JSONException
	{
		mOriginalJson = jsonPurchaseInfo;
		mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
	}

	public String getSku()
	{
		return mSku;
	}

	public String toString()
	{
		return "PurchaseInfo:" + mOriginalJson;
	}
}
