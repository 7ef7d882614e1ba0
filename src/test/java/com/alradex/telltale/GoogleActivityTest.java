/*
 * Robolectric tests of the Google activity against a BillingStore bound in place of Play's billing
 * service, driven through TelltaleActivity's static entry points. Each test makes a fresh RSA key
 * pair. Purchases signed with it fail verification against the activity's own key until useTestKey
 * swaps in a helper built with the matching public key. Inventory answers come from a worker
 * thread, so waitForData polls the main looper.
 */
package com.alradex.telltale;

import static android.app.Activity.*;
import static android.os.Looper.getMainLooper;
import static com.alradex.telltale.SkuInfo.GetSkuInfo;
import static com.alradex.telltale.TelltaleActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.util.Base64;

import com.alradex.googleutils.IabHelper;
import com.android.vending.billing.BillingStore;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.security.*;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GoogleActivityTest
{
	/**
	 * Matches the intent IabHelper binds with, so Robolectric hands over the store as the service.
	 */
	static final Intent BIND = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

	BillingStore store = new BillingStore(RuntimeEnvironment.getApplication());
	KeyPair testKeys;
	ActivityController<GoogleActivity> controller = Robolectric.buildActivity(GoogleActivity.class);
	GoogleActivity activity;

	@Before
	public void setUp() throws Exception
	{
		store.addItem("g_sword", "Sword", "$1", "A sword");
		store.addItem("g_shield", "Shield", "$1", "UNAVAILABLE");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(BIND, new ComponentName("a", "b"), store);
		testKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		activity = controller.setup().get();
	}

	static void waitForData() throws InterruptedException
	{
		int i = 0;
		// Polls up to 500 times, 10 ms apart, about five seconds, idling the main looper each time
		// so the worker thread's posted answer runs; at least one poll always happens.
		do
		{
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		while( !isDataAvailable() && ++i < 500 );
	}

	static String engineTold()
	{
		String told = null;
		// The last matching message wins; its text from index 30 on is what the assertions
		// compare, and null means none was logged.
		for( ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL") )
			if( item.msg.startsWith("nativeOnPurchaseComplete") )
				told = item.msg.substring(30);
		return told;
	}

	void buy(int resultCode, PrivateKey sellWith) throws Exception
	{
		onPurchase("g_sword");
		// Checks the flow was started with RC_REQUEST, the code the result below is sent back
		// with.
		assertEquals(GoogleActivity.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		activity.onActivityResult(GoogleActivity.RC_REQUEST, resultCode, store.purchaseScreenAnswer(sellWith));
	}

	// behind the signature check: the helper made with the test's own public key
	void useTestKey()
	{
		activity.mHelper = new IabHelper(activity, Base64.encodeToString(testKeys.getPublic().getEncoded(), 0));
		activity.mHelper.startSetup(result -> assertTrue(result.isSuccess()));
		// Idling delivers the setup answer, so the new helper's mService is set before the test
		// goes on.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void updatePurchasesReadsCatalogueAndVerifiedOwnedItems() throws Exception
	{
		// Owned but signed with the test key, so the activity's first inventory rejects the
		// purchase: g_sword is enabled yet not purchased.
		store.own("g_sword", testKeys.getPrivate());
		assertEquals("Google", getPurchaseProvider());
		updatePurchases(new String[] { "g_sword", "g_shield", "g_bow" });
		assertFalse(isDataAvailable());
		waitForData();
		assertTrue(isDataAvailable() && GetSkuInfo("g_sword").enabled);
		assertFalse(GetSkuInfo("g_shield").enabled || GetSkuInfo("g_bow").enabled || GetSkuInfo("g_sword").purchased);

		useTestKey();
		// Only purchases are queried; the loop repeats the wait until the posted answer has marked
		// g_sword purchased.
		activity.mHelper.queryInventoryAsync(false, Arrays.asList("g_sword"), activity.mGotInventoryListener);
		for( int i = 0; i < 99 && !GetSkuInfo("g_sword").purchased; i++ )
			waitForData();
		assertTrue(GetSkuInfo("g_sword").purchased);
	}

	@Test
	public void purchaseTellsEngineOnlyOfVerifiedSale() throws Exception
	{
		updatePurchases(new String[] { "g_sword" });
		waitForData();
		buy(RESULT_OK, null);
		// Without a signing key the store answers with response 1, which handleActivityResult
		// reports as a purchase problem.
		assertEquals("(g_sword) success (false) message (Error purchasing: IabResult: Problem purchasing item. (response: 1))", engineTold());
		buy(RESULT_CANCELED, null);
		assertTrue(engineTold().endsWith("(false) message (Error purchasing: IabResult: Purchase canceled. (response: -1005))"));

		// Signed with the test key but checked against the app's key, so verification fails and
		// nothing is marked purchased.
		buy(RESULT_OK, testKeys.getPrivate());
		assertTrue(engineTold().endsWith("(Error purchasing: IabResult: Signature verification failed. (response: -1003))"));
		assertFalse(GetSkuInfo("g_sword").purchased);

		useTestKey();
		buy(RESULT_OK, testKeys.getPrivate());
		assertEquals("(g_sword) success (true) message (Purchase Successful)", engineTold());
		assertTrue(GetSkuInfo("g_sword").purchased);
	}

	@Test
	public void noBillingServiceGivesNoDataAndDestroyUnbinds() throws Exception
	{
		updatePurchases(new String[] { "g_sword" });
		waitForData();
		controller.destroy();
		// Destroying the activity unbinds the one connection setup made.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());

		// Binding now fails, so setup reports failure at once and data never becomes available.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BIND.getAction());
		Robolectric.buildActivity(GoogleActivity.class).setup();
		updatePurchases(new String[] { "g_sword" });
		shadowOf(getMainLooper()).idle();
		assertFalse(isDataAvailable());
		assertTrue(ShadowLog.getLogsForTag("SDL").stream().anyMatch(item -> item.msg.startsWith("**** Telltale Error: Problem setting up")));
	}
}
