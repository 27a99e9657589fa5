/*
 * Replacement for the Bluetooth serial library's listener (see BluetoothSerial). Every call comes
 * on the main thread.
 */
package com.macroyau.blue2serial;

public interface BluetoothSerialListener {
    void onBluetoothNotSupported();

    void onBluetoothDisabled();

    void onBluetoothDeviceDisconnected();

    void onConnectingBluetoothDevice();

    void onBluetoothDeviceConnected(String name, String address);

    void onBluetoothSerialRead(String message);

    void onBluetoothSerialWrite(String message);
}
