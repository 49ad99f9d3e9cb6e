// Stand-in for the request handler of the Sewoo label printer SDK (com.sewoo.request.android),
// which no package registry serves: written only from how this app calls it. The app runs it on
// its own thread beside an open port; with no printer to answer, it only waits until the port
// closes or the thread is interrupted.
package com.sewoo.request.android;

import com.sewoo.port.android.BluetoothPort;

public class RequestHandler implements Runnable {

    @Override
    public void run() {
        BluetoothPort port = BluetoothPort.getInstance();
        try {
            while (port.isConnected() && !Thread.currentThread().isInterrupted()) {
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
