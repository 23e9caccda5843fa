/*
 * Checks in-app billing by driving iglIAPManager and DawnActivity under Robolectric against
 * FakeBillingService. The fake keeps its products, purchases, call log and forced failure code in
 * static state, which is reset before each test. Each test launches the activity so the service
 * binds, starts a billing operation, then polls the EngineLog rule for the callback line, because
 * replies arrive off the test thread. Assertions cover both that line and the calls the fake
 * recorded, which fixes request batching, the developer payload and the order of service calls.
 */
package com.evrevel.igl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.FakeBillingService;
import com.evrevel.dawn.DawnActivity;
import com.evrevel.dawn.R;
import com.evrevel.util.IabResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Collects the lines sent to the engine; it is cleared after launch and before each request so
     * that await sees only the newest answer.
     */
    @Rule public EngineLog engine = new EngineLog();
    /**
     * A single manager instance; static state such as s_Service and iapRequestCode is shared with
     * the activity.
     */
    private final iglIAPManager iap = new iglIAPManager();
    private DawnActivity activity;

    @Before
    public void reset() {
        // The fake's state is static and outlives a test within the JVM, so without this one
        // test's products, purchases, calls or failure code would leak into the next.
        FakeBillingService.reset();
    }

    private void launch() {
        // setup() runs create, start and resume, which binds the billing service; idling the main
        // looper then delivers the connection callback so hasBillingService holds before the test
        // goes on.
        activity = Robolectric.buildActivity(DawnActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the lines that the launch itself produced.
        engine.clear();
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s, and returns the first line with the prefix. Old
     * lines are never removed, so callers clear the log before each request or an earlier answer
     * would be returned.
     */
    private String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (String l : engine.lines()) if (l.startsWith(prefix)) return l;
            Thread.sleep(50);
        }
        throw new AssertionError("no engine line " + prefix + " in " + engine.lines());
    }

    @Test // the bind checks billing v3; an unsupported answer shows the Play Store update dialog
    public void connectionChecksBillingSupport() {
        launch();
        assertTrue(iglIAPManager.hasBillingService());
        // Connecting makes exactly one call, asking whether in-app billing version 3 is supported.
        assertEquals("[isBillingSupported 3 inapp]", FakeBillingService.calls.toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // On the next launch the fake answers 3, which IabResult shows as billing unavailable, so
        // the support check fails and must raise the update dialog.
        FakeBillingService.failWith(3);
        launch();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(activity.getString(R.string.update_play_store_title), shadowOf(d).getTitle().toString());
    }

    @Test // batches of 19, details to requestProductsRecived; failing code and no service fail
    public void requestProducts() throws Exception {
        launch();
        // With batches of 19, the 40 SKUs give three getSkuDetails calls: sku0–sku18, sku19–sku37
        // and sku38–sku39. Exactly one product sits in each batch, and the callback joins the
        // results in request order.
        String[] skus = new String[40];
        for (int i = 0; i < 40; i++) skus[i] = "sku" + i;
        for (int i : new int[] {0, 20, 39}) FakeBillingService.addProduct("sku" + i, "T" + i, "D" + i, "$" + i);
        iap.requestProducts(skus);
        assertEquals("requestProductsRecived [ sku0 sku20 sku39 ] [ T0 T20 T39 ] [ D0 D20 D39 ] [ $0 $20 $39 ]",
                await("requestProducts"));
        assertEquals(3, FakeBillingService.calls.stream().filter(c -> c.startsWith("getSkuDetails")).count());
        // The last batch holds only the two leftovers.
        assertTrue(FakeBillingService.calls.contains("getSkuDetails [sku38, sku39]"));
        FakeBillingService.failWith(3);
        engine.clear();
        iap.requestProducts(skus);
        // The service's failure code is passed on unchanged.
        assertEquals("requestProductsFailed 3", await("requestProducts"));
        // With no bound service the request fails with 6, and the fake is never called.
        iglIAPManager.s_Service = null;
        engine.clear();
        iap.requestProducts(skus);
        assertEquals("requestProductsFailed 6", await("requestProducts"));
    }

    @Test // unpaid buy fails with the service's code; an owned purchase is found and succeeds
    public void purchaseProduct() throws Exception {
        launch();
        FakeBillingService.addProduct("gems", "Gems", "A pile", "$1");
        // The last five ints are sent with getBuyIntent as the JSON developer payload (type, gem,
        // gold, sale, cost). No purchase exists, so the fake answers 1 and that becomes the
        // failure code.
        iap.purchaseProduct("gems", 1, 2, 3, 4, 5);
        assertEquals("purchaseProductFailed 1", await("purchaseProduct"));
        // Entry 0 is the isBillingSupported call from launch, so the buy request is the second
        // entry.
        String call = FakeBillingService.calls.get(1);
        assertTrue(call, call.startsWith("getBuyIntent gems {"));
        // The prefix "getBuyIntent gems " is 18 characters long, so the rest of the string is the
        // payload JSON.
        JSONObject p = new JSONObject(call.substring(18));
        assertEquals("1 2 3 4 5", p.getInt("type") + " " + p.getInt("gem") + " " + p.getInt("gold") + " "
                + p.getInt("sale") + " " + p.getInt("cost"));
        // With a gold purchase stored in state 1, a new buy of gold is answered with 7, item
        // already owned.
        FakeBillingService.addPurchase("gold", 1, "{}");
        engine.clear();
        iap.purchaseProduct("gold", 1, 2, 3, 4, 5);
        assertEquals("purchaseProductFailed 7", await("purchaseProduct"));
        // A state 0 purchase of gems is found among owned items, and the success line carries its
        // order id and the returned token.
        String token = FakeBillingService.addPurchase("gems", 0, "{}");
        engine.clear();
        iap.purchaseProduct("gems", 1, 2, 3, 4, 5);
        String line = await("purchaseProduct");
        assertTrue(line, line.startsWith("purchaseProductSucceeded gems order.") && line.contains(token));
    }

    /**
     * Builds the Intent a finished purchase flow returns: a response code, purchase JSON for gems
     * with order o1, time 5 and token t1, and a signature that may be null.
     */
    private Intent result(int code, String pkg, String signature) throws Exception {
        String data = new JSONObject().put("orderId", "o1").put("packageName", pkg).put("productId", "gems")
                .put("purchaseTime", 5).put("purchaseState", 0).put("purchaseToken", "t1").toString();
        return new Intent().putExtra("RESPONSE_CODE", code).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    /**
     * Joins all engine lines from one onActivityResult call with newlines, so an empty string
     * means nothing was sent.
     */
    private String onResult(int request, int resultCode, Intent data) {
        engine.clear();
        activity.onActivityResult(request, resultCode, data);
        return String.join("\n", engine.lines());
    }

    @Test // only RESULT_OK with signed data for this package succeeds
    public void activityResult() throws Exception {
        launch();
        String pkg = activity.getPackageName();
        int rc = iglIAPManager.iapRequestCode;
        // The success line gives the product, order id, purchase time, token and signature,
        // followed by the raw purchase JSON.
        assertEquals("purchaseProductSucceeded gems o1 5 t1 sig " + result(0, pkg, "sig").getStringExtra("INAPP_PURCHASE_DATA"),
                onResult(rc, Activity.RESULT_OK, result(0, pkg, "sig")));
        // Data naming another package fails with 0 even though its response code is 0; a missing
        // signature fails the same way.
        assertEquals("purchaseProductFailed 0", onResult(rc, Activity.RESULT_OK, result(0, "other.app", "sig")));
        assertEquals("purchaseProductFailed 0", onResult(rc, Activity.RESULT_OK, result(0, pkg, null)));
        // A cancelled activity reports -1 whatever the data says.
        assertEquals("purchaseProductFailed -1", onResult(rc, Activity.RESULT_CANCELED, result(0, pkg, "sig")));
        assertEquals("purchaseProductFailed 6", onResult(rc, Activity.RESULT_OK, result(6, pkg, "sig")));
        // A request code other than iapRequestCode is ignored and produces no line.
        assertEquals("", onResult(5001, Activity.RESULT_OK, result(0, pkg, "sig")));
    }

    @Test // consume succeeds for an owned token, fails with the service's code after
    public void consumeProduct() throws Exception {
        launch();
        String token = FakeBillingService.addPurchase("gems", 0, "{}");
        iap.consumeProduct(token);
        assertEquals("consumeProductSucceeded " + token, await("consumeProduct"));
        engine.clear();
        // After the first consume the token is no longer owned, so the fake answers 8.
        iap.consumeProduct(token);
        assertEquals("consumeProductFailed 8", await("consumeProduct"));
    }

    @Test // purchased items are claimed with the payload's values, cancelled ones consumed
    public void unconsumedProducts() throws Exception {
        launch();
        // The payload values 1 to 5 are read back from the stored purchase and appended to the
        // claim line.
        String payload = "{\"type\":1,\"gem\":2,\"gold\":3,\"sale\":4,\"cost\":5}";
        String bought = FakeBillingService.addPurchase("gems", 0, payload);
        String cancelled = FakeBillingService.addPurchase("gold", 1, payload);
        iap.checkForUnConsumedProducts();
        String claim = await("claimUnconsume");
        assertTrue(claim, claim.startsWith("claimUnconsume gems order.") && claim.contains(" " + bought + " ")
                && claim.endsWith(" 1 2 3 4 5"));
        assertEquals("consumeProductSucceeded " + cancelled, await("consumeProduct"));
        // The check only claims the paid purchase; it does not consume it.
        assertFalse(FakeBillingService.calls.contains("consumePurchase " + bought));
    }

    @Test // IabResult messages and success
    public void iabResult() {
        // A blank message gives "code:description", a real message gets the description appended
        // in parentheses, and an unknown code gives "Unknown response".
        assertEquals("3:Billing unavailable", new IabResult(3, " ").getMessage());
        assertEquals("Oops (response: 7:Item already owned)", new IabResult(7, "Oops").getMessage());
        assertEquals("99:Unknown response", new IabResult(99, null).getMessage());
        assertTrue(new IabResult(0, "").isSuccess());
        // Only 0 is success; 1 and the cancel code -1 are not.
        assertFalse(new IabResult(1, "").isSuccess() || new IabResult(-1, "").isSuccess());
    }
}
