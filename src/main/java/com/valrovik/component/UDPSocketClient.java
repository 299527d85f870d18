/*
 * Runs a background thread that waits until Wi-Fi has an IP address, binds a UDP socket on port
 * 9876 and tells listeners it is connected. It then hands every received datagram, as a string, to
 * each listener until stopServer clears running. sendData uses its own short-lived socket to send
 * to the same port on the DHCP gateway address. startConnection must be called only once, because
 * a Thread can be started only once.
 */
package com.valrovik.component;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class UDPSocketClient extends Thread {
    private static String TAG = "UDPSocketClient";
    private static final int SERVERPORT = 9876;
    /**
     * volatile so that a stopServer call from another thread is seen by the loops in run.
     */
    private volatile boolean running = false;
    Context context;
    DatagramSocket serverSocket;
    private List<UDPClientSocketListener> listeners = new ArrayList<UDPClientSocketListener>();

    public UDPSocketClient(Context context) {
        this.context = context;
    }

    public void startConnection() {
        this.running = true;
        this.start();
    }

    public void run() {
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
            // Wait for DHCP assignment
             while (ip.equals("0.0.0.0") && running) {
                ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
                Log.d(TAG, "Connected IP -: " + ip);
                 try {
                     Thread.sleep(500);
                 } catch (InterruptedException e) {
                     e.printStackTrace();
                 }
            }
            Log.i(TAG, "DHCP assigned ip address (" + ip + ")");
            // If stopServer ran during the wait, no socket is created.
            if (running) {
                serverSocket = new DatagramSocket(SERVERPORT);
            }
        } catch (SocketException e) {
            Log.e(TAG, "UDP socket create exception : " + e.getMessage());
            running = false;
        }

        // Listeners are told of a connection even when socket creation failed or was stopped;
        // running is then false, so the receive loop is skipped.
        for (UDPClientSocketListener l : listeners) {
            l.udpClientOnConnect();
        }

        // One buffer is reused for every packet. The string is built from each packet's offset and
        // length, so bytes left over from a longer earlier packet are not included.
        byte[] receiveData = new byte[1024];
        while (running) {
            try {
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                serverSocket.receive(receivePacket);
                // The timeout takes effect from the second receive on, after which an idle socket
                // throws SocketTimeoutException every 10 s and running is checked again.
                serverSocket.setSoTimeout(10000);
                String sentence = new String(receivePacket.getData(), receivePacket.getOffset(), receivePacket.getLength());
                Log.i(TAG, "RECEIVED: " + sentence.toString());
                for (UDPClientSocketListener l : listeners) {
                    l.udpClientOnMessage(sentence);
                }
            } catch (SocketTimeoutException e) {
                Log.w(TAG, "SocketTimeoutException : " + e.getMessage());
            } catch (SocketException e) {
                Log.e(TAG, "SocketException : " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!running) {
            try {
                serverSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.e(TAG, "Stopped UDP CLIENT");
        }
        this.interrupt();
    }

    /**
     * A fresh socket is opened and closed for each message; failures are logged, not thrown.
     */
    public void sendData(String msg) {
        Log.d(TAG, "going to send data " + msg);
        try {
            DatagramSocket clientSocket = new DatagramSocket();
            InetAddress IPAddress = InetAddress.getByName(getWifiIp());
            byte[] sendData = msg.getBytes();
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, IPAddress, SERVERPORT);
            try {
                clientSocket.send(sendPacket);
            } finally {
                clientSocket.close();
            }
        } catch (Exception ex) {
            Log.e(TAG, "exception occure while sending message to SP " + ex.getMessage());
        }
    }

    /**
     * Returns the DHCP gateway in dotted form, or null if reading the DHCP info threw.
     */
    private String getWifiIp() throws SocketException {
        WifiManager wm = null;
        String localIpAddress = null;
        try {
            wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            DhcpInfo dhcp = wm.getDhcpInfo();
            localIpAddress = Formatter.formatIpAddress(dhcp.gateway);
            Log.d(TAG, "gateway (" + dhcp.gateway + ") ip_address (" + dhcp.ipAddress + ") server_ip_address ("
                            + dhcp.serverAddress + ")"
            );
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return localIpAddress;
    }

    public void addListener(UDPClientSocketListener listener) {
        listeners.add(listener);
    }

    public void removeListener(UDPClientSocketListener listener) {
        listeners.remove(listener);
    }

    public List<UDPClientSocketListener> getListeners() {
        return listeners;
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * Closing the socket unblocks a pending receive so the run loop can exit.
     */
    public boolean stopServer() {
        this.running = false;
        if (serverSocket != null)
            serverSocket.close();
        Log.e(TAG, "TCP CLIENT STOPPED");
        return true;
    }

    /**
     * Both callbacks run on the client thread, not on the caller's thread.
     */
    public interface UDPClientSocketListener {
        void udpClientOnMessage(String message);

        void udpClientOnConnect();

    }

}
