/*
 * Declares the operations a server communicator offers: session control, tracking upload, account
 * and device management, and device status. The int methods return the constants below. SUCCESS is
 * zero and every failure code is negative, so a result below zero always means the request failed.
 */
package com.rendavan.frotcomfree.services.connection_components;

import com.rendavan.frotcomfree.definitions.client.SignupPacket;
import com.rendavan.frotcomfree.definitions.server.DeviceStatus;
import com.rendavan.frotcomfree.storage.IPacket;

public interface ICommunicator {
    /**
     * All seven values are distinct, so a switch over them, as in Communicator.getCodeString, has
     * one case for each.
     */
    public static final int SUCCESS                 = 0;
    public static final int NOT_LOGGED_IN           = -1;
    public static final int NOT_AUTHORIZED          = -3;
    public static final int SERVER_NOT_RESPONDING   = -2;
    public static final int DEVICE_NOT_FOUND        = -6;
    public static final int TRY_AGAIN_LATER         = -5;
    public static final int ERROR                   = -4;

    // ICommunicator interface methods
    public void stopRequest();
    /**
     * Reports the last known connection status rather than probing the server.
     */
    public boolean isConnected();
    public int login(String username, String password);
    public void fastLogin(String username, String password);
    public int logout(String username);
    public int sendPacket(IPacket packet);
    public int signup(SignupPacket packet);
    public int changePassword(String username, String password_old, String password_new);
    public int createThisDevice(String username, String password);
    public DeviceStatus getDeviceStatus();
    public int resetPassword(String email);
    public void resendValidationEmailAsync();
    public void forceAutoLoginAttempt();
}
