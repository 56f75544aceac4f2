/*
 * Builds and parses the login message: the IMEI, username and password joined by semicolons as
 * UTF-8 text. When no IMEI is given, an identifier is made from the device's Android ID. Because
 * fields are separated by ';', none of them can contain that character without shifting the parsed
 * values.
 */
package com.rendavan.frotcomfree.definitions.client;

import android.content.Context;

import com.rendavan.frotcomfree.storage.IPacket;
import com.rendavan.frotcomfree.util.LogHelper;

import java.io.UnsupportedEncodingException;

public class LoginPacket implements IPacket {

    public String Imei;

    public String Username;

    public String Password;

    public LoginPacket(String imei, String username, String password, Context ctx) {
        // The substitute is "F" followed by the first 14 characters of ANDROID_ID, 15 characters
        // in all, so it fails if that ID is shorter than 14 characters.
        if(imei == null)
            Imei = "F" + android.provider.Settings.Secure.getString(ctx.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID).substring(0, 14);
        else
            Imei = imei;

        Username = username;
        Password = password;
    }

    public LoginPacket(byte[] packet) {
        // IMEI;username;password
        try {
            String[] aux = new String(packet, "UTF8").split(";");
            // Fewer than three parts aborts construction with an Error rather than leaving fields
            // null, and any parts after the third are ignored.
            if (aux.length < 3)
                throw new ExceptionInInitializerError("Wrong packet format.");
            Imei = aux[0];
            Username = aux[1];
            Password = aux[2];
        } catch (UnsupportedEncodingException e) {
            LogHelper logger = new LogHelper(getClass());
            logger.wtf("UTF8 Unsupported Encoding Exception??? " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public byte[] getPacket() {
        // IMEI;username;password
        try {
            return (Imei + ";" + Username + ";" + Password).getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            LogHelper logger = new LogHelper(getClass());
            logger.wtf("UTF8 Unsupported Encoding Exception??? " + e.getMessage());
            e.printStackTrace();
        }

        // Reached only when UTF-8 encoding is unavailable, so callers can receive null.
        return null;
    }
}
