package com.valrovik;

import android.content.Context;

import com.valrovik.backend.BackendServer;
import com.valrovik.domain.Subscriber;
import com.valrovik.dto.TaskResponses;
import com.valrovik.model.SubscriberManager;

import static org.junit.Assert.assertEquals;

/** Starts the backend stand-in on base_url's port and registers subscribers through the app. */
public final class TestBackend {

    public static final int PORT = 8089;

    private TestBackend() {
    }

    public static BackendServer start() throws Exception {
        BackendServer server = new BackendServer(PORT);
        server.start();
        return server;
    }

    /** Registers a subscriber the way the app does; it is then the stored one. */
    public static Subscriber register(Context context, String email, String mobile) {
        Subscriber s = new Subscriber();
        s.setEmail(email);
        s.setPassword("secret");
        s.setImsi("");
        s.setImei("");
        s.setOauthType("");
        s.setNickName(email.substring(0, email.indexOf('@')));
        s.setImageUrl("");
        s.setCountryCode("44");
        s.setMobileNumber(mobile);
        assertEquals(TaskResponses.Created_201, new SubscriberManager(context).addSubscriber(s));
        return new SubscriberManager(context).getSubscriber();
    }
}
