package com.rendavan.frotcomfree.services.tracking_components;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.rendavan.frotcomfree.statics.Device;
import com.rendavan.frotcomfree.util.LogHelper;
import com.rendavan.frotcomfree.util.MyBroadcastProcessor;
import com.rendavan.frotcomfree.util.MyBroadcastReceiver;

/**
 * Keeps Device's OBD state in step with the Bluetooth link: no OBD from start() until a device
 * link is up, and none again once it is down.
 */
public class MyBluetoothListener implements MyBroadcastProcessor {

    private Device device;
    private MyBroadcastReceiver receiver;
    private LogHelper log = new LogHelper(this.getClass());

    public MyBluetoothListener(Context context) {
        this.device = Device.getInstance();
        this.receiver = new MyBroadcastReceiver(context, this);
    }

    public void start() {
        log.info("Started");
        device.setHasOBD(false);

        // The link broadcasts come from the system, so the receiver is registered globally.
        receiver.registerGlobalBroadcastReceiver(BluetoothDevice.ACTION_ACL_CONNECTED);
        receiver.registerGlobalBroadcastReceiver(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    }

    public void stop() {
        receiver.unregisterGlobalBroadcastReceiver();
        log.info("Stopped");
    }

    @Override
    public void processBroadcast(Intent intent) {
        if (intent == null || intent.getAction() == null)
            return;

        if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            log.debug("Bluetooth device connected");
            device.setHasOBD(true);
        } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            log.debug("Bluetooth device disconnected");
            device.setHasOBD(false);
        }
    }
}
