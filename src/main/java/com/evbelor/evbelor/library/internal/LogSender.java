/*
 * Sends structured log events as JSON over HTTP on a background thread. init stores the endpoint,
 * credentials and app details in static fields and starts the sender thread. MessageBuilder
 * assembles an event map from those fields plus device and account data. send hands the map to the
 * thread as a message, and the thread serializes it with Gson and posts it with OkHttp. init must
 * run before any builder or send call, since send uses the thread and builders read the static app
 * details.
 */
package com.evbelor.evbelor.library.internal;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.valrevel.swiss.log.SwissLogger;
import com.google.gson.Gson;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.evbelor.evbelor.library.util.Accounts;

import java.io.IOException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogSender {

    /**
     * When true, send only logs the map locally and nothing goes to the server.
     */
    private static boolean mDebug;

    private static String mUrl;
    private static String mHttpUsername;
    private static String mHttpAuth;

    private static SenderThread mSenderThread;
    private static String mApplicationId;

    private static String mVersionName;
    private static int mVersionCode;
    private static boolean mUpToDate, mIsStageBuild, mUserOptOut;

    public static final int ERROR = 4;
    public static final int INFO = 2;
    private static final SwissLogger mLogger = new SwissLogger("LogSender");

    public static void init(String url, String httpUser, String httpAuth, boolean isDebug, String appId, String versionName, int versionCode) {
        mUrl = url;
        mHttpUsername = httpUser;
        mHttpAuth = httpAuth;
        mDebug = isDebug;

        mApplicationId = appId;
        mVersionName = versionName;
        mVersionCode = versionCode;
        
        // Start a new background thread to send the request in
        mSenderThread = new SenderThread();
        mSenderThread.start();
    }

    /**
     * Send the map built using MessageBuilder to SumoLogic
     */
    public static void send(Map<String, Object> map) {
        // The map is always logged locally, whether or not it is sent.
        mLogger.d(map.toString());
        if (!(mUserOptOut || mDebug)) {
            // Code 100 is the only message code handleMessage acts on; the map travels in obj.
            Message msg = Message.obtain(mSenderThread.getHandler(), 100, map);
            mSenderThread.getHandler().sendMessage(msg);
        }
    }

    public static class SenderThread extends HandlerThread implements Handler.Callback {

        private Handler mHandler;

        public SenderThread() {
            super(LogSender.class.getName());
        }

        /**
         * getLooper blocks until the started thread has prepared its looper, so the first call may
         * wait. The handler is created once and reused.
         */
        public Handler getHandler() {
            if (mHandler == null) {
                mHandler = new Handler(getLooper(), this);
            }
            return mHandler;
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
        }

        @Override
        public boolean handleMessage(Message msg) {
            boolean consumed = false;

            // Unknown codes are left unconsumed by returning false.
            if (msg.what == 100) {
                // Fields to send to the log server
                try {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> fields = (Map<String, Object>) msg.obj;
                    
                    Gson gson = new Gson();
                    String json = gson.toJson(fields);
                    
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
                    Request request = new Request.Builder()
                                            .url(mUrl)
                                            .post(body)
                                            .build(); 
                    OkHttpClient client = new OkHttpClient();
                    // Credentials are added only when the server answers with an auth challenge;
                    // the request is then repeated with a Basic Authorization header.
                    client.setAuthenticator(new Authenticator() {
                            @Override
                            public Request authenticate(Proxy proxy, Response response) throws IOException {
                                String credential = Credentials.basic(mHttpUsername, mHttpAuth);
                                return response.request().newBuilder().header("Authorization", credential).build();
                            }

                            @Override
                            public Request authenticateProxy(Proxy proxy, Response response) throws IOException {
                                // Returning null gives up on proxy authentication challenges.
                                return null;
                            }
                        });
                    
                    // The response body is closed at once to free the connection; its content is
                    // never read.
                    client.newCall(request).execute().body().close();
                } catch (IOException ex) {
                    mLogger.e(ex, "Failed to send log to SumoLogic");
                }
                
                consumed = true;
            }

            return consumed;
        }
    }

    /**
     * Builds one event map: fixed context keys go into message, caller fields go into data, and
     * build merges them.
     */
    public static class MessageBuilder {

        public Map<String, Object> message;
        public Map<String, Object> data;
        public List<Object> tags;

        /**
         * This form leaves the category as "Unknown".
         */
        public MessageBuilder(int lvl, String msg) {
            this(lvl, null, msg);
        }

        public MessageBuilder(int lvl, String cat, String msg) {
            data = new HashMap<String, Object>();
            tags = new ArrayList<Object>();
            message = new HashMap<String, Object>();

            message.put("lvl", getLevelString(lvl));
            message.put("app", "evbelor");
            message.put("plat", "android");
            message.put("pkg", mApplicationId);

            message.put("v", mVersionName);
            message.put("vc", mVersionCode);
            message.put("utd", mUpToDate);

            message.put("stage", mIsStageBuild);
            message.put("os", Build.VERSION.SDK_INT);

            // Use unknown category we don't give one
            if (cat == null) {
                cat = "Unknown";
            }
            message.put("cat", cat);
            message.put("event", msg);

            // Set current user details if available
            message.put("user", Accounts.getFirstAccountString());

            message.put("manuf", Build.MANUFACTURER);
            message.put("model", Build.MODEL);

            // Levels 4 and 5 (E and A) mark the event as an error.
            if (lvl == ERROR || lvl == 5) {
                message.put("ERR", "t");
            }
        }

        /**
         * Values are stored as their toString text; a null value skips the field instead of adding
         * an entry.
         */
        public MessageBuilder field(String name, Object value) {
            if (value != null) {
                data.put(name, value.toString());
            }
            return this;
        }

        /**
         * data is merged last, so a field named like a context key, such as "lvl", replaces that
         * key. build changes and returns the same map each time.
         */
        public Map<String, Object> build() {
            if (!tags.isEmpty()) {
                message.put("tags", tags);
            }

            message.putAll(data);
            return message;
        }

        public void send() {
            LogSender.send(build());
        }
    }

    /**
     * Maps numeric levels to letters: 5 A, 4 E, 3 W, 2 I, 1 V. Any other level, for example 0 or
     * 7, falls to default and recurses with INFO, giving "I".
     */
    protected static String getLevelString(int level) {
        String s = "V";

        switch (level) {
            case 5:
                s = "A";
                break;
            case ERROR:
                s = "E";
                break;
            case 3:
                s = "W";
                break;
            case INFO:
                s = "I";
                break;
            case 1:
                s = "V";
                break;
            default:
                s = getLevelString(INFO);
                break;
        }

        return s;
    }
}
