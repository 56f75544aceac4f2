/*
 * Builds and parses the signup message: nine semicolon-separated UTF-8 fields from IMEI to
 * language. Parsing needs the first seven fields. The timezone and language may be missing, and
 * then the field defaults "0" and "en-us" are kept. Encoding always writes all nine fields, so a
 * parsed packet re-encodes in full form.
 */
package com.rendavan.frotcomfree.definitions.client;

import android.content.Context;

import com.rendavan.frotcomfree.storage.IPacket;
import com.rendavan.frotcomfree.util.LogHelper;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class SignupPacket implements IPacket, Serializable {

    public String Imei;
    public String Email;
    public String Password;
    public String FirstName;
    public String LastName;
    public String CompanyName;
    public String CountryCode;
    public String Timezone = "0";
    public String Language = "en-us";

    public SignupPacket(String imei, String email, String password, String firstName, String lastName,
                        String companyName, String countryCode, String timezone, String language, Context ctx) {
        // A missing IMEI is replaced by "F" plus the first 14 characters of ANDROID_ID, the same
        // scheme LoginPacket uses.
        if(imei == null)
            Imei = "F" + android.provider.Settings.Secure.getString(ctx.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID).substring(0, 14);
        else
            Imei = imei;

        Email = email;
        Password = password;
        FirstName = firstName;
        LastName = lastName;
        CompanyName = companyName;
        CountryCode = countryCode;
        // These assignments overwrite the field defaults, so passing null here stores null, and
        // null is encoded as the text "null".
        Timezone = timezone;
        Language = language;
    }

    public SignupPacket(byte[] packet) {
        // IMEI;email;password;firstName;lastName;company;country[;timezone[;language]]
        try {
            String[] aux = new String(packet, "UTF8").split(";");
            // String.split drops trailing empty parts, so "…;PT;;" yields seven parts. Then both
            // defaults stay, and fewer than seven parts throws an Error.
            if (aux.length < 7)
                throw new ExceptionInInitializerError("Wrong packet format.");
            Imei = aux[0];
            Email = aux[1];
            Password = aux[2];
            FirstName = aux[3];
            LastName = aux[4];
            CompanyName = aux[5];
            CountryCode = aux[6];
            if(aux.length >= 8) Timezone = aux[7];
            if(aux.length >= 9) Language = aux[8];

        } catch (UnsupportedEncodingException e) {
            LogHelper logger = new LogHelper(getClass());
            logger.wtf("UTF8 Unsupported Encoding Exception??? " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public byte[] getPacket() {
        try {
            return String.format("%s;%s;%s;%s;%s;%s;%s;%s;%s", Imei, Email, Password, FirstName, LastName, CompanyName, CountryCode, Timezone, Language).getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            LogHelper logger = new LogHelper(getClass());
            logger.wtf("UTF8 Unsupported Encoding Exception??? " + e.getMessage());
            e.printStackTrace();
        }

        // Returned only if UTF-8 encoding fails.
        return null;
    }
}
