/*
 * Prints what the game engine sees from both stores for the SKUs in the skus system property, e2
 * and e3 by default. Each SKU is put in both catalogues. The Google activity and then the Amazon
 * one run the same update-and-buy steps. The Amazon activity, created last, becomes the one the
 * static entry points reach.
 */
package com.alradex.telltale;

import static android.os.Looper.getMainLooper;
import static com.alradex.telltale.GoogleActivityTest.*;
import static com.alradex.telltale.TelltaleActivity.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.amazon.inapp.purchasing.*;
import com.android.vending.billing.BillingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

// The start, the game engine's part against both store flavours: mvn -B test -Dtest=Example -Dskus=a,b,c
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void run() throws Exception
	{
		String[] skus = System.getProperty("skus", "e2,e3").split(",");
		BillingStore store = new BillingStore(RuntimeEnvironment.getApplication());
		Item[] items = new Item[skus.length];
		for( int i = 0; i < skus.length; i++ )
		{
			store.addItem(skus[i], skus[i], "$4.99", "Episode " + skus[i]);
			items[i] = new Item(skus[i], "$4.99");
		}
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(BIND, new ComponentName("a", "b"), store);
		PurchasingManager.setUp("player", items);

		GoogleActivity google = Robolectric.buildActivity(GoogleActivity.class).setup().get();
		play(skus);
		// -1 is Activity.RESULT_OK; with no signing key the store's answer comes back as a failed
		// purchase, as GoogleActivityTest asserts.
		google.onActivityResult(GoogleActivity.RC_REQUEST, -1, store.purchaseScreenAnswer(null));
		System.out.println("engine told: " + engineTold());

		Robolectric.buildActivity(AmazonActivity.class).setup();
		play(skus);
		// The stub was never told to let the player pay, so this purchase is reported as failed.
		shadowOf(getMainLooper()).idle();
		System.out.println("engine told: " + engineTold());
	}

	static void play(String[] skus) throws Exception
	{
		System.out.print(getPurchaseProvider() + ": data available " + isDataAvailable());
		updatePurchases(skus);
		waitForData();
		System.out.println(", then " + isDataAvailable());
		for( String sku : skus )
			System.out.println(sku + ": enabled " + SkuInfo.GetSkuInfo(sku).enabled + ", purchased " + SkuInfo.GetSkuInfo(sku).purchased);
		onPurchase(skus[0]);
	}
}
