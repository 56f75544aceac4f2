package com.rendavan.frotcomfree.stubs;

import com.rendavan.frotcomfree.definitions.client.LoginPacket;
import com.rendavan.frotcomfree.definitions.client.SignupPacket;
import com.rendavan.frotcomfree.definitions.client.TrackingPacket;
import com.rendavan.frotcomfree.definitions.server.DeviceStatus;

import org.eclipse.californium.core.CoapServer;
import org.eclipse.californium.core.coap.CoAP.ResponseCode;
import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.coap.Response;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.core.network.Exchange;
import org.eclipse.californium.core.network.config.NetworkConfig;
import org.eclipse.californium.core.server.MessageDeliverer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the app's tracking server, which can't be had: a small CoAP server on
 * Californium, written from what CoApCommunicator sends and reads. It keeps users, devices and
 * records in memory and decides each answer from that state. Payloads whose content format is the
 * plain format + 1 are DES-encrypted with the key the app uses.
 *
 * Start it alone: TrackingServer [port] (5683 by default), on 127.0.0.1.
 */
public class TrackingServer implements MessageDeliverer {

    private static final byte[] DES_KEY = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};

    private static class Account {
        String password;
        boolean emailValidated;
        String countryCode;
    }

    private final Map<String, Account> users = new HashMap<>();
    private final Map<String, String> deviceOwners = new HashMap<>();
    private final Set<String> loggedInDevices = new HashSet<>();
    private final Map<String, List<TrackingPacket>> records = new HashMap<>();

    private final CoapServer server;
    private final CoapEndpoint endpoint;

    public TrackingServer(int port) {
        NetworkConfig config = NetworkConfig.createStandardWithoutFile();
        server = new CoapServer(config);
        server.setMessageDeliverer(this);
        endpoint = new CoapEndpoint(new InetSocketAddress("127.0.0.1", port), config);
        server.addEndpoint(endpoint);
    }

    /** Starts listening and returns the port. */
    public int start() {
        server.start();
        return endpoint.getAddress().getPort();
    }

    public void stop() {
        server.destroy();
    }

    public synchronized void addUser(String email, String password) {
        Account account = new Account();
        account.password = password;
        users.put(email, account);
    }

    public synchronized void addDevice(String imei, String email) {
        deviceOwners.put(imei, email);
    }

    /** The stored password of a user, null for an unknown one. */
    public synchronized String passwordOf(String email) {
        return users.containsKey(email) ? users.get(email).password : null;
    }

    /** The country code a user signed up with, null for an unknown one. */
    public synchronized String countryOf(String email) {
        return users.containsKey(email) ? users.get(email).countryCode : null;
    }

    public synchronized List<TrackingPacket> records(String imei) {
        return records.containsKey(imei) ? new ArrayList<>(records.get(imei)) : new ArrayList<TrackingPacket>();
    }

    @Override
    public void deliverRequest(Exchange exchange) {
        Response response;
        try {
            response = handle(exchange.getRequest());
        } catch (Exception e) {
            System.out.println("Bad request: " + e);
            response = new Response(ResponseCode.BAD_REQUEST);
        }
        exchange.sendResponse(response);
    }

    @Override
    public void deliverResponse(Exchange exchange, Response response) {
        exchange.getRequest().setResponse(response);
    }

    private synchronized Response handle(Request request) throws Exception {
        List<String> path = request.getOptions().getUriPath();
        String route = request.getCode() + " " + (path.isEmpty() ? "" : path.get(0));
        byte[] payload = decrypt(request);

        if (route.equals("GET ping") && path.size() == 1)
            return new Response(ResponseCode.CONTENT);

        if (route.equals("POST users") && path.size() == 2 && path.get(1).equals("signup"))
            return signup(new SignupPacket(payload));

        if (route.equals("DELETE users") && path.size() == 2 && path.get(1).equals("password"))
            return resetPassword(queryValue(request, "username"), queryValue(request, "sender"));

        if (!route.endsWith(" devices"))
            return new Response(ResponseCode.NOT_FOUND);

        if (path.size() == 1 && request.getCode().name().equals("POST"))
            return login(new LoginPacket(payload));

        if (path.size() == 2 && path.get(1).equals("create") && request.getCode().name().equals("POST"))
            return createDevice(new LoginPacket(payload));

        String imei = path.size() > 1 ? path.get(1) : "";
        String part = path.size() > 2 ? path.get(2) : "";
        String owner = deviceOwners.get(imei);

        if (part.equals("verify") && owner != null) {
            users.get(owner).emailValidated = true;
            System.out.println("E-mail of " + owner + " validated (in place of the mailed link).");
            return new Response(ResponseCode.CHANGED);
        }

        if (!loggedInDevices.contains(imei))
            return new Response(ResponseCode.UNAUTHORIZED);

        switch (request.getCode().name() + " " + part) {
            case "GET ":
                Response status = new Response(ResponseCode.CONTENT);
                status.setPayload(new DeviceStatus(users.get(owner).emailValidated).getPacket());
                return status;
            case "DELETE ":
                loggedInDevices.remove(imei);
                return new Response(ResponseCode.DELETED);
            case "POST tracking":
                TrackingPacket packet = new TrackingPacket(payload);
                if (!records.containsKey(imei))
                    records.put(imei, new ArrayList<TrackingPacket>());
                records.get(imei).add(packet);
                System.out.println("Record from " + imei + ": " + packet + " CAN[OBD:" + packet.Can.hasOBD
                        + (packet.Can.hasOBD ? "; RPM:" + packet.Can.RPM : "") + "]");
                return new Response(ResponseCode.CREATED);
            case "PUT password":
                users.get(owner).password = new String(payload, StandardCharsets.UTF_8);
                return new Response(ResponseCode.CHANGED);
            default:
                return new Response(ResponseCode.NOT_FOUND);
        }
    }

    private Response login(LoginPacket login) {
        if (!passwordMatches(login))
            return new Response(ResponseCode.UNAUTHORIZED);
        if (!login.Username.equals(deviceOwners.get(login.Imei)))
            return new Response(ResponseCode.BAD_OPTION);
        loggedInDevices.add(login.Imei);
        return new Response(ResponseCode.CREATED);
    }

    private Response createDevice(LoginPacket login) {
        if (!passwordMatches(login))
            return new Response(ResponseCode.UNAUTHORIZED);
        deviceOwners.put(login.Imei, login.Username);
        return new Response(ResponseCode.CREATED);
    }

    private Response signup(SignupPacket signup) {
        if (users.containsKey(signup.Email))
            return new Response(ResponseCode.UNAUTHORIZED);
        addUser(signup.Email, signup.Password);
        users.get(signup.Email).countryCode = signup.CountryCode;
        System.out.println("New user " + signup.Email + " (" + signup.FirstName + " " + signup.LastName + ", "
                + signup.CompanyName + ", " + signup.CountryCode + "), e-mail not validated.");
        return new Response(ResponseCode.CREATED);
    }

    private Response resetPassword(String email, String sender) {
        if (email == null || !users.containsKey(email))
            return new Response(ResponseCode.UNAUTHORIZED);
        System.out.println("Would mail a password reset to " + email + " (asked by device " + sender + ").");
        return new Response(ResponseCode.CREATED);
    }

    private boolean passwordMatches(LoginPacket login) {
        Account account = users.get(login.Username);
        return account != null && account.password.equals(login.Password);
    }

    private static String queryValue(Request request, String name) throws Exception {
        for (String query : request.getOptions().getUriQuery())
            if (query.startsWith(name + "="))
                return URLDecoder.decode(query.substring(name.length() + 1), "UTF-8");
        return null;
    }

    /** Encrypted formats are the plain format + 1: 2 (binary) and 4 (UTF-8). */
    private static byte[] decrypt(Request request) throws Exception {
        int format = request.getOptions().getContentFormat();
        byte[] payload = request.getPayload();
        if (format <= 0 || format % 2 != 0 || payload == null || payload.length == 0)
            return payload;
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DES_KEY, "DES"));
        return cipher.doFinal(payload);
    }

    public static void main(String[] args) throws Exception {
        TrackingServer server = new TrackingServer(args.length > 0 ? Integer.parseInt(args[0]) : 5683);
        System.out.println("Tracking stand-in listening on 127.0.0.1:" + server.start());
        Thread.currentThread().join();
    }
}
