/*
 * Lets native game code reach the store activity through static methods that forward to the
 * last-created instance. While none exists they do nothing or answer false or null. Subclasses
 * supply the store-specific parts.
 */
package com.alradex.telltale;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the store activities: the game engine reaches the running one through the static entry points.
 */
public abstract class TelltaleActivity extends Activity
{
	private static TelltaleActivity sActivity;

	static
	{
		// Loaded when the class is initialised, so nativeOnPurchaseComplete is bound before any
		// subclass code runs.
		System.loadLibrary("GameApp");
	}

	public static native void nativeOnPurchaseComplete(String sku, boolean success, String message);

	protected abstract boolean isDataAvailableInternal();

	protected abstract String getPurchaseProviderInternal();

	public abstract void updatePurchasesInternal(String[] skus);

	public abstract void onPurchaseInternal(String sku);

	public static boolean isDataAvailable()
	{
		return sActivity != null && sActivity.isDataAvailableInternal();
	}

	public static String getPurchaseProvider()
	{
		return sActivity != null ? sActivity.getPurchaseProviderInternal() : null;
	}

	public static void updatePurchases(String[] skus)
	{
		if( sActivity != null )
			sActivity.updatePurchasesInternal(skus);
	}

	public static void onPurchase(String sku)
	{
		if( sActivity != null )
			sActivity.onPurchaseInternal(sku);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sActivity = this;
	}

	@Override
	protected void onDestroy()
	{
		// Cleared only if no newer activity has taken over, so an old one destroyed late leaves
		// the new one reachable.
		if( sActivity == this )
			sActivity = null;
		super.onDestroy();
	}
}
