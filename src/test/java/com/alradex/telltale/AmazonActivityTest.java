/*
 * Robolectric tests of the Amazon activity, driven through TelltaleActivity's static entry points
 * against the PurchasingManager stub. The stub queues every answer on the main looper, so each
 * step idles that looper to deliver them. Results are read back from the SkuInfo map, the stored
 * purchase data and the message logged for the engine.
 */
package com.alradex.telltale;

import static android.os.Looper.getMainLooper;
import static com.alradex.telltale.GoogleActivityTest.engineTold;
import static com.alradex.telltale.SkuInfo.GetSkuInfo;
import static com.alradex.telltale.TelltaleActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.alradex.amazonutils.AppPurchasingObserver;
import com.amazon.inapp.purchasing.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class AmazonActivityTest
{
	AppPurchasingObserver.PurchaseDataStorage storage;

	@Before
	public void setUp()
	{
		PurchasingManager.setUp("user1", new Item("a_map", "$1"), new Item("a_key", "$2"));
	}

	void start()
	{
		// Opens the same preferences file as the observer, so the test sees the activity's stored
		// requests; idling delivers whatever the activity asked for on startup.
		storage = new AppPurchasingObserver.PurchaseDataStorage(Robolectric.buildActivity(AmazonActivity.class).setup().get());
		shadowOf(getMainLooper()).idle();
	}

	static void buy(String sku)
	{
		onPurchase(sku);
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void changeOfUserFulfilsStoredPurchases()
	{
		// a purchase answered, but the app stopped before fulfilling it
		RuntimeEnvironment.getApplication().getSharedPreferences("AppPurchasingObserver", 0).edit()
				.putString("request.r1", "RECEIVED").putString("sku.r1", "a_map").putString("token.r1", "t1").commit();
		// a_map is neither payable nor owned in the stub, so the reported success can only come
		// from the seeded RECEIVED request.
		start();
		assertTrue(storage.isSameAsCurrentUser("user1"));
		assertEquals("(a_map) success (true) message (Purchased)", engineTold());
		assertTrue(GetSkuInfo("a_map").purchased && storage.getPurchaseData("r1").isPurchaseTokenFulfilled());
		assertEquals(AppPurchasingObserver.RequestState.FULFILLED, storage.getPurchaseData("r1").getRequestState());
	}

	@Test
	public void updatePurchasesReadsCatalogueAndPagedUpdates()
	{
		start();
		assertEquals("Amazon", getPurchaseProvider());
		PurchasingManager.letPay("a_map");
		PurchasingManager.letPay("a_key");
		buy("a_map");
		buy("a_key");
		// Leaves a_map owned and a_key revoked, so the paged updates give one receipt, then one
		// revocation; a_gem is not in the catalogue.
		PurchasingManager.revoke("a_key");

		updatePurchases(new String[] { "a_map", "a_key", "a_gem" });
		// Data stays unavailable until the looper delivers the answers, even for an empty SKU list
		// below.
		assertFalse(isDataAvailable());
		shadowOf(getMainLooper()).idle();
		assertTrue(isDataAvailable() && GetSkuInfo("a_map").enabled && GetSkuInfo("a_key").enabled && GetSkuInfo("a_map").purchased);
		assertFalse(GetSkuInfo("a_gem").enabled || GetSkuInfo("a_key").purchased);

		updatePurchases(new String[0]);
		assertFalse(isDataAvailable());
		shadowOf(getMainLooper()).idle();
		assertTrue(isDataAvailable());
	}

	@Test
	public void purchaseTellsEngineTheStoresAnswer()
	{
		start();
		onPurchase("a_key");
		String requestId = storage.getAllRequestIds().iterator().next();
		// The request is stored as SENT before its answer is delivered; a_key is not payable yet,
		// so the purchase fails.
		assertTrue(storage.isRequestStateSent(requestId));
		shadowOf(getMainLooper()).idle();
		assertEquals("(a_key) success (false) message (Failed)", engineTold());

		PurchasingManager.letPay("a_key");
		buy("a_key");
		assertEquals("(a_key) success (true) message (Purchased)", engineTold());
		buy("a_key");
		assertEquals("(a_key) success (true) message (Already Purchased)", engineTold());
		buy("a_gem");
		assertEquals("(a_gem) success (false) message (Invalid SKU)", engineTold());
	}
}
