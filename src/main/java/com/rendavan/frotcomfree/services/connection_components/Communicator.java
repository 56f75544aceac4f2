/*
 * Turns ICommunicator result codes into readable text for log lines, such as the auto-login result
 * in CoApCommunicator, and returns an empty string for any code it does not know.
 */
package com.rendavan.frotcomfree.services.connection_components;

public class Communicator {
    public static String getCodeString(int result){
        switch(result){
            case ICommunicator.SUCCESS: return "Success";
            case ICommunicator.NOT_LOGGED_IN: return "Not logged in";
            case ICommunicator.NOT_AUTHORIZED: return "Not authorized";
            case ICommunicator.SERVER_NOT_RESPONDING: return "Server not responding";
            case ICommunicator.DEVICE_NOT_FOUND: return "Device not found";
            case ICommunicator.ERROR: return "Error";
            case ICommunicator.TRY_AGAIN_LATER: return "Server unavailable, try again later";
        }
        return "";
    }
}
