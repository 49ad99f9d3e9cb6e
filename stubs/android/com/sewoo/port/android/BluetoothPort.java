// Stand-in for the Bluetooth port of the Sewoo label printer SDK (com.sewoo.port.android), which
// no package registry serves: written only from how this app calls it. The printer is a device:
// connect() checks the address against the paired devices of the default Bluetooth adapter and
// records the connection; nothing is sent over the air.
package com.sewoo.port.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.IOException;
import java.util.Set;

public class BluetoothPort {

    private static final String TAG = "BluetoothPort";
    private static BluetoothPort instance;

    /** Address of the connected printer, null while not connected. */
    private volatile String address;

    private BluetoothPort() {
    }

    public static synchronized BluetoothPort getInstance() {
        if (instance == null) instance = new BluetoothPort();
        return instance;
    }

    /**
     * Throws IOException when there is no Bluetooth adapter, or the address is not valid or not
     * one of its paired devices.
     */
    public synchronized void connect(String address) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) throw new IOException("No Bluetooth adapter");
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address))
            throw new IOException("Not a Bluetooth address: " + address);
        Set<BluetoothDevice> paired;
        try {
            paired = adapter.getBondedDevices();
        } catch (SecurityException e) {
            throw new IOException("No permission to read the paired devices", e);
        }
        boolean found = false;
        if (paired != null) {
            for (BluetoothDevice device : paired) {
                if (address.equalsIgnoreCase(device.getAddress())) found = true;
            }
        }
        if (!found) throw new IOException("Not a paired device: " + address);
        // Only the address is kept here; the real port opens a Bluetooth socket to the printer.
        this.address = address;
        Log.d(TAG, "connected to " + address);
    }

    public boolean isConnected() {
        return address != null;
    }

    public synchronized void disconnect() throws IOException {
        if (address != null) Log.d(TAG, "disconnected from " + address);
        // This only forgets the address; the real port closes its socket.
        address = null;
    }
}
