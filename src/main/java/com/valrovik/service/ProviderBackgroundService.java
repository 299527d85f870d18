/*
 * Runs as a foreground Android service that makes this device a data-sharing provider. It keeps a
 * websocket session to the backend, registers the device over REST after a Bluetooth power cycle,
 * and enables the hotspot when the server authenticates a consumer. It then tracks consumers
 * through UDP pings. Control flows from onStartCommand("switch_on_hotspot") to mBluetoothReceiver,
 * sendDataAfterBluetooth, BluetoothServer, the websocket, then
 * webSocketOnMessage("authenticate_response") and createSocketConnections; a TimerThread drops
 * silent consumers and turns tethering off after a long idle spell. The consumers map, idleTime
 * and the static flags are shared between callbacks and that thread, and progress reaches the UI
 * as local broadcasts.
 */
package com.valrovik.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.valrovik.R;
import com.valrovik.component.BluetoothServer;
import com.valrovik.component.UDPSocketServer;
import com.valrovik.component.WebSocketClient;
import com.valrovik.controller.ProvidersDataController;
import com.valrovik.domain.Subscriber;
import com.valrovik.domain.User;
import com.valrovik.listner.BluetoothListener;
import com.valrovik.model.ConfigurationModel;
import com.valrovik.model.ProvidersModel;
import com.valrovik.model.SubscriberManager;
import com.valrovik.rest.BadFetchError;
import com.valrovik.rest.RequestMethod;
import com.valrovik.rest.RestClient;
import com.valrovik.util.NetworkUtil;
import com.valrovik.util.ValrovikManager;
import com.valrovik.view.MainTabbedActivity;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance receives callbacks from the websocket client, the Bluetooth server, the location
 * manager and the UDP server, so every listener registration in this class passes the service
 * itself.
 */
public class ProviderBackgroundService extends Service implements WebSocketClient.WebSocketListener, BluetoothListener, LocationListener, UDPSocketServer.UdpServerSocketListener {

    /**
     * Action of the local broadcasts whose "provider_msg" extra carries the status, for example
     * hotspot_failed, started_bluetooth, hotspot_activated, data_off, data_expired or
     * consumer_disconnected.
     */
    private static final String PROVIDER_INTENT = "custom-receiver-provider";
    private static String TAG = ProviderBackgroundService.class.getSimpleName();
    private static final int NOTIFY_ME_ID = 1337;
    /**
     * Id passed to startForeground for the persistent "running" notification.
     */
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Set to this in onCreate so that code inside anonymous AsyncTasks, where this is the task,
     * can still register the service as a Bluetooth listener.
     */
    private ProviderBackgroundService providerBackgroundService;

    /**
     * Static so that it outlives an instance: onCreate starts a websocket client only while it is
     * false, webSocketOnError retries only while it is true, and onDestroy clears it.
     */
    public static boolean serviceRuning = false;
    /**
     * Set by webSocketOnError and cleared by webSocketOnConnect; while true, Bluetooth client
     * requests are answered locally with connection_error instead of being forwarded to the
     * server.
     */
    public static boolean webSocketFailed = false;
    /**
     * Holds "ssid" and "passkey" from the REST registration reply; each onCreate replaces it with
     * an empty map, and the hotspot is enabled with these values.
     */
    public static Map<String, String> providerAuth;
    /**
     * True once onCreate runs, and set back to false when hotspot registration fails.
     */
    public static boolean providerServiceState = false;

    private UDPSocketServer udpSocketServer;
    private BluetoothServer bluetoothServer;
    private WebSocketClient webSocketClient;

    /**
     * Keeps startForeground to a single call per service instance.
     */
    private boolean mIsForeground = false;
    private Context context;
    /**
     * Only ever assigned true, so once the used data reaches the limit every later usage report
     * broadcasts data_expired again.
     */
    private boolean dataExpired;
    /**
     * Makes the data_off broadcast and the mass disconnect of consumers happen once per run of
     * websocket failures; a successful connect resets it.
     */
    private boolean dataSent = false;
    /**
     * Connected consumers keyed by email; written by the UDP callback and the timer thread, which
     * is why the loops that remove entries iterate over a copy.
     */
    private HashMap<String, User> consumers = null;
    private Subscriber subscriber;
    private ConfigurationModel configurationModel;
    public NetworkUtil networkHandler;
    public SharedPreferences.Editor editor;
    /**
     * Counts websocket errors since the last successful connect; below 50 a retry is scheduled
     * after 30 s, and from 50 on the fallback path runs instead.
     */
    private int webSocketRetryCount = 0;
    /**
     * Start of the current spell with no consumers; null while consumers exist or right after the
     * hotspot has been shut down.
     */
    private Date idleTime = null;
    private TimerThread timerThread;
    public ConfigurationModel confModel;
    public Location location;
    public LocationManager locationManager;
    public String provider;
    public Long timeDiff;

    /**
     * Restarts the service by stopping it and starting it again with a fresh intent; failures are
     * only printed.
     */
    private BroadcastReceiver reboot = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "came to reboot");
            try{
                Intent service = new Intent(context, ProviderBackgroundService.class);
                context.stopService(service);

                Intent service1 = new Intent(context, ProviderBackgroundService.class);
                context.startService(service1);
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind; its getService hands back this running instance.
        return new LocalBinder();
    }

    /**
     * Acts only on the "provider_act" extra with value "switch_on_hotspot"; a null intent, a
     * missing extra or any other value does nothing.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(!(intent == null)) {
            Log.i(TAG, "onStartCommand intent : " + intent);
            if(intent.hasExtra("provider_act")){
                String onStartMsg = intent.getStringExtra("provider_act");
                Log.i(TAG, "onStartMsg : " + onStartMsg);
                switch (onStartMsg) {
                    case "switch_on_hotspot":
                        switchOnHotspot();
                        break;
                }
            }
        }

        // Not sticky, so the system does not recreate the service after killing it unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this.getApplicationContext();
        // The map must exist before the timer thread starts, because that thread reads
        // consumers.size() on each pass.
        consumers = new HashMap<>();
        Log.i(TAG, "Provider Background Service onCreate : " + this);
        // Loaded once here and reloaded in udpServerOnMessage after each usage update, so
        // used-data checks see the stored total.
        subscriber = new SubscriberManager(context).getSubscriber();
        timerThread = new TimerThread();
        timerThread.startServer();

        // Promotes the service to the foreground before the networking parts start.
        startForegroundIfNeeded();
        providerServiceState = true;
        providerBackgroundService = this;
        this.configurationModel = new ConfigurationModel(context);
        networkHandler  = new NetworkUtil(this.context);
        this.confModel = new ConfigurationModel(context);

        // Created but not started; createSocketConnections starts a fresh one once the server has
        // authenticated a consumer.
        this.udpSocketServer = new UDPSocketServer(this.context);
        // Placeholder until sendDataAfterBluetooth creates and starts the server that clients
        // actually reach.
        this.bluetoothServer = new BluetoothServer(this.context);
        // The websocket endpoint is the base_url resource plus "/websocket"; webSocketOnError
        // builds the same URI for each retry.
        this.webSocketClient = new WebSocketClient(URI.create(this.context.getString(R.string.base_url)+"/websocket"), null);

        Log.i(TAG, "serviceRuning boolean : " + webSocketClient);
        Log.i(TAG, "serviceRuning boolean : " + this);
        // Only one client is started while the static flag is clear, so a second service instance
        // does not open a second session.
        if (!serviceRuning && !webSocketClient.isAlive()) {
            webSocketClient.addListener(this);
            serviceRuning = true;
            webSocketClient.start();
        }

        providerAuth = new HashMap<>();
        // location changes go to the server as location_update (onLocationChanged)
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Empty Criteria with enabledOnly false, so the chosen provider may currently be disabled.
        provider = locationManager.getBestProvider(new Criteria(), false);
        // Updates come at most every 60000 ms and only after 100 m of movement; each one goes to
        // onLocationChanged.
        locationManager.requestLocationUpdates(provider, 60000, 100, this);
    }

    public void switchOnHotspot() {

        // Runs off the main thread; the real registration continues in mBluetoothReceiver once
        // Bluetooth reports STATE_ON.
        new AsyncTask<Object, Void, Void>() {

            @Override
            protected Void doInBackground(Object... params) {
                // Does nothing when the stored subscriber has no id.
                String id = subscriber.getId();
                try {
                    if (id != null) {
                        // Toggles the adapter: if it is on, disabling it makes the receiver see
                        // STATE_OFF and re-enable it; if it is off, it is enabled directly. Either
                        // way, one STATE_ON follows.
                        if(BluetoothAdapter.getDefaultAdapter().isEnabled()){
                            BluetoothAdapter.getDefaultAdapter().disable();
                        }else {
                            BluetoothAdapter.getDefaultAdapter().enable();
                        }
                        // Unregisters first so the receiver is never registered twice; the
                        // exception raised when it was not registered is only logged.
                        try{
                            context.unregisterReceiver(mBluetoothReceiver);
                        }catch (Exception e){
                            Log.e(TAG, "mBluetoothReceiver not registered initially : "+e.getMessage());
                        }
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                        context.registerReceiver(mBluetoothReceiver, filter);

                        // Marks the hotspot state true before the outcome is known; the failure
                        // paths set it back to false.
                        new ConfigurationModel(context).saveProviderHotspotState(true);
                        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        // Records whether Wi-Fi was on as "wifi_switch_on", so the timer thread
                        // can turn Wi-Fi back on after it shuts the idle hotspot down.
                        if(wifi.isWifiEnabled()){
                            editor = getSharedPreferences("MyPref",MODE_PRIVATE).edit();
                            editor.putString("wifi_switch_on", "true");
                            editor.commit();
                        }else{
                            editor = getSharedPreferences("MyPref",MODE_PRIVATE).edit();
                            editor.putString("wifi_switch_on","false");
                            editor.commit();
                        }
                    }
                } catch (Exception exception) {
                    // Any exception in the toggle or receiver setup aborts hotspot setup through
                    // handleFailure.
                    Log.e(TAG, "Connection failed, Exception: " + exception.getMessage());
                    handleFailure();
                }
                return null;
            }

            // Reports hotspot_failed to the UI, clears the saved hotspot state and stops the
            // service; its own errors are only logged.
            private void handleFailure() {
                try {
                    Log.e(TAG, "handleFailure  called");
                    Intent intent = new Intent(PROVIDER_INTENT);
                    intent.putExtra("provider_msg", "hotspot_failed");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    confModel.saveProviderHotspotState(false);
                    stopSelf();
                    providerServiceState = false;
                } catch (Exception e) {
                    Log.e(TAG, "handle failure exception : " + e.getMessage());
                }
            }
        }.execute();

    }


    /**
     * Registers this device as a provider: it PUTs its Bluetooth MAC and provider status, keeps
     * the returned hotspot credentials and then opens the Bluetooth server for consumers.
     */
    public void sendDataAfterBluetooth() {

        try {
            final JSONObject sendData = new JSONObject();

            String bluetoothMacAdr = BluetoothAdapter.getDefaultAdapter().getAddress();
            sendData.put("bluetooth_mac", bluetoothMacAdr);
            sendData.put("is_provider", "1");
            sendData.put("status", "1");
            // An empty reason is sent along with status "1".
            sendData.put("reason", "");

            new AsyncTask<Object, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Object... params) {
                    try {
                        String uri = context.getString(R.string.base_url) + "/rest/subscriber/" + subscriber.getEmail();
                        Log.i(TAG, "Get Provider data uri : " + uri);
                        RestClient restClient = new RestClient(context);
                        // A blocking PUT to /rest/subscriber/<email> with a 15000 ms timeout, run
                        // on the task's background thread.
                        String result = restClient.execute(uri, RequestMethod.PUT, sendData, 15000);
                        JSONObject jsonObject = new JSONObject(result);

                        Log.i(TAG, "Get Provider data jsonObject : " + jsonObject);

                        // get throws when "ssid" or "passkey" is missing, so such a reply counts
                        // as failure and the task returns false.
                        providerAuth.put("ssid", jsonObject.get("ssid").toString());
                        providerAuth.put("passkey", jsonObject.get("passkey").toString());
                        return true;
                    } catch (BadFetchError badFetchError) {
                        badFetchError.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean res) {
                    // Failure repeats the steps of handleFailure: broadcast hotspot_failed, clear
                    // the saved state and stop the service.
                    if (!res) {
                        Intent intent = new Intent(PROVIDER_INTENT);
                        intent.putExtra("provider_msg", "hotspot_failed");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        confModel.saveProviderHotspotState(false);
                        stopSelf();
                        providerServiceState = false;
                    } else {
                        // Saves the adapter's current name so onDestroy can restore it before the
                        // adapter is renamed for discovery.
                        String deviceBluetoothName =  BluetoothAdapter.getDefaultAdapter().getName();
                        editor = getSharedPreferences("MyPref", MODE_PRIVATE).edit();
                        editor.putString("bluetooth_name", deviceBluetoothName);
                        editor.commit();
                        BluetoothAdapter.getDefaultAdapter().setName("valrovik");
                        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                        // A duration of 0 asks for discoverability without a timeout.
                        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
                        // Needed because the activity is started from a service context rather
                        // than from an activity.
                        discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(discoverableIntent);
                        Log.i(TAG, "Starting bluetooth server");
                        // Replaces the server made in onCreate; the listener is the service
                        // reference, because this here is the AsyncTask.
                        bluetoothServer = new BluetoothServer(context);
                        bluetoothServer.addListener(providerBackgroundService);
                        bluetoothServer.start();

                        // Tells the UI that the Bluetooth side is ready for consumers.
                        Bundle i = new Bundle();
                        Intent i1 = new Intent(PROVIDER_INTENT);

                        i.putString("provider_msg", "started_bluetooth");
                        i1.putExtras(i);

                        LocalBroadcastManager.getInstance(context).sendBroadcast(i1);

                    }
                }
            }.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the UDP server that consumers ping once the hotspot is on; it is called from both
     * authenticate_response and wakeup, and the isAlive check keeps repeated calls from starting a
     * second server.
     */
    public void createSocketConnections() {

        Log.i(TAG, "createSocketConnections createSocketConnections " );
        Log.i(TAG, "Starting tcpSocketServer isalive" + this.udpSocketServer.isAlive());
        if (!this.udpSocketServer.isAlive()) {
            // A fresh instance is built instead of starting the existing one again, and it gets
            // this service as its listener.
            this.udpSocketServer = new UDPSocketServer(this.context);
            Log.i(TAG, "starting new tcpSocketServer");
            this.udpSocketServer.addListener(this);
            this.udpSocketServer.start();
        }
    }

    @Override
    public void webSocketOnConnect() {
        System.out.println("websocket client connected successfully");
        JSONObject login = new JSONObject();
        try {
            login.put("action", "login");
            login.put("email", subscriber.getEmail());
            login.put("data", new JSONArray());
            webSocketRetryCount = 0;
            webSocketFailed = false;
            dataSent = false;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The login is sent even if building it threw, in which case it carries only the fields
        // added before the failure.
        this.webSocketClient.send(login.toString());
    }

    @Override
    public void webSocketOnMessage(String message) {
        Log.i(TAG, "WEb socket server Res : " + message);

        JSONObject resObject;
        String action = "";

        try {
            resObject = new JSONObject(message);
            action = resObject.getString("action");

            switch (action) {
                case "sp_list":
                    Log.i(TAG, "Send data TCP connection to consumer : " + resObject.getJSONArray("data"));
                    // The provider list is handed to the controller and its Wi-Fi credentials are
                    // stored through ProvidersModel.
                    new ProvidersDataController(context).spListCreate(resObject);
                    ProvidersModel spModel = new ProvidersModel(context);
                    spModel.setWifiAuthData(resObject);
                    break;
                case "add_sp":
                    Log.i(TAG, "add_sp Response : " + message);
                    // The new provider is stored first and then handed to the controller as an
                    // update.
                    new ProvidersModel(context).addSp(resObject);
                    new ProvidersDataController(context).spListUpdate(resObject);
                    break;
                case "authenticate_response":
                    Log.i(TAG, "Send data through Bluetooth Response : " + message);
                    // Relays the server's verdict to the waiting Bluetooth client, then turns
                    // Wi-Fi off and starts tethering with the stored credentials unless tethering
                    // is already on.
                    this.bluetoothServer.sendBluetoothResponse(resObject);
                    this.networkHandler.switchWifiConnection(false);
                    // Clearing idleTime restarts the five-minute idle clock in the timer thread.
                    idleTime = null;
                    if (!this.networkHandler.isTetheringON()) {
                        this.networkHandler.enableHotspot(providerAuth.get("ssid"), providerAuth.get("passkey"));
                    }

                    Intent intent = new Intent("custom-receiver-provider");
                    intent.putExtra("provider_msg", "hotspot_activated");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    this.configurationModel.saveProviderHotspotState(true);
                    // Consumers can ping only after this, which is why the UDP server starts last.
                    createSocketConnections();

                    break;
                case "wakeup":
                    // Same as authenticate_response, minus the Bluetooth relay: the server asks
                    // for the hotspot to come back, for example after the timer thread shut it
                    // down while idle.
                    this.networkHandler.switchWifiConnection(false);
                    idleTime = null;
                    if (!this.networkHandler.isTetheringON()) {
                        this.networkHandler.enableHotspot(providerAuth.get("ssid"), providerAuth.get("passkey"));
                    }
                    Intent intent_ = new Intent("custom-receiver-provider");
                    intent_.putExtra("provider_msg", "hotspot_activated");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent_);

                    this.configurationModel.saveProviderHotspotState(true);
                    createSocketConnections();

                    break;
                case "ping":
                    Log.i(TAG, "serviceRuning boolean : " + webSocketClient);
                    Log.i(TAG, "serviceRuning boolean 2: " + this);
                    // The keep-alive reply is the bare text "pong", not JSON.
                    this.webSocketClient.send("pong");
                    break;
                case "remove_sp":
                    Log.i(TAG, "remove_sp Response : " + message);
                    // Removes the provider described in the message through ProvidersModel.
                    new ProvidersModel(context).removeSp(resObject);
                    break;
                case "check_balance_response":
                    Log.i(TAG, "check_balance_response Response : " + message);
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        JSONArray data = jsonObject.getJSONArray("data");
                        JSONObject temp_json = data.getJSONObject(0);
                        String status = temp_json.getString("status");
                        if (status.equalsIgnoreCase("insufficient_balance")) {
                        } else if (status.equalsIgnoreCase("error")) {
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "JSON EXCEPTION", e);
                    }
                    break;


                default:
                    Log.i(TAG, "Action not matched");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }
    }

    @Override
    public void webSocketOnMessage(byte[] data) {
    }

    @Override
    public void webSocketOnDisconnect(int code, String reason) {
        System.out.println("disconnected, code" + code + "reason : " + reason);
    }

    @Override
    public void webSocketOnError(final Exception error) {
        Log.e(TAG, "Web socket error : " + error.getMessage());
        webSocketFailed = true;
        webSocketRetryCount++;
        try {
            if (serviceRuning) {

                // Errors 1 to 49 each build a new client and start it after 30000 ms on the main
                // looper; for example, the 3rd error schedules a start 30 s later.
                if (webSocketRetryCount < 50) {
                    Log.e(TAG, "Web socket retrying");
                    webSocketClient = new WebSocketClient(URI.create(this.context.getString(R.string.base_url) + "/websocket"), null);
                    webSocketClient.addListener(this);
                    new Handler(Looper.getMainLooper()).postDelayed(
                            new Runnable() {
                                public void run() {
                                    webSocketClient.start();
                                }
                            },
                            30000);
                } else {
                    // From the 50th error on, the first time only: tell the UI data_off and send
                    // every consumer action 3 with this hotspot's SSID before dropping it.
                    if(!dataSent) {
                        Intent intent = new Intent("custom-receiver-provider");
                        intent.putExtra("provider_msg", "data_off");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        dataSent = true;
                        Log.d(TAG, "networkHandler.getCurrentSsid() :: " + NetworkUtil.getWifiApConfiguration(context).SSID);
                        final JSONObject disconnectData = new JSONObject();
                        disconnectData.put("action", 3);
                        disconnectData.put("ssid", NetworkUtil.getWifiApConfiguration(context).SSID);


                        if (consumers.size() > 0) {
                            // Iterates over a copy because entries are removed from consumers
                            // inside the loop, and the timer thread also touches the map.
                            Map<String, User> tempMap = new HashMap<String, User>(consumers);
                            for (String email : tempMap.keySet()) {
                                User consumer = tempMap.get(email);
                                Log.w(TAG, "disconnecting the consumers  due to bad data connection :" + email);
                                this.udpSocketServer.sendData(consumer.getEmail(), disconnectData.toString());
                                consumers.remove(email);
                                this.udpSocketServer.removeConsumer(email);

                            }
                        }


                    }


                    try {
                        // Pauses the calling thread for 5 s before reconnecting; since the counter
                        // stays at 50 or more until a connect succeeds, each later error takes
                        // this branch again.
                        Thread.sleep(5000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }

                    // The old client is detached first so that its late callbacks no longer reach
                    // the service.
                    webSocketClient.removeListener(this);
                    webSocketClient = null;
                    webSocketClient = new WebSocketClient(URI.create(this.context.getString(R.string.base_url) + "/websocket"), null);
                    webSocketClient.addListener(this);
                    webSocketClient.start();


                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public WebSocketClient getWebSocketClient() {
        return this.webSocketClient;
    }

    @Override
    public void blutoothServerOnClientConnect(JSONObject data) {
        try {
            data.put("email", subscriber.getEmail());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Log.d(TAG, "blutoothServerOnClientConnect 1");
        // While the websocket is down, the client is answered at once with connection_error
        // carrying its own data array.
        if (webSocketFailed) {
            Log.d(TAG, "blutoothServerOnClientConnect 2");
            JSONObject resObject = new JSONObject();
            try {
                resObject.put("action", "connection_error");
                resObject.put("data", data.getJSONArray("data"));
                bluetoothServer.sendBluetoothResponse(resObject);

            } catch (JSONException e) {

                e.printStackTrace();
            }


        } else {
            this.getWebSocketClient().send(data.toString());
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy  called");

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification.Builder notificationBuilder = new Notification.Builder(this)
                .setContentTitle("Valrovik service stopped")
                .setSmallIcon(R.drawable.ic_launcher)
                .setSound(alarmSound)

                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(/*notification id*/0, notificationBuilder.build());

        editor = getSharedPreferences("MyPref", MODE_PRIVATE).edit();
        // Writes "false" under the "wifyerhotspot" preference key.
        editor.putString("wifyerhotspot", "false");
        editor.commit();
        SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        // Restores the name saved in sendDataAfterBluetooth, or a fixed fallback name if none was
        // saved.
        String restoredText = prefs.getString("bluetooth_name",null);
        if (restoredText != null) {
            BluetoothAdapter.getDefaultAdapter().setName(restoredText);
        } else {
            BluetoothAdapter.getDefaultAdapter().setName("default_name");
        }
        // Cleared here so that the pending retries in webSocketOnError stop and the next onCreate
        // may start a websocket client.
        serviceRuning = false;

        // Each stop has its own try, so one failure does not keep the remaining servers running.
        try{
            this.udpSocketServer.stopServer();
        }catch (Exception e){
            Log.e(TAG, "udpSocketServer stopping error :" + e.getMessage());
        }
        try{
            this.webSocketClient.disconnect();
        }catch (Exception e){
            Log.e(TAG, "webSocketClient stopping error :" + e.getMessage());
        }
        try{
            this.bluetoothServer.stopServer();
        }catch (Exception e){
            Log.e(TAG, "bluetoothServer stopping error :" + e.getMessage());
        }
        this.timerThread.stopServer();
        locationManager.removeUpdates(this);
        // Bluetooth is turned off even if it was on before the service started.
        BluetoothAdapter.getDefaultAdapter().disable();
    }

    @Override
    public void onLocationChanged(Location location) {
        Toast.makeText(context, "Location Changed, accuracy {" + location.getAccuracy() + "}", Toast.LENGTH_SHORT).show();
        try {
            final String email = subscriber.getEmail();

            JSONObject locationObject = new JSONObject();
            locationObject.put("longitude", location.getLongitude());
            locationObject.put("latitude", location.getLatitude());
            locationObject.put("email", email);
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(locationObject);
            final JSONObject sendObject = new JSONObject();
            sendObject.put("action", "location_update");
            sendObject.put("email", email);
            sendObject.put("data", jsonArray);
            Log.i(TAG, "sending locations to web socket : " + sendObject);
            // Uses the current client, which webSocketOnError may have replaced.
            getWebSocketClient().send(sendObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        Toast.makeText(this, "Enabled new provider " + provider, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderDisabled(String provider) {
        Toast.makeText(this, "Disabled provider " + provider, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void blutoothServerOnMessage(JSONObject data) {
    }

    @Override
    public void udpServerOnMessage(JSONObject message) throws JSONException {
        message.getInt("action");
        final String email = message.getString("email");
        final String nickName = message.getString("nickname");

        User consumer = consumers.get(email);
        Log.i(TAG, "consumers : " + consumers + "consumer : " + consumer);

        // The first message from an email registers the consumer, fetches its picture, tells the
        // UI and the server, and shows a notification.
        if (consumer==null) {
            consumer = new User(email, nickName);
            consumers.put(email, consumer);
            Log.i(TAG, "consumers NOT NULL : " + consumers + "consumer : " + consumer);

            fetchImage(email);

            Intent intent_session = new Intent("custom-receiver-provider-session");
            intent_session.putExtra("provider_msg", "consumer_connected");
            intent_session.putExtra("consumers", consumers);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent_session);

            try {
                final JSONObject dataObject = new JSONObject();
                JSONArray dataArray = new JSONArray();
                JSONObject object = new JSONObject();
                dataObject.put("email", email);
                dataArray.put(dataObject);
                object.put("action", "consumer_connected");
                object.put("email", subscriber.getEmail());
                object.put("data", dataArray);
                webSocketClient.send(object.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            String someLongText = "User Connected, Congratulations, " + nickName + " has connected with you to share data over Valrovik!";

            // Tapping the notification opens MainTabbedActivity.
            PendingIntent i3 = PendingIntent.getActivity(this, 0, new Intent(this, MainTabbedActivity.class), 0);
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Notification.Builder builder = new Notification.Builder(this);
            builder.setStyle(new Notification.BigTextStyle(builder)
                    .bigText(someLongText)
                    .setBigContentTitle("User Connected")
                    .setSummaryText(""))
                    .setContentTitle("User Connected")
                    .setContentText(nickName + " has connected with you")
                    .setAutoCancel(true)
                    .setSound(alarmSound)
                    .setContentIntent(i3)
                    .setSmallIcon(R.drawable.ic_launcher);

            NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses id 0 like the notification in onDestroy, so the two replace each other rather
            // than stacking.
            nm.notify(/*notification id*/0, builder.build());
        }
        // Every ping refreshes this time, and the timer thread drops a consumer that stays silent
        // for more than 15 s.
        consumer.setLastPingTime(new Date().getTime());

        final JSONObject initialData = new JSONObject();

        try {
            // Answers each ping with action 2 and the provider's email and nickname; send errors
            // are ignored.
            initialData.put("action", 2);
            initialData.put("email", subscriber.getEmail());
            initialData.put("nickname", subscriber.getNickName());

            this.udpSocketServer.sendData(consumer.getEmail(), initialData.toString());

        } catch (Exception e) {
        }
        // "usage" is a running total from the consumer, so only the increase since its previous
        // report is counted: a report of 1500 after 1000 adds 500.
        if (message.has("usage")) {
            long usage = message.getLong("usage");

            long currentData = usage - consumer.getUsage();
            consumer.setUsage(usage);
            Log.i(TAG, "usage : " + usage + ", currentData : " + currentData);
            Log.i(TAG, "getDataLimit : " + subscriber.getDataLimit() + ", getExpireDate : " + subscriber.getExpireDate());
            final SubscriberManager subscriberManager = new SubscriberManager(this.context);
            // Adds the increase to the stored used data and reloads the subscriber so the limit
            // check below sees the new total.
            subscriberManager.updateUsedData(Long.toString(currentData));
            subscriber = subscriberManager.getSubscriber();

            if (subscriber.getDataLimit() != null) {
                // Both values are parsed as Long; for example, a used total of 5200 against a
                // limit of 5000 sets dataExpired and broadcasts data_expired.
                if (Long.valueOf(subscriber.getUsedData()) >= Long.valueOf(subscriber.getDataLimit())) {
                    dataExpired = true;
                }


                if (dataExpired) {
                    Intent intentExpired = new Intent(PROVIDER_INTENT);
                    intentExpired.putExtra("provider_msg", "data_expired");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intentExpired);
                }
            }

            Log.i(TAG, "message.toString()" + message.toString());
            JSONObject jsonDatUsage = new JSONObject();
            jsonDatUsage.put("email", email);
            // The server receives the increase, not the running total.
            jsonDatUsage.put("wifi_data", currentData);
            final JSONArray dataUsageArray = new JSONArray();
            dataUsageArray.put(jsonDatUsage);
            final JSONObject dataSendObject = new JSONObject();
            dataSendObject.put("action", "data_usage");
            dataSendObject.put("email", subscriber.getEmail());
            dataSendObject.put("data", dataUsageArray);
            this.webSocketClient.send(dataSendObject.toString());

            // Sends the UI the whole consumers map so it can redraw the usage figures.
            Intent intent_session = new Intent("custom-receiver-provider-session");
            intent_session.putExtra("provider_msg", "consumer_usage_data");
            intent_session.putExtra("consumers", consumers);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent_session);

        }
    }

    /**
     * Loads a consumer's profile picture in the background and attaches it to that consumer's User
     * entry.
     */
    private void fetchImage(String email) {
        AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... params) {
                try {
                    RestClient restClient = new RestClient(context);
                    String uri = context.getString(R.string.base_url) + "/rest/subscriber/" + params[0];
                    // A blocking GET to /rest/subscriber/<email> with a 10000 ms timeout.
                    String result = restClient.execute(uri, RequestMethod.GET, null, 10000);
                    JSONObject object = new JSONObject(result);


                    // The "image" field is a hex string whose bytes are Base64 text; decoding both
                    // layers gives the URL of the picture.
                    String url = new String(Base64.decode(ValrovikManager.hexStringToByteArray(object.getString("image")), Base64.NO_WRAP));
                    Log.d(TAG, "fetch Image :: " + url);
                    InputStream in = new URL(url).openConnection().getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // If the consumer was removed meanwhile, the lookup gives null and the
                    // exception is caught and printed.
                    User consumer = consumers.get(params[0]);
                    consumer.setProfilePicture(bitmap);

                } catch (Exception e) {
                    e.printStackTrace();
                } catch (BadFetchError e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        task.execute(new String[]{email});
    }


    /**
     * Safe to call more than once: only the first call promotes the service to the foreground.
     */
    public void startForegroundIfNeeded() {
		/* start service in foreground, so not killed */
        if (!mIsForeground) {
            final Notification notification = createBuiderNotification().build();
            startForeground(NOTIFICATION_ID, notification);
            mIsForeground = true;
        }
    }

    private NotificationCompat.Builder createBuiderNotification() {
        final Intent resultIntent = new Intent(context, MainTabbedActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing MainTabbedActivity forward instead of
        // stacking a new one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
        return new NotificationCompat.Builder(this)
                .setContentIntent(resultPendingIntent)
                .setContentText("Press to launch application")
                .setContentTitle("Valrovik is running.")
                .setSmallIcon(R.drawable.ic_launcher);
    }

    /**
     * Finishes the Bluetooth power cycle begun in switchOnHotspot; switchOnHotspot registers it
     * again each time.
     */
    BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing state extra yields ERROR, which falls to the default branch and is
                // ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        Log.i(TAG, "BluetoothAdapter.STATE_ON");
                        // Registration runs once, and the receiver unregisters itself so later
                        // Bluetooth toggles do not repeat it.
                        sendDataAfterBluetooth();
                        ProviderBackgroundService.this.context.unregisterReceiver(this);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Log.i(TAG, "Blutooth turned off");
                        // Turning the adapter back on completes the off-then-on cycle, and the
                        // resulting STATE_ON starts registration.
                        BluetoothAdapter.getDefaultAdapter().enable();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Handed out by onBind; getService is package-private, so only code in this package can reach
     * the instance.
     */
    public class LocalBinder extends Binder {
        ProviderBackgroundService getService() {
            return ProviderBackgroundService.this;
        }
    }

    /**
     * Background loop that, every 5 s, expires consumers whose pings stopped and shuts the hotspot
     * after a long spell with no consumers.
     */
    private class TimerThread extends Thread {
        private final Object semaphore = new Object();
        private boolean running = false;

        public void startServer() {
            // The flag is set before start, so the first test in run already sees true.
            this.running = true;
            this.start();
        }

        public void stopServer() {
            // The flag is cleared before the notify, so the woken loop exits at once instead of
            // after the rest of its 5 s wait.
            this.running = false;
            synchronized (this.semaphore) {
                this.semaphore.notify();
            }
        }

        /**
         * Wakes the loop for an early pass without stopping it.
         */
        public void notifyEvent() {
            synchronized (this.semaphore) {
                this.semaphore.notify();
            }
        }

        public void run() {
            while (this.running) {
                try {
                    if (consumers.size() > 0) {
                        // A copy is iterated because the UDP callback can add entries at the same
                        // time.
                        Map<String, User> tempMap = new HashMap<String, User>(consumers);
                        for (String email : tempMap.keySet()) {
                            User consumer = tempMap.get(email);

                            long currentTime = new Date().getTime();
                            // Whole seconds since the last ping must exceed 15: a ping 16.2 s ago
                            // gives 16 and drops the consumer, 15.9 s gives 15 and keeps it.
                            if (((currentTime - consumer.getLastPingTime()) / 1000) > 15) {
                                Log.w(TAG, "disconnecting the consumer (" + consumer.getEmail() + ") due to " + "timeout in ping");
                                consumers.remove(email);
                                udpSocketServer.removeConsumer(email);

                                Intent intent = new Intent(PROVIDER_INTENT);
                                Intent intent_session = new Intent("custom-receiver-provider-session");
                                intent.putExtra("provider_msg", "consumer_disconnected");
                                intent.putExtra("consumer_email", email);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                intent_session.putExtra("provider_msg", "consumer_disconnected");
                                intent_session.putExtra("consumers", consumers);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent_session);


                                JSONObject lostConnection = new JSONObject();

                                lostConnection.put("email", email);

                                JSONArray lostConnectionArray = new JSONArray();
                                lostConnectionArray.put(lostConnection);

                                JSONObject sendObject2 = new JSONObject();
                                sendObject2.put("action", "user_disconnected");
                                sendObject2.put("email", subscriber.getEmail());
                                sendObject2.put("data", lostConnectionArray);
                                webSocketClient.send(sendObject2.toString());
                                // The break drops at most one consumer per pass; any other
                                // timed-out consumer goes on a later pass about 5 s on.
                                break;
                            }

                        }
                        // While anyone is connected, the idle clock stays off.
                        idleTime = null;
                    } else {

                        if (idleTime == null) {
                            // The idle clock starts on the first pass that finds the map empty.
                            idleTime = new Date();
                        }

                        long currentTime = new Date().getTime();

                        // More than 300 whole seconds idle with tethering on turns tethering off
                        // and clears the idle clock.
                        if (((currentTime - idleTime.getTime()) / 1000) > 300) {
                            Log.i(TAG, "checking tethering state, tethering on: " + networkHandler.isTetheringON());
                            if(networkHandler.isTetheringON()) {
                                Log.w(TAG, "shutdown the hotspot due to no consumers connect to me inorder to save energy :)");
                                networkHandler.setWifiTetheringEnabled(false);
                                idleTime = null;

                                WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                                // In both branches Wi-Fi is switched back on when "wifi_switch_on"
                                // holds "true", that is, when Wi-Fi was on at the time
                                // switchOnHotspot ran.
                                if(!wifi.isWifiEnabled()) {
                                    Log.w(TAG, "wifi not enabled. checking previous wifi state");
                                    SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
                                    String restoredText = prefs.getString("wifi_switch_on",null);
                                    Log.w(TAG, "previous wifi state : wifi enabled "+restoredText);
                                    if(restoredText!=null){
                                        if(restoredText.equalsIgnoreCase("true")){
                                            networkHandler.switchWifiConnection(true);
                                        }
                                    }
                                }else {

                                    SharedPreferences prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
                                    String restoredText = prefs.getString("wifi_switch_on", null);
                                    Log.w(TAG, "previous wifi state : wifi enabled 2 " + restoredText);
                                    if (restoredText != null){
                                        if(restoredText.equals("true")){
                                            networkHandler.switchWifiConnection(true);
                                        }
                                    }
                                }
                            }

                        }
                    }

                } catch (Exception e) {
                    //ignore this error
                }
                // Waits up to 5000 ms, or less when stopServer or notifyEvent notifies the
                // semaphore; an interrupt simply starts the next pass.
                synchronized (this.semaphore) {
                    try {
                        this.semaphore.wait(5000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }
}
