/*
 * Starts one BackendServer for the whole JVM when the class loads. It also offers the helpers the
 * tests use against it: unique mobile numbers, registration and login over plain HTTP, and a wait
 * loop that runs the main looper until a condition holds. The server's real base URL replaces the
 * tellador.url.head property, and start checks that HttpConstants picked up that same value.
 */
package com.bralalio.ai.tellador;

import android.content.Context;
import android.os.Looper;

import com.bralalio.ai.tellador.response.LoginResponseBean;
import com.bralalio.ai.tellador.util.HttpConstants;
import com.bralalio.ai.tellador.util.HttpUtils;
import com.bralalio.ai.tellador.util.SharedPreferenceUtils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.Request;
import okhttp3.RequestBody;
import standin.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the backend stand-in, started once on the port of the setting tellador.url.head that the build
 * gives every test JVM, so HttpConstants.URL_HEAD points at it whichever class loads first.
 */
public final class BackendStandIn {
    public static final BackendServer SERVER = start();
    private static final AtomicInteger MOBILES = new AtomicInteger();

    private static BackendServer start() {
        try {
            String head = System.getProperty("tellador.url.head", "http://127.0.0.1:0");
            BackendServer server = BackendServer.start(Integer.parseInt(head.substring(head.lastIndexOf(':') + 1)));
            // The property is set to the started server's base URL before HttpConstants is touched
            // on the next line.
            System.setProperty("tellador.url.head", server.baseUrl());
            // If HttpConstants has not loaded yet, this reference loads it with the new property;
            // if it had already loaded with another value, the mismatch throws.
            if (!HttpConstants.URL_HEAD.equals(server.baseUrl()))
                throw new IllegalStateException("HttpConstants was loaded before the stand-in was set: " + HttpConstants.URL_HEAD);
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A mobile number no other test has used. */
    public static String newMobile() {
        // Each call takes the next counter value n and adds n × 1000 plus nanoTime % 1000. With n
        // = 1 and a remainder of 345, the result is 13900001345; different n land in different
        // thousands.
        return String.valueOf(13900000000L + MOBILES.incrementAndGet() * 1000L + (System.nanoTime() % 1000));
    }

    /** Registers mobile/password on the stand-in and stores the login as LoginActivity does. */
    public static LoginResponseBean signIn(Context context, String mobile, String password) throws IOException {
        // register fetches and uses a type 1 code, so the login below finds an existing account.
        register(mobile, password);
        LoginResponseBean login = HttpUtils.getGson().fromJson(
                post("/api/login", "{\"mobile\":\"" + mobile + "\",\"password\":\"" + password + "\"}"), LoginResponseBean.class);
        // The login data is saved to preferences, and then App.clearUserInfo is called, the same
        // order the tests' logged-out setup uses.
        SharedPreferenceUtils.saveUserInfo(context, login.getData());
        App.clearUserInfo();
        return login;
    }

    public static void register(String mobile, String password) throws IOException {
        // The server records the type 1 code it issues, and verifyCode(mobile, 1) reads it back
        // for the register call.
        post("/api/verifyCode", "{\"mobile\":\"" + mobile + "\",\"type\":1}");
        post("/api/register", "{\"mobile\":\"" + mobile + "\",\"password\":\"" + password
                + "\",\"verifyCode\":\"" + SERVER.verifyCode(mobile, 1) + "\"}");
    }

    private static String post(String path, String json) throws IOException {
        Request request = new Request.Builder().url(SERVER.baseUrl() + path).post(RequestBody.create(HttpUtils.JSON, json)).build();
        // execute runs synchronously on the calling thread and returns the raw reply body as a
        // string.
        return HttpUtils.getInstance().newCall(request).execute().body().string();
    }

    /** Idles the main looper until the condition holds; the app's HTTP answers arrive on OkHttp's threads. */
    public static void await(BooleanSupplier condition) {
        // The deadline is 10 seconds. Each pass runs what is queued on the main looper, checks the
        // condition, then sleeps 20 ms so OkHttp's threads can deliver.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the backend's answer");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
