/*
 * Drives a Wi-Fi client that looks for hotspots whose SSIDs are keys in the service's SP detail
 * map and joins them, using the map value as the pre-shared key. onReceive dispatches on the
 * broadcast action: Wi-Fi enabled starts a scan, scan results feed createConnection, and
 * supplicant state changes confirm the link, drop unknown networks or reconnect. Progress is
 * reported to ConsumerBackgroundService through setState and notifyEvent. scanCount is shared by
 * several handlers; once it reaches 60, Wi-Fi is turned off, the receiver unregisters itself and a
 * "wifi_empty_scan" local broadcast is sent. Connecting from scan results waits until
 * BluetoothConnectivityReceiver.BLUETOOTH_DATA_PASSED is true.
 */
package com.valrovik.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.valrovik.service.ConsumerBackgroundService;
import com.valrovik.util.ClientState;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HotspotClientDetectReceiver extends BroadcastReceiver {
    private static final String TAG = "HotspotClientDetectReceiver";
    public Context context;
    public WifiManager wifiManager;//to configure the WiFi connection
    public ConnectivityManager connectivityManager;
    public NetworkInfo mWifi;
    public WifiInfo wifiInfo;
    public List<ScanResult> wifiScanResults;
    /**
     * Unquoted SSID picked by the last connection attempt. When Wi-Fi is enabled, it decides
     * whether the client state is reset to WIFI_SCANNING.
     */
    private String prospectSSID;
    private ConsumerBackgroundService consumerService;
    /**
     * SSID of the last network reported as WIFI_CONNECTED, kept as getConnectionInfo returns it
     * (possibly quoted). It stops repeat notifyEvent calls for the same network.
     */
    private String connectedSSID;
    /**
     * Counts scan-result broadcasts, SCANNING supplicant events and unsuccessful createConnection
     * passes together. It is reset to 0 only when a known SSID completes; for example, 59 earlier
     * events plus one more reach 60 and shut the search down.
     */
    private int scanCount = 0;

    /**
     * Scan results start as an empty list, so createConnection can sort them even before the first
     * scan arrives.
     */
    public HotspotClientDetectReceiver(ConsumerBackgroundService consumerService) {
        this.consumerService = consumerService;
        wifiScanResults = new ArrayList<>();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Context, managers and connection info are refreshed on every broadcast; connectWifi and
        // the shutdown paths rely on the stored context.
        this.context = context;


        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        wifiInfo = wifiManager.getConnectionInfo();
        String action = intent.getAction();
        switch (action) {
            case WifiManager.WIFI_STATE_CHANGED_ACTION: /** Network state change like Enabled / disabled  */
                Log.d(TAG, "current wifi state : " + wifiManager.getWifiState());
                if (WifiManager.WIFI_STATE_ENABLED == wifiManager.getWifiState()) {
                    Log.d(TAG, "Wifi Enabled WIFI_STATE_ENABLED");
                    /** if it's not configured wifi, then re run discovery*/

                    if (prospectSSID != null && prospectSSID.equalsIgnoreCase(wifiManager.getConnectionInfo().getSSID().replace("\"", ""))) {
                        // The connected network already matches the last chosen hotspot, so only a
                        // fresh scan is requested and the client state is left as it is.
                        wifiManager.startScan();
                        Log.d(TAG, "Wifi Enabled WIFI_STATE_ENABLED1");
                    } else {
                        Log.d(TAG, "Wifi Enabled WIFI_STATE_ENABLED2");
                        // The state is set to WIFI_SCANNING before scanning, so that the
                        // scan-results branch acts on the next results.
                        consumerService.setState(ClientState.WIFI_SCANNING);
                        consumerService.notifyEvent();
                        wifiManager.startScan();
                    }
                } else {
                    // Every Wi-Fi state other than enabled, including the enabling and disabling
                    // transitions, is reported as disconnected.
                    consumerService.setState(ClientState.WIFI_DISCONNECTED);
                }
                break;
            case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION: /** Scan results available */


                scanCount++;
                Log.d(TAG, "scanCount :" + scanCount);
                if (scanCount >= 60) {
                    wifiManager.setWifiEnabled(false);
                    // Unregistering stops further broadcasts to this instance, and the break skips
                    // the current results.
                    context.unregisterReceiver(this);

                    Intent emptyScanIntent = new Intent("custom-receiver-consumer");
                    emptyScanIntent.putExtra("consumer_service", "wifi_empty_scan");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(emptyScanIntent);
                    break;
                }
                Log.d(TAG, "scanning for new wifi hotspots");

                Log.d(TAG, "SCAN_RESULTS_AVAILABLE_ACTION :- " + consumerService.getState() + "blutooth data: " + BluetoothConnectivityReceiver.BLUETOOTH_DATA_PASSED);

                wifiScanResults = wifiManager.getScanResults();


                // Results are used only while scanning or while Wi-Fi is neither connected nor
                // connecting, so scans during a live connection are ignored.
                if (consumerService.getState() == ClientState.WIFI_SCANNING ||
                        !mWifi.isConnectedOrConnecting()) { // IF received from scanning
                    if (wifiScanResults.isEmpty()) {
                        Intent i = new Intent("custom-receiver-consumer");
                        i.putExtra("consumer_service", "wifi_empty_scan");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                    } else {
                        // Until the flag is true, non-empty results are ignored and no follow-up
                        // scan is started from here.
                        if (BluetoothConnectivityReceiver.BLUETOOTH_DATA_PASSED) {
                            createConnection();
                            consumerService.notifyEvent();
                        }
                    }
                }
                break;
            case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION: /** Supplicant state changed */
                supplicantStateChangeAction(intent);
                break;
            case WifiManager.NETWORK_STATE_CHANGED_ACTION: /** Network connectivity changed */
                Log.d(TAG, "is connected :- " + mWifi.isConnected());
                if (mWifi.isConnected()) {
                    Log.i(TAG, "connected to SSID :- " + wifiManager.getConnectionInfo().getSSID());
                }
                break;
            default:
                Log.d(TAG, "unhandle event " + action);

        }
    }

    /**
     * Reacts to the new supplicant state from the intent extra. COMPLETED keeps or rejects the
     * current network, DISCONNECTED reconnects after a drop from WIFI_CONNECTED, and SCANNING
     * counts toward the 60-event limit.
     */
    private void supplicantStateChangeAction(Intent intent) {
        SupplicantState supplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
        Log.d(TAG, "supplicantState : " + supplicantState + "\t\tclient state :- " + consumerService.getState());
        switch (supplicantState) {
            case COMPLETED:
                Log.d(TAG, "connected ssid : " + wifiManager.getConnectionInfo().getSSID());
                for (String KEY : consumerService.getSpDetailMap().keySet()) {
                    Log.i(TAG, "KEY KEY :: " + KEY);
                }
                // The SSID is matched after stripping quotes, because the map keys are unquoted. A
                // match resets scanCount to 0.
                if (consumerService.getSpDetailMap().containsKey(wifiManager.getConnectionInfo().getSSID().replace("\"", ""))) {
                    scanCount = 0;
                    // WIFI_CONNECTED and notifyEvent fire once per network; repeated COMPLETED
                    // events for the same SSID are skipped.
                    if (consumerService.getState() != ClientState.WIFI_CONNECTED
                            || connectedSSID == null
                            || !connectedSSID.equalsIgnoreCase(wifiManager.getConnectionInfo().getSSID())) {
                        consumerService.setState(ClientState.WIFI_CONNECTED);
                        connectedSSID = wifiManager.getConnectionInfo().getSSID();
                        consumerService.notifyEvent();
                    }
                } else {
                    Log.d(TAG, "disable ssid : " + wifiManager.getConnectionInfo().getSSID());
                    // A network that is not in the SP map is disabled and disconnected, and the
                    // client goes back to WIFI_SCANNING.
                    if (wifiManager.getConfiguredNetworks() != null) {
                        wifiManager.disableNetwork(wifiManager.getConnectionInfo().getNetworkId());
                        wifiManager.disconnect();
                    }
                    consumerService.setState(ClientState.WIFI_SCANNING);
                }
                break;
            case DISCONNECTED:
                // wifiInfo here is the snapshot taken in onReceive before this method was called.
                Log.d(TAG, "disconnected ssid : " + wifiInfo.getSSID() + "state: " + consumerService.getState());
                // Only a drop from WIFI_CONNECTED triggers an immediate reconnect attempt, using
                // the last stored scan results.
                if (consumerService.getState() == ClientState.WIFI_CONNECTED) {
                    Log.d(TAG, "connecting after disconnecting ");
                    consumerService.setState(ClientState.WIFI_SCANNING);
                    createConnection();
                }
                break;
            case SCANNING:
                scanCount++;
                Log.d(TAG, "scanCount :" + scanCount);
                if (scanCount >= 60) {
                    wifiManager.setWifiEnabled(false);
                    context.unregisterReceiver(this);

                    Intent emptyScanIntent = new Intent("custom-receiver-consumer");
                    emptyScanIntent.putExtra("consumer_service", "wifi_empty_scan");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(emptyScanIntent);
                    break;
                }
                Log.d(TAG, "scanning for new wifi hotspots");
            // SCANNING falls through to default, which does nothing.
            default:
        }
    }

    /**
     * Tries saved configurations first, then the latest scan results sorted strongest first, and
     * calls connectWifi for the first SSID found in the SP map. If nothing matches, scanCount
     * grows and a new scan is requested; if the count has already reached 60, Wi-Fi is disabled
     * instead and an empty-scan broadcast is sent.
     */
    private void createConnection() {
        Comparator<ScanResult> comparator = new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult o1, ScanResult o2) {
                // Sorts in descending order of signal level: levels -40 and -70 compare as -1, so
                // -40 comes first.
                return (o1.level > o2.level ? -1 : (o1.level == o2.level ? 0 : 1));
            }
        };

        /** Sort scan result via created comparator */
        Collections.sort(wifiScanResults, comparator);

        boolean isHotspotFound = false;
        try {
            // Saved networks whose quoted SSID ends in "_dasp" are tried first, even when they are
            // absent from the current scan. Any exception, such as a null list, is logged and the
            // scan results are tried next.
            List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration i : list) {
                if (i.SSID.endsWith("_dasp\"")) {
                    String resultSSID = i.SSID.replace("\"", "");
                    if (consumerService.getSpDetailMap().containsKey(resultSSID)) {
                        isHotspotFound = true;
                        prospectSSID = resultSSID;
                        connectWifi(resultSSID, consumerService.getSpDetailMap().get(resultSSID));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Wifi configuration + " + e.getMessage());
        }


        if (!isHotspotFound) {
            if (scanCount >= 60) {
                wifiManager.setWifiEnabled(false);
                context.unregisterReceiver(this);
                Intent emptyScanIntent = new Intent("custom-receiver-consumer");
                emptyScanIntent.putExtra("consumer_service", "wifi_empty_scan");
                LocalBroadcastManager.getInstance(context).sendBroadcast(emptyScanIntent);
                return;
            }
            // The list is sorted, so the first match is the strongest known hotspot.
            for (ScanResult accessPoint : wifiScanResults) {
                Log.i(TAG, "SSID = " + accessPoint.SSID + " \t\tBSSID = " + accessPoint.BSSID + "\t\tLevel = " + accessPoint.level);
                String resultSSID = accessPoint.SSID.replace("\"", "");

                if (consumerService.getSpDetailMap().containsKey(resultSSID)) {
                    isHotspotFound = true;
                    prospectSSID = resultSSID;
                    connectWifi(resultSSID, consumerService.getSpDetailMap().get(resultSSID));
                    break;
                }
            }
            // Incremented after this loop even when a hotspot was found in the scan results.
            scanCount++;
            Log.d(TAG, "scanCount a :" + scanCount);
        }
        // A rescan is requested only when neither pass found a hotspot; its results come back
        // through SCAN_RESULTS_AVAILABLE_ACTION.
        if (!isHotspotFound) {
            wifiManager.startScan();
        }
    }

    /**
     * Sets WIFI_CONNECTING, then builds a configuration with the SSID and key wrapped in quotes as
     * WifiConfiguration expects. It adds and saves the configuration and enables it with
     * disableOthers true, so the device moves to this network.
     */
    private void connectWifi(String ssid, String passkey) {
        consumerService.setState(ClientState.WIFI_CONNECTING);
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = String.format("\"%s\"", ssid);
        wifiConfig.preSharedKey = String.format("\"%s\"", passkey);
        wifiConfig.priority = 100;
        Log.i(TAG, "Connecting to ssid : " + ssid);
        // Reflection sets ipAssignment to the enum constant named DHCP when that public field
        // exists; if it does not, the loop changes nothing.
        Field[] ifields = WifiConfiguration.class.getFields();
        for (Field ifield : ifields) {
            if (ifield.getName().equalsIgnoreCase("ipAssignment")) {
                Object[] enumValues = ifield.getType().getEnumConstants();
                for (Object val : enumValues) {
                    if (val.toString().equalsIgnoreCase("DHCP")) {
                        try {
                            ifield.set(wifiConfig, val);
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Log.i(TAG, "Erlier connected ssid : " + wifiInfo.getSSID());

        int netId = wifiManager.addNetwork(wifiConfig);
        wifiManager.saveConfiguration();
        wifiManager.enableNetwork(netId, true);
    }
}
