/*
 * Drives the page plugin's purchase calls and a BillingManager against a test backend and the
 * billing client's static lists of SKU details and purchases. Each test starts with a fresh
 * backend and the login activity's page. The static lists are cleared after each test because they
 * outlive the test instance.
 */
package app.billing;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import rocks.castl.castl.Servers;
import rocks.castl.castl.Session;
import rocks.castl.castl.cordova.Page;
import rocks.castl.castl.login.LoginActivity;
import rocks.castl.castl.restclient.CastlRestClient;

/** The star shop's products and purchases as the page asks for them. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

    private static final String PLUGIN = "CastlCordovaPlugin";
    private ActivityController<LoginActivity> controller;
    private Page page;

    @Before
    public void start() throws Exception {
        Servers.backend();
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        page = Page.find(Session.form(controller.get()));
    }

    @After
    public void unpaid() {
        // Clearing them keeps one test's SKUs and purchases out of the next test.
        BillingClient.SKU_DETAILS.clear();
        BillingClient.PURCHASES.clear();
    }

    @Test
    public void productsAreTheBackendsItemsThatTheStoreKnowsWithItsPrices() throws Exception {
        // Prices are in micros: 1090000 is 1.09. Only two of the three SKUs are expected back,
        // because the test name limits products to the backend's items.
        BillingClient.SKU_DETAILS.add(new SkuDetails("carmashipplus_monthly", "Carmaship+", "Monthly", 2990000, "EUR"));
        BillingClient.SKU_DETAILS.add(new SkuDetails("stars_100", "100 Sterne", "Ein Beutel", 1090000, "CHF"));
        BillingClient.SKU_DETAILS.add(new SkuDetails("stars_unknown", "Unknown", "", 1000000, "EUR"));
        // The products come from the backend, so the test logs in first and waits until a token is
        // set.
        page.exec(PLUGIN, "login", "[\"anna@castl.example\",\"stars4anna\"]");
        Page.waitFor(() -> CastlRestClient.getAuthToken() != null);

        // The shop's host (MainActivity) holds one from onStart on; the login page offers none.
        BillingManager billing = new BillingManager(controller.get(), null);
        // Products load asynchronously, so the test waits until the list is filled.
        Page.waitFor(() -> !billing.getProducts().isEmpty());

        JSONArray products = CastlRestClient.getInstance().toJSONArray(billing.getProducts());
        assertEquals(2, products.length());
        assertEquals("carmashipplus_monthly", products.getJSONObject(0).getString("handle"));
        assertEquals("stars_100", products.getJSONObject(1).getString("handle"));
        assertEquals(1.09, products.getJSONObject(1).getDouble("price"), 1e-9);
        assertEquals("CHF", products.getJSONObject(1).getString("currency"));
        assertEquals("100 Sterne", products.getJSONObject(1).getString("title"));
        assertEquals(100, products.getJSONObject(1).getInt("stars"));
    }

    @Test
    public void aPurchaseAnswersThePageWithItsTokenOnlyWhenPaid() throws Exception {
        // With no purchase in the billing client's list, the page gets an error with this fixed
        // text.
        PluginResult unpaid = page.exec(PLUGIN, "purchaseProduct", "[\"stars_100\"]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), unpaid.getStatus());
        assertEquals("ERROR PURCHASING", Page.value(unpaid));

        // Once a purchase is present, the same call succeeds and answers the page with the
        // purchase's token.
        BillingClient.PURCHASES.add(new Purchase("play-token-1"));
        PluginResult paid = page.exec(PLUGIN, "purchaseProduct", "[\"stars_100\"]");
        assertEquals(PluginResult.Status.OK.ordinal(), paid.getStatus());
        assertEquals("play-token-1", Page.value(paid));
        // The purchase ends up tied to the SKU that was requested.
        assertEquals("stars_100", BillingClient.PURCHASES.get(0).getSku());
    }
}
