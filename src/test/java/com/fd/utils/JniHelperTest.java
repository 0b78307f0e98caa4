/*
 * Robolectric tests that start AppActivity, fetch the JniHelper singleton by reflection as native
 * code would, and then drive its dialog, purchase, carrier, metadata and packaged-file calls. Each
 * test calls start(), which sends System.err into nativeOutput so the text the helper writes for
 * the native side can be searched. settle() runs after each action so that queued main-looper work
 * and background work can finish before the asserts. restore() brings back System.err and empties
 * the fake store's OWNED map after every test.
 */
package com.fd.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.android.vending.billing.IInAppBillingService;
import com.fd.bpbtj.AppActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class JniHelperTest {
	/**
	 * Collects everything written to System.err after start(); tests search it for text such as
	 * "quit()".
	 */
	final ByteArrayOutputStream nativeOutput = new ByteArrayOutputStream();
	/**
	 * Captured when the test object is built, before start() swaps System.err, so restore() can
	 * put the real stream back.
	 */
	final PrintStream stderr = System.err;
	AppActivity activity;

	@After
	public void restore() {
		System.setErr(stderr);
		// OWNED is static, so without this a purchase seeded by one test would still be seen by
		// later ones.
		IInAppBillingService.Stub.OWNED.clear();
	}

	/** Starts AppActivity as the host does and reaches the helper as the native side does. */
	JniHelper start() throws Exception {
		System.setErr(new PrintStream(nativeOutput, true));
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		settle();
		return (JniHelper) nativeCall("getSingletonInstance");
	}

	static Object nativeCall(String method) throws Exception {
		// Only static methods with no parameters can be reached this way: no parameter types are
		// given, and invoke gets a null receiver.
		Method m = JniHelper.class.getDeclaredMethod(method);
		// Lifts Java access checks so that non-public methods meant for the native side can be
		// called.
		m.setAccessible(true);
		return m.invoke(null);
	}

	/** Lets the billing threads and the main looper finish their work. */
	static void settle() throws InterruptedException {
		// Thirty rounds of idling with a 10 ms pause give about 300 ms for background threads to
		// post their results back; slower work is not waited for.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void startsWithTheScreenKeptOnAndBillingSetUp() throws Exception {
		JniHelper helper = start();
		assertSame(activity, nativeCall("getSingletonInstanceForApp"));
		// FLAG_KEEP_SCREEN_ON is one bit among the window flags, so it is tested with a mask.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(helper.isCanUseBuy);
	}

	@Test
	public void quitPromptQuitsOnOkAndClosesOnCancel() throws Exception {
		JniHelper helper = start();
		helper.cppDialog(1);
		settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("bpbtj", shadowOf(dialog).getTitle().toString());
		assertEquals("退出游戏？", shadowOf(dialog).getMessage().toString());
		// Cancel must close the prompt without finishing the activity; the second prompt then
		// checks that OK both writes quit() and finishes.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		helper.cppDialog(1);
		settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(nativeOutput.toString().contains("quit()"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void purchaseToasts() throws Exception {
		JniHelper helper = start();
		helper.cppDialog(4);
		settle();
		assertEquals("Purchase failed!", ShadowToast.getTextOfLatestToast());
		helper.cppDialog(5);
		settle();
		assertEquals("Purchase succeeded!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void buyingUnpaidGivesNothing() throws Exception {
		JniHelper helper = start();
		helper.buy(2);
		settle();
		// buy(2) records SKU "3", one more than the index, yet with no payment nothing is toasted
		// or written.
		assertEquals("3", helper.currentSku);
		assertEquals(0, ShadowToast.shownToastCount());
		assertFalse(nativeOutput.toString().contains("buy"));
	}

	@Test
	public void anOwnedPurchaseWhoseSignatureDoesNotCheckIsNotConsumed() throws Exception {
		// The seeded purchase has a signature that does not verify, so buying product "1" must
		// neither consume it (OWNED keeps its one entry) nor write buySuccess.
		IInAppBillingService.Stub.OWNED.put("t1", new String[] {
				"{\"productId\":\"1\",\"purchaseToken\":\"t1\"}", "c2lnbmF0dXJl" });
		JniHelper helper = start();
		helper.buy(0);
		settle();
		assertEquals(1, IInAppBillingService.Stub.OWNED.size());
		assertFalse(nativeOutput.toString().contains("buySuccess"));
	}

	@Test
	public void buyingWithoutTheStoreIsNotSupported() throws Exception {
		// Making the billing bind action unbindable stands for a device without the store.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		JniHelper helper = start();
		helper.buy(0);
		settle();
		assertEquals("Does not support", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSecondBuyWhileTheFirstIsUnderWayIsToldToRetry() throws Exception {
		JniHelper helper = start();
		helper.buy(0);
		// The second call runs before settle(), so the first purchase is still under way.
		helper.buy(1);
		settle();
		assertEquals("Please retry in a few seconds.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void carrierFromTheSim() throws Exception {
		start();
		// With no subscriber id set, isUnion returns 10000.
		assertEquals(10000, JniHelper.isUnion());
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		for (int i = 1; i <= 3; i++) {
			// Index 0 is unused; for each i from 1 to 3 a prefix plus ten digits is set, and
			// isUnion must return that same i.
			shadowOf(tm).setSubscriberId(new String[] { "", "46001", "46000", "46003" }[i] + "0123456789");
			assertEquals(i, JniHelper.isUnion());
		}
	}

	@Test
	public void manifestMetaData() throws Exception {
		JniHelper helper = start();
		assertEquals("GooglePlay", helper.getXMLValueByName("UMENG_CHANNEL"));
		assertNull(helper.getXMLValueByName("NO_SUCH_KEY"));
	}

	@Test
	public void textPackedWithTheApp() throws Exception {
		start();
		assertEquals("sdk=35instrumentedPackages=com.umeng", Tools.getApkFile("robolectric.properties", activity));
		assertNull(Tools.getApkFile("no-such-file.txt", activity));
	}

	@Test
	public void substringBetweenMarks() {
		// A null start mark keeps text from the beginning and a null end mark keeps it to the end.
		// A start mark that is not found returns the whole input, even when the end mark is
		// present.
		assertEquals("123_abc", Tools.substring("abc_123_abc", "abc_", null));
		assertEquals("abc_123", Tools.substring("abc_123_abc", null, "_abc"));
		assertEquals("123", Tools.substring("abc_123_abc", "abc_", "_abc"));
		assertEquals("abc_123_abc", Tools.substring("abc_123_abc", "xyz", "_abc"));
	}
}
