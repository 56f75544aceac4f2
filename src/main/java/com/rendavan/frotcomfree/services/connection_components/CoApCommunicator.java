/*
 * Runs a background thread that keeps a CoAP session with the server alive and carries out
 * account, device and tracking requests. The run loop wakes once per second, pings the server when
 * no reply has come for SERVER_PING_TIMEOUT_MS, and tries an automatic login when stored
 * credentials exist but the user is logged out. Every request goes through tryGet, tryPost, tryPut
 * or tryDelete. Each of these builds a client with the reply timeout and passes the response to
 * checkServerResponse, which updates the shared reply timestamp, the User session and the Server
 * connection status. The public methods build paths under devices/<IMEI> or users and map CoAP
 * response codes to ICommunicator result codes.
 */
package com.rendavan.frotcomfree.services.connection_components;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.rendavan.frotcomfree.definitions.client.LoginPacket;
import com.rendavan.frotcomfree.definitions.client.SignupPacket;
import com.rendavan.frotcomfree.definitions.client.TrackingPacket;
import com.rendavan.frotcomfree.definitions.server.DeviceStatus;
import com.rendavan.frotcomfree.statics.Configuration;
import com.rendavan.frotcomfree.statics.Device;
import com.rendavan.frotcomfree.statics.Server;
import com.rendavan.frotcomfree.statics.User;
import com.rendavan.frotcomfree.storage.IPacket;
import com.rendavan.frotcomfree.util.LogHelper;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.coap.CoAP;

public class CoApCommunicator extends Thread implements ICommunicator {
    /**
     * The derived URIs below are concatenated from this value once, at field initialisation; run()
     * later reassigns COAP_URI_INI alone, which only getURIfromPath reads.
     */
    public String COAP_URI_INI = "coap://"+ Configuration.getInstance().SERVER_ADDR+"/";
    public String COAP_URI_PING = COAP_URI_INI+"ping";
    public String COAP_URI_DEVICES = COAP_URI_INI+"devices";
    /**
     * Suffixes appended after devices/<IMEI>/ by sendPacket, changePassword and
     * resendValidationEmailAsync.
     */
    public String COAP_URI_DEVICES_TRACKING_EXT = "tracking";
    public String COAP_URI_DEVICES_PASSWORD_EXT = "password";
    public String COAP_URI_DEVICES_VERIFY_EXT = "verify";
    public String COAP_URI_CREATE_DEVICE = COAP_URI_DEVICES+"/create";
    public String COAP_URI_USERS = COAP_URI_INI+"users";
    public String COAP_URI_SIGNUP = COAP_URI_USERS+"/signup";
    public String COAP_URI_RESET_PASSWORD = COAP_URI_USERS+"/password";
    /**
     * Applied to every client made by createClient, so each blocking request waits at most this
     * long for a reply.
     */
    public int REPLY_TIMEOUT = Configuration.getInstance().SERVER_REPLY_TIMEOUT_MS;
    /**
     * Content-format numbers passed to the CoAP post and put calls. Each encrypted variant is its
     * plain variant plus one, which tryPost and tryPut rely on when they increment after
     * encrypting: UTF8 3 becomes 4.
     */
    public int COAP_CONTENT_FORMAT_NONE                = 0;
    public int COAP_CONTENT_FORMAT_BINARY              = 1;
    public int COAP_CONTENT_FORMAT_BINARY_ENCRYPTED    = 2;
    public int COAP_CONTENT_FORMAT_UTF8                = 3;
    public int COAP_CONTENT_FORMAT_UTF8_ENCRYPTED      = 4;        // COAP_CONTENT_FORMAT_UTF8++

    /**
     * Raw key material turned into a DES key in the constructor.
     */
    public byte[] COAP_DES_ENCODED_KEY = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08 };

    /**
     * Encrypt-mode cipher shared by tryPost and tryPut; set to null when initialisation fails.
     */
    private Cipher ecipher;
    private Context context = null;
    private Device device = null;
    private Server server = null;
    private User user = null;
    /**
     * Volatile, so a stopRequest from another thread is seen by the run loop on its next check.
     */
    private volatile boolean keepRunning = true;
    /**
     * Set both when a ping is sent and when any reply arrives, so every answered request pushes
     * the next ping back.
     */
    private long lastServerReplyTS = 0;
    /**
     * Lets checkLogin attempt a login at most once every 3 seconds.
     */
    private long lastAutoLoginAttemptTS = 0;
    /**
     * Allows one login attempt even while the server is reported as disconnected; cleared after
     * that attempt.
     */
    private boolean forceAutoLoginAttemp = false;
    private LogHelper log = new LogHelper(this.getClass());

    /**
     * Only fetches the shared singletons and prepares the cipher; the communicator runs only once
     * the thread is started.
     */
    public CoApCommunicator(Context context){
        this.context = context;
        device = Device.getInstance();
        server = Server.getInstance();
        user = User.getInstance();

        try {
            // DES key used to encrypt outgoing payloads
            SecretKeySpec key = new SecretKeySpec(COAP_DES_ENCODED_KEY, "DES");
            ecipher = Cipher.getInstance("DES");
            ecipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (Exception e) {
            log.error("Can't initialize the Cipher DES! Data won't be encrypted");
            ecipher = null;
        }
    }

    /*
        GENERIC INTERFACE METHODS
     */
    public void stopRequest(){
        // Repeated calls do nothing and log nothing.
        if(!keepRunning) return;
        log.debug("Stop requested");
        keepRunning = false;
    }

    public boolean isRunning(){
        return keepRunning;
    }

    /*
        THREAD
     */
    @Override
    public void run() {
        log.info("Started");
        // Rebuilds the base URI from the current configuration, in case the server address has
        // changed since construction.
        COAP_URI_INI = "coap://"+ Configuration.getInstance().SERVER_ADDR+"/";

        // Registers this instance with Server, and arms a forced login so the first loop pass can
        // log in before any ping has marked the server connected.
        server.setCommunicator(this);       // Save as instance to the current Server
        forceAutoLoginAttemp = true;

        while(keepRunning && device.isApplicationUp()) {
            try {
                // A ping timeout of 100 ms or less turns pinging off.
                if (Configuration.getInstance().SERVER_PING_TIMEOUT_MS > 100)
                    checkPing();

                // A login is tried only when connected or forced, and only when the user is logged
                // out but credentials are stored.
                if(forceAutoLoginAttemp || isConnected() )
                    if(!user.isLoggedIn() && user.hasCredentials()){
                        checkLogin();
                        // Cleared even when checkLogin skipped the attempt because of its
                        // throttle. In that case the next attempt waits until the server is
                        // connected.
                        forceAutoLoginAttemp = false;
                    }

                // An interrupt is only logged and the loop goes on, so only keepRunning or the
                // application state ends it.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                log.error("Error: %s", e.getMessage());
            }
        }
        log.info("Finished");
    }

    private void checkPing(){
        // For example, with a 30000 ms timeout and the last reply 31 s ago, a ping is sent. The
        // timestamp is set before the request, so an unanswered ping does not repeat on every 1 s
        // pass.
        if(System.currentTimeMillis()-lastServerReplyTS > Configuration.getInstance().SERVER_PING_TIMEOUT_MS) {
            lastServerReplyTS = System.currentTimeMillis();
            // A logged-in user pings through the device resource. An UNAUTHORIZED reply there logs
            // the user out in checkServerResponse.
            if(user.isLoggedIn())
                tryGet(COAP_URI_DEVICES+"/"+ device.getIMEI());
            else tryGet(COAP_URI_PING);
        }
    }

    private void checkLogin(){
        if(System.currentTimeMillis()-lastAutoLoginAttemptTS > 3*1000) {
            lastAutoLoginAttemptTS = System.currentTimeMillis();
            int result = login(user.getUsername(), user.getPassword());
            log.info("Autologin result: "+Communicator.getCodeString(result));
            // On these two results the user is logged out and the password cleared, instead of
            // retrying the same credentials every 3 seconds.
            if(result == ICommunicator.DEVICE_NOT_FOUND || result == ICommunicator.NOT_AUTHORIZED)
                user.logoutAndClearPassword(context);       // Force re-login as soon as it is possible
        }
    }

    public void forceAutoLoginAttempt(){
        forceAutoLoginAttemp = true;
    }

    // Create the proper URI adding CoAP URI_INI
    private URI getURIfromPath(String path){
        // Joins a relative path to the base URI without a double slash and drops one trailing
        // slash. For example, "/ping/" gives COAP_URI_INI + "ping". Returns null on a syntax
        // error.
        String uri_ini = this.COAP_URI_INI;
        if (path.startsWith("/"))
            uri_ini += path.substring(1);
        else uri_ini += path;

        // remove the last trailing slash ... not required at all
        if(uri_ini.endsWith("/"))
            uri_ini = uri_ini.substring(0, uri_ini.length() - 1);

        try {
            return new URI(uri_ini);
        } catch (URISyntaxException e) {
            log.warn("Invalid URI: %s", uri_ini);
        }
        return null;
    }
    /**
     * Returns null and logs a warning when the string is not a valid URI.
     */
    private URI getURI(String uri){
        try {
            return new URI(uri);
        } catch (URISyntaxException e) {
            log.warn("Invalid URI: %s", uri);
        }
        return null;
    }

    /**
     * A null response means no reply arrived and is reported to Server as disconnected. Any
     * non-null response, whatever its code, counts as a server reply.
     */
    private void checkServerResponse(CoapResponse response){
        if(response != null) {      //Server is connected
            lastServerReplyTS = System.currentTimeMillis();

            // Check if user is still logged in
            if(user.hasCredentials() && response.getCode() == CoAP.ResponseCode.UNAUTHORIZED)
                user.logout(context);   // Logout from the service and disable autologin
        }

        // Update the server status and notify service state changes
        server.updateServerStatus(context, response != null);
    }

    /**
     * A new client is made for every request.
     */
    private CoapClient createClient(String uri){
        CoapClient client = new CoapClient(getURI(uri));
        client.setTimeout(REPLY_TIMEOUT);
        return client;
    }
    /**
     * Blocking GET. Californium's CoapClient returns null when the timeout passes without a reply,
     * and an IllegalArgumentException, such as one from a null URI, is treated the same way.
     */
    private CoapResponse tryGet(String uri){
        CoapResponse response = null;
        try {
            response = createClient(uri).get();
        }catch(IllegalArgumentException ex){
            log.debug("Can't get, can't connect to server. "+ex.getMessage());
        }
        checkServerResponse(response);
        return response;
    }
    private CoapResponse tryDelete(String uri){
        CoapResponse response = null;
        try {
            response = createClient(uri).delete();
        }catch(IllegalArgumentException ex){
            log.debug("Can't delete, can't connect to server. "+ex.getMessage());
        }
        checkServerResponse(response);
        return response;
    }
    /**
     * Non-null data is DES-encrypted and its content format bumped by one. On a padding or
     * block-size error the data stays plain and the format is unchanged. Null data, as sent by
     * resendValidationEmailAsync, is posted without a body and keeps its format.
     */
    private CoapResponse tryPost(String uri, byte[] data, int content_format){

        // Encryption support: encrypted formats are the plain format + 1
        if(data != null)
            try {
                data = ecipher.doFinal(data, 0, data.length);
                content_format++;
            } catch (BadPaddingException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            }

        CoapResponse response = null;
        try {
            response = createClient(uri).post(data, content_format);
        }catch(IllegalArgumentException ex){
            log.debug("Can't post, can't connect to server. "+ex.getMessage());

        }
        checkServerResponse(response);
        return response;
    }
    /**
     * Same encryption and format rule as tryPost, with a PUT instead of a POST.
     */
    private CoapResponse tryPut(String uri, byte[] data, int content_format){
        if(data != null)
            try {
                data = ecipher.doFinal(data, 0, data.length);
                content_format++;
            } catch (BadPaddingException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            }

        CoapResponse response = null;
        try {
            response = createClient(uri).put(data, content_format);
        }catch(IllegalArgumentException ex){
            log.debug("Can't put, can't connect to server. "+ex.getMessage());
        }
        checkServerResponse(response);
        return response;
    }


    /**
     * Sends the request with a 10 ms timeout and discards the result, without calling
     * checkServerResponse, so neither the connection status nor the reply timestamp changes.
     */
    private void fastPost(CoapClient client, byte[] data, int content_format){
        client.setTimeout(10);
        client.post(data, content_format);
    }

    /*
        PUBLIC INTERFACE METHODS
     */
    public boolean isConnected(){
        // Reflects the status that checkServerResponse last passed to Server.
        return server.isServerConnected();
    }

    public int login(String username, String password) {
        String uri = COAP_URI_DEVICES;
        log.debug("Login: %s - %s", uri, username);

        CoapResponse response = tryPost(uri, (new LoginPacket(Device.getInstance().getIMEI(), username, password, context)).getPacket(), COAP_CONTENT_FORMAT_UTF8);

        // The connection check comes before the switch because a null response is reported to
        // Server as not connected.
        if(!isConnected()) return SERVER_NOT_RESPONDING;
        switch(response.getCode()){
            case UNAUTHORIZED:
                return NOT_AUTHORIZED;
            case CREATED:
                // Only a successful login stores the credentials, and those credentials then drive
                // auto-login.
                user.setNewLogin(context, username, password);
                return SUCCESS;
            case BAD_OPTION:
                // BAD_OPTION is read as an unknown device; checkLogin clears the stored password
                // on this result.
                return DEVICE_NOT_FOUND;
            default:
                log.warn("Unexpected code received doing login: "+response.getCode());
                return ERROR;
        }
    }
    public void fastLogin(String username, String password) {
        log.debug("Fast login: "+username);
        // Sends the same login packet as login, but without waiting for the result, so no
        // credentials are stored.
        fastPost(createClient(COAP_URI_DEVICES), (new LoginPacket(Device.getInstance().getIMEI(), username, password, context)).getPacket(), COAP_CONTENT_FORMAT_UTF8);
    }

    public int logout(String username) {
        log.debug("Logout: "+username);
        CoapResponse response = tryDelete(COAP_URI_DEVICES+"/"+device.getIMEI());
        // The local logout happens whatever the server replies, including no reply at all.
        User.getInstance().logout(context);     // Logout from the service and disable autologin

        if(!isConnected()) return SERVER_NOT_RESPONDING;
        switch(response.getCode()){
            case DELETED:
                return SUCCESS;
            default:
                log.warn("Unexpected code received doing logout: "+response.getCode());
                return ERROR;
        }
    }

    public int sendPacket(IPacket packet) {
        // Only tracking packets are sent; any other packet type returns ERROR without any network
        // request.
        if(packet instanceof TrackingPacket) {
            String uri = COAP_URI_DEVICES+"/"+device.getIMEI()+"/"+COAP_URI_DEVICES_TRACKING_EXT;
            log.debug("Sending tracking packet: %s", uri);

            // Sent in binary format, which becomes the encrypted binary format when encryption
            // succeeds.
            CoapResponse response = tryPost(uri, packet.getPacket(), COAP_CONTENT_FORMAT_BINARY);

            // If the request got no reply but Server still reports a connection, the code falls
            // through to ERROR.
            if (!isConnected())
                return SERVER_NOT_RESPONDING;
            else if(response != null)
                switch (response.getCode()) {
                    case CREATED:
                        return SUCCESS;
                    // Both codes end the local session, so tracking stops until the user logs in
                    // again.
                    case NOT_FOUND:
                    case UNAUTHORIZED:
                        User.getInstance().logout(context);     // Logout from the service and disable autologin
                        return NOT_AUTHORIZED;
                    case SERVICE_UNAVAILABLE:
                        // Lets the caller keep the packet and retry later.
                        return TRY_AGAIN_LATER;
                    default:
                        log.warn("Unexpected code received sending packet: " + response.getCode());
                        return ERROR;
                }
        }

        return ERROR;
    }

    @Override
    public int signup(SignupPacket packet) {
        String uri = COAP_URI_SIGNUP;
        log.debug("Signup: %s - %s", uri, packet.Email);
        // Nothing is stored locally on success.
        CoapResponse response = tryPost(uri, packet.getPacket(), COAP_CONTENT_FORMAT_UTF8);

        if(!isConnected()) return SERVER_NOT_RESPONDING;
        switch(response.getCode()){
            case UNAUTHORIZED:
                return NOT_AUTHORIZED;
            case CREATED:
                return SUCCESS;
            default:
                log.warn("Unexpected code received doing login: "+response.getCode());
                return ERROR;
        }
    }

    @Override
    public int resetPassword(String email) {
        Uri.Builder builder = Uri.parse(COAP_URI_RESET_PASSWORD).buildUpon();
        builder.appendQueryParameter("username",email);
        builder.appendQueryParameter("sender",Device.getInstance().getIMEI());
        String uri = builder.build().toString();

        log.debug("ResetPassword: %s", uri);
        CoapResponse response = tryDelete(uri);

        if(!isConnected()) return SERVER_NOT_RESPONDING;
        switch(response.getCode()){
            case UNAUTHORIZED:
                return NOT_AUTHORIZED;
            case CREATED:
                return SUCCESS;
            default:
                log.warn("Unexpected code received doing login: "+response.getCode());
                return ERROR;
        }
    }

    public int changePassword(String username, String password_old, String password_new) {
        String uri = COAP_URI_DEVICES+"/"+device.getIMEI()+"/"+COAP_URI_DEVICES_PASSWORD_EXT;
        log.debug("ChangePassword: %s", uri);

        try {
            // The body is the new password as UTF-8 bytes, encrypted by tryPut; only CHANGED
            // counts as success.
            CoapResponse response = tryPut(uri, password_new.getBytes("UTF8"), COAP_CONTENT_FORMAT_UTF8);

            if(!isConnected()) return SERVER_NOT_RESPONDING;
            switch(response.getCode()){
                case UNAUTHORIZED:
                    return NOT_AUTHORIZED;
                case CHANGED:
                    return SUCCESS;
                default:
                    log.warn("Unexpected code received changing password: "+response.getCode());
                    return ERROR;
            }

        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so this branch is not expected; it ends in ERROR.
            log.wtf("UTF8 Unsupported Encoding Exception??? "+e.getMessage());
            e.printStackTrace();
        }
        return ERROR;
    }

    @Override
    public int createThisDevice(String email, String password) {
        String uri = COAP_URI_CREATE_DEVICE;
        log.debug("CreateThisDevice: %s - %s", uri, email);

        // Posts the same login packet as login, but to devices/create; unlike login, it stores no
        // credentials on success.
        CoapResponse response = tryPost(uri, (new LoginPacket(Device.getInstance().getIMEI(), email, password, context)).getPacket(), COAP_CONTENT_FORMAT_UTF8);

        if(!isConnected()) return SERVER_NOT_RESPONDING;
        switch(response.getCode()){
            case UNAUTHORIZED:
                return NOT_AUTHORIZED;
            case CREATED:
                return SUCCESS;
            default:
                log.warn("Unexpected code received doing login: "+response.getCode());
                return ERROR;
        }
    }

    @Override
    public DeviceStatus getDeviceStatus() {
        String uri = COAP_URI_DEVICES+"/"+device.getIMEI();
        log.debug("GetDeviceStatus: %s", uri);

        CoapResponse response = tryGet(uri);

        // Returns null for no connection, for UNAUTHORIZED (which checkServerResponse also turns
        // into a logout) and for any other code; the payload is parsed only on CONTENT.
        if(!isConnected()) return null;
        switch(response.getCode()){
            case CONTENT:
                return new DeviceStatus(response.getPayload());
            case UNAUTHORIZED:
                return null;
            default:
                log.warn("Unexpected code received getting device status: "+response.getCode());
                return null;
        }
    }

    @Override
    public void resendValidationEmailAsync() {
        // The request blocks for up to the reply timeout, so it runs on an AsyncTask background
        // thread. Its result is ignored, but checkServerResponse still updates the connection and
        // session state.
        new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected Boolean doInBackground(Void... voids) {
                String uri = COAP_URI_DEVICES + "/" + device.getIMEI() + "/" + COAP_URI_DEVICES_VERIFY_EXT;
                log.debug("ResendValidationEmailAsync: %s", uri);

                tryPost(uri, null, COAP_CONTENT_FORMAT_NONE);
                return true;
            }
        }.execute();
    }
}
