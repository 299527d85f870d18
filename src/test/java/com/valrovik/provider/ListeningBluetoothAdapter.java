package com.valrovik.provider;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Robolectric's adapter, keeping the last listening server socket so a test can connect a device to it. */
@Implements(BluetoothAdapter.class)
public class ListeningBluetoothAdapter extends ShadowBluetoothAdapter {

    static volatile BluetoothServerSocket listening;

    @Implementation
    @Override
    protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
        return listening = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
    }
}
