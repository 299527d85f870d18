/*
 * Tests the consumer's SMS path: ConsumerBackgroundService, started with connect_via_sms and a
 * Bluetooth MAC, texts a request, and SMSValidationReceiver reads the reply. Tests build
 * SMS_RECEIVED intents from PDUs made by pdu() and pass them straight to a new receiver, then idle
 * the main looper. A local broadcast receiver records each consumer_service message the service
 * sends, in order. Replies are Base64 text of a JSON object that maps a sharer's SSID to its key
 * or holds an error.
 */
package com.valrovik.consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.util.Base64;

import com.valrovik.TestBackend;
import com.valrovik.backend.BackendServer;
import com.valrovik.component.SMSValidationReceiver;
import com.valrovik.service.ConsumerBackgroundService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class ConsumerSmsTest {

    BackendServer server;
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in connectViaSms, in arrival order.
     */
    List<String> events = new ArrayList<>();
    ServiceController<ConsumerBackgroundService> controller;

    @Before
    public void connectViaSms() throws Exception {
        server = TestBackend.start();
        TestBackend.register(app, "con@x.org", "7700900123");
        // Registered before the service starts, so no message it sends is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra("consumer_service"));
            }
        }, new IntentFilter("custom-receiver-consumer"));
        Intent sms = new Intent(app, ConsumerBackgroundService.class).putExtra("consumer_service", "connect_via_sms")
                .putExtra("bluetooth_mac", "00:11:22:33:44:55");
        // The start command runs at once, so every test begins with the request already sent.
        controller = Robolectric.buildService(ConsumerBackgroundService.class, sms).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** An SMS-DELIVER PDU from +15550100000 with a UCS-2 body. */
    static byte[] pdu(String body) {
        // UTF-16BE gives two bytes per character here. The byte count is written after the header
        // as a single byte, so a body must stay within 127 characters.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = { 0x00, 0x04, 0x0B, (byte) 0x91, 0x51, 0x55, 0x10, 0x00, 0x00, (byte) 0xF0, 0x00, 0x08,
                0x52, 0x21, (byte) 0x81, 0x10, 0x00, 0x00, 0x00 };
        out.write(head, 0, head.length);
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    void reply(JSONObject json) {
        // The JSON is Base64 encoded without line breaks before it becomes the SMS body, the same
        // form the first test decodes from the service's own request.
        receive(pdu(Base64.encodeToString(json.toString().getBytes(), Base64.NO_WRAP)));
    }

    void receive(Object... pdus) {
        // The PDUs of one message plus their 3gpp format; several PDUs passed together stand for
        // one message sent in parts.
        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
        received.putExtra("pdus", pdus);
        received.putExtra("format", "3gpp");
        new SMSValidationReceiver().onReceive(app, received); // the manifest's SMS_RECEIVED receiver
        // Idled so anything the receiver posted to the main thread runs before the test's
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void replyWithSharersStartsWifiScanning() throws Exception {
        // The request is Base64 JSON holding the subscriber's email and, as sp_list, the MAC given
        // at start.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15550100000", sent.getDestinationAddress());
        JSONObject request = new JSONObject(new String(Base64.decode(sent.getText(), Base64.DEFAULT)));
        assertEquals("con@x.org", request.getString("email"));
        assertEquals("00:11:22:33:44:55", request.getString("sp_list"));

        reply(new JSONObject().put("VR2ABCD_dasp", "kABCDEFGHJKL"));
        ConsumerBackgroundService service = controller.get();
        // The reply's SSID-to-key entry lands in the service's map, and a hotspot-detect receiver
        // is set.
        assertEquals("kABCDEFGHJKL", service.getSpDetailMap().get("VR2ABCD_dasp"));
        assertNotNull(service.hotspotClientDetectReceiver);
        // 61 s takes the clock past the wait for a reply, so a sms_not_received would appear here
        // if the reply had not counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(events.toString(), events.contains("sms_not_received"));
    }

    @Test
    public void errorReplyFailedSendAndNoReply() throws Exception {
        // An error reply produces exactly one message, no_nearby_valrovik.
        reply(new JSONObject().put("error", "no sharer"));
        assertEquals(List.of("no_nearby_valrovik"), events);

        // The sent PendingIntent is fired with a generic-failure result, as the radio would report
        // a failed send, which yields sms_sending_failed.
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
                .send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sms_sending_failed", events.get(events.size() - 1));

        // A second start command, start id 2, sends the request again. With no reply, 61 s later
        // the last message is sms_not_received.
        controller.startCommand(0, 2); // asks again, and no reply comes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("sms_not_received", events.get(events.size() - 1));
    }

    /** An ordinary SMS from another number while the reply is awaited is not the reply. */
    @Test
    public void aTextFromSomeoneElseIsNotTheReply() throws Exception {
        // The body is plain text rather than Base64 JSON, and one header byte changes the sender.
        // No message follows, and the real reply after it is still taken.
        byte[] friend = pdu("See you at six");
        friend[4] = 0x71; // from +17550100000
        receive(friend);
        assertEquals(List.of(), events);
        reply(new JSONObject().put("VR2ABCD_dasp", "kABCDEFGHJKL"));
        assertEquals("kABCDEFGHJKL", controller.get().getSpDetailMap().get("VR2ABCD_dasp"));
    }

    /** A reply long enough to come in two parts is read whole. */
    @Test
    public void aReplyInTwoPartsIsReadWhole() throws Exception {
        String text = Base64.encodeToString(new JSONObject().put("VR2ABCD_dasp", "kABCDEFGHJKL").toString().getBytes(),
                Base64.NO_WRAP);
        // Cutting at 20 characters splits the Base64 text. Both PDUs go in one broadcast, and the
        // receiver must join them before decoding.
        receive(pdu(text.substring(0, 20)), pdu(text.substring(20)));
        assertEquals("kABCDEFGHJKL", controller.get().getSpDetailMap().get("VR2ABCD_dasp"));
    }
}
