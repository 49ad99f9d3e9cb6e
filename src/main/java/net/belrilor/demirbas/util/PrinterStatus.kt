/*
 * Lists Bluetooth printer connection states, including NONE and NO_BT_DEVICE.
 */
package net.belrilor.demirbas.util

enum class PrinterStatus {
    BT_DEVICE_CONNECTED,
    BT_DEVICE_DISCONNECTED,
    NONE,
    BT_DEVICE_CONNECTION_FAILED,
    NO_BT_DEVICE
}
