/*
 * Parses one SKU's details JSON: a missing productId throws JSONException, while a missing
 * description becomes an empty string.
 */
package com.alradex.googleutils;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
	String mSku;
	String mDescription;

	public SkuDetails(String jsonSkuDetails) throws JSONException
	{
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.getString("productId");
		mDescription = o.optString("description");
	}

	public String getDescription()
	{
		return mDescription;
	}
}
