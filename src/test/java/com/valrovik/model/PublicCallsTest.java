/*
 * Checks the subscriber's payment and REST calls against a local backend, which registered()
 * starts before each test and stopServer() stops after it. registered() also signs up one
 * subscriber. The card test adds a card, reads back its last four digits, sees a bad CVV rejected,
 * tops the account up and toggles the saved card status. Another test checks which phone number
 * ends up stored after a card is added. The last drives RestApiFactory through PUT, POST, GET and
 * DELETE, confirming each either from the body the backend recorded or from the next GET.
 */
package com.valrovik.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.valrovik.R;
import com.valrovik.TestBackend;
import com.valrovik.backend.BackendServer;
import com.valrovik.domain.CreditCard;
import com.valrovik.domain.Subscriber;
import com.valrovik.util.RestApiBack.RestApiFactory;
import com.valrovik.util.RestApiBack.RestResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    BackendServer server;
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept from registration because addPaymentExtra takes the subscriber's id.
     */
    Subscriber subscriber;

    @Before
    public void registered() throws Exception {
        server = TestBackend.start();
        subscriber = TestBackend.register(app, "pub@x.org", "7700900123");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void cardOnFileTopUpAndCardStatus() throws Exception {
        SubscriberManager manager = new SubscriberManager(app);
        CreditCard card = new CreditCard("pub@x.org", "4242424242424242", "GB", "123", "12", "2030", "Pub", "7700900123");
        // The returned string is "ok" on success and the error text otherwise, as the CVV check
        // below shows.
        assertEquals("ok", manager.addPaymentExtra(card, subscriber.getId()));
        // Only the last four digits come back, not the full number that was added.
        assertEquals("4242", manager.getCreditCardData());
        // Reuses the same card object so that the one-digit CVV is the only difference from the
        // accepted call.
        card.setCvv("1");
        assertEquals("Invalid CVC", manager.addPaymentExtra(card, subscriber.getId()));

        assertEquals("ok", manager.topUpAccount(new JSONObject().put("email", "pub@x.org").put("amount", "5")));
        // lastBody returns the raw JSON the backend received at that path, so this checks that the
        // amount was forwarded unchanged.
        assertEquals("5", new JSONObject(server.lastBody("/rest/topup")).getString("amount"));

        ConfigurationModel conf = new ConfigurationModel(app);
        // The status is stored as the strings "1" and "0", not as booleans.
        conf.saveCreditCardDataStatus("1");
        assertEquals("1", conf.getCreditCardDataStatus());
        conf.saveCreditCardDataStatus("0");
        // A fresh ConfigurationModel reads the same value, showing it is persisted rather than
        // held by the first instance.
        assertEquals("0", new ConfigurationModel(app).getCreditCardDataStatus());
    }

    @Test
    public void aCardOnFileIsStoredWithItsPhoneNumber() {
        // This card's phone number differs from the registered one, so the stored mobile number
        // shows which source was kept.
        CreditCard card = new CreditCard("pub@x.org", "4242424242424242", "GB", "123", "12", "2030", "Pub", "7700900999");
        assertEquals("ok", new SubscriberManager(app).addPaymentExtra(card, subscriber.getId()));
        Subscriber stored = new SubscriberManager(app).getSubscriber();
        // Adding a card marks payment as active with the string "1".
        assertEquals("1", stored.getIsActivatePayment());
        assertEquals("7700900999", stored.getMobileNumber());
    }

    @Test
    public void restApiFactoryRunsEachMethod() throws Exception {
        // The full URLs are built from the base_url resource, which must reach the backend started
        // in registered().
        String base = app.getString(R.string.base_url);
        RestResponse put = RestApiFactory.ExecuteRestService(RestApiFactory.SERVICE_PUT,
                new JSONObject().put("is_provider", "0"), base + "/rest/subscriber/pub@x.org");
        assertEquals(200, put.getStatus());
        // The PUT body reaches the backend as JSON, so its fields can be checked one by one.
        assertEquals("0", new JSONObject(server.lastBody("/rest/subscriber/pub@x.org")).getString("is_provider"));

        RestResponse post = RestApiFactory.ExecuteRestService(RestApiFactory.SERVICE_POST,
                new JSONObject().put("email", "pub@x.org").put("method", "paypal").put("pp_email", "p@pp.org"), base + "/rest/accounts");
        // POST returns the backend's JSON body, whose status field confirms the account was
        // accepted.
        assertEquals("ok", new JSONObject(post.getBody()).getString("status"));

        RestResponse get = RestApiFactory.ExecuteRestService(RestApiFactory.SERVICE_GET, null, base + "/rest/account/pub@x.org");
        // The account stored by the POST returns its pp_email value under param1.
        assertEquals("p@pp.org", new JSONObject(get.getBody()).getString("param1"));

        // DELETE's response is ignored; the GET that follows proves the removal by reporting type
        // "none".
        RestApiFactory.ExecuteRestService(RestApiFactory.SERVICE_DELETE, null, base + "/rest/account/pub@x.org");
        get = RestApiFactory.ExecuteRestService(RestApiFactory.SERVICE_GET, null, base + "/rest/account/pub@x.org");
        assertEquals("none", new JSONObject(get.getBody()).getString("type"));
    }
}
