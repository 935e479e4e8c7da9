/*
 * Android service that holds one MQTT connection per topic and relays its traffic as broadcasts.
 * Other components send commands through sendLogin, sendDisconnect and sendReplyRead. The receiver
 * turns login into startConnect, which gets credentials from RmsgManager's store or a signup
 * request, then passes them through connectWithCredentials and scheduleConnect to doConnect, which
 * creates the client and records it in connections. Each client's MqttListener rebroadcasts
 * arrivals and deliveries under BROADCAST_ACTION. On a lost or failed connection it calls
 * startConnect again after retryDelay, as long as the topic is still registered. LOCK and
 * connectSemaphore keep connects and closes from overlapping.
 */
package com.zennotia.mobile.service;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.zennotia.mobile.manager.RmsgManager;

import info.mqtt.android.service.Ack;
import info.mqtt.android.service.MqttAndroidClient;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.browser.InstallIdStore;
import app.browser.ViewUtils;

public class RmsgService extends Service {
    public static final Logger LOG = LoggerFactory.getLogger(RmsgService.class);
    public static final String ACTION = RmsgService.class.getName().intern();
    /**
     * Outgoing events use ACTION plus .INTERMSG, a different action from the commands this service
     * listens for, so its own receiver does not pick them up.
     */
    public static final String BROADCAST_ACTION = String.format("%s.%s", ACTION, "INTERMSG");
    /**
     * Topic key under which sendLogin and sendDisconnect register and remove the connection.
     */
    public static final String INTERACTIVE_MESSAGE = "interactiveMessage".intern();
    public static final String REPLY_READ = "replyRead".intern();
    public static final String ACTIVE_MESSAGE = "activeMessage".intern();

    /**
     * Guards changes to connections; synchronized blocks are reentrant, so closeAll and doConnect
     * can call closeConnection while holding it.
     */
    public static final Object LOCK = new Object();

    /**
     * Returned from onBind so a bound component can reach this service instance.
     */
    public class LocalBinder extends Binder {
        public RmsgService service;

        public LocalBinder(RmsgService service) {
            this.service = service;
        }
    }

    /**
     * Handles the commands sent on ACTION by the static senders below, chosen by the act extra.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.info("onReceive callback");

            // Each sender here sets act; interning it lets the branches below compare with ==.
            String act = intent.getStringExtra("act").intern();

            if (act == "login".intern()) {
                String usr = intent.getStringExtra("usr");
                String topic = intent.getStringExtra("topic");

                LOG.info(String.format("act: %s, usr: %s, topic: %s", act, usr, topic));

                RmsgService.this.startConnect(topic, usr);
            } else if (act == "disconnect".intern()) {
                String topic = intent.getStringExtra("topic");

                RmsgService.this.closeConnection(topic);
            } else if (act == REPLY_READ.intern()) {
                String msgId = intent.getStringExtra("msgId");

                RmsgService.this.markRead(msgId);
            }
        }
    };

    public LocalBinder binder = new LocalBinder(this);

    public boolean closed = false;

    public int attemptCount = 1;

    /**
     * Delay in milliseconds before a connect that follows a close, and before each reconnect
     * attempt.
     */
    public long retryDelay = 2000;

    /**
     * One permit with fair ordering: each scheduleConnect takes it on its worker thread and the
     * handler gives it back after doConnect, so connect attempts run one at a time in arrival
     * order.
     */
    public final Semaphore connectSemaphore = new Semaphore(1, true);

    public static void sendDisconnect(Context context) {
        LOG.info("disconnect");

        Intent intent = new Intent(ACTION);

        intent.setPackage(context.getPackageName());
        intent.putExtra("act", "disconnect");
        intent.putExtra("topic", INTERACTIVE_MESSAGE);

        context.sendBroadcast(intent);
    }

    public static void sendLogin(Context context, String user) {
        // A null user is sent as an empty string, so startConnect's username is not null on this
        // path.
        if (user == null) {
            user = "";
        }

        Intent intent = new Intent(ACTION);

        intent.setPackage(context.getPackageName());
        intent.putExtra("act", "login");
        intent.putExtra("usr", user);
        intent.putExtra("topic", INTERACTIVE_MESSAGE);

        context.sendBroadcast(intent);
    }

    /**
     * 已讀回執要求
     */
    public static void sendReplyRead(Context context, String msgId) {

        Intent intent = new Intent(ACTION);

        intent.setPackage(context.getPackageName());
        intent.putExtra("act", "replyRead");
        intent.putExtra("msgId", msgId);

        context.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LOG.info("onCreate callback");

        ViewUtils.registerReceiverCompatWrapper(RmsgService.this, receiver, new IntentFilter(ACTION), 4);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LOG.info("onDestroy callback");

        // Unregistering first stops new commands from arriving while connections are being closed.
        unregisterReceiver(receiver);

        closeAll();

        closed = true;
    }

    /**
     * Runs doConnect asynchronously: a worker thread waits for the semaphore and closes any
     * connection on the topic, then the handler runs doConnect.
     */
    public void scheduleConnect(final String url, final String topic, final String username, final String password, final String clientId) {
        // Created without a Looper argument, so it posts to the looper of the thread calling
        // scheduleConnect, and doConnect runs on that thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                try {
                    doConnect(url, topic, username, password, clientId);
                } finally {
                    // Released even when doConnect throws, so later connect attempts are not
                    // blocked.
                    connectSemaphore.release();
                }
            }
        };

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    connectSemaphore.acquire();

                    android.os.Message msg = new android.os.Message();

                    // This local shadows the closed field and reports whether an existing
                    // connection was closed.
                    boolean closed = closeConnection(topic);

                    // Waits retryDelay, 2000 ms by default, after closing an existing connection,
                    // and 0 ms when none existed.
                    handler.sendMessageDelayed(msg, closed ? retryDelay : 0);
                } catch (InterruptedException e) {
                    LOG.error("", e);
                }
            }
        });

        t.start();
    }

    /**
     * Disconnects and forgets the topic's connection; returns false when none is registered, true
     * otherwise.
     */
    public boolean closeConnection(String topic) {
        synchronized (LOCK) {
            ConnectionInfo info = connections.get(topic);

            if (info == null) {
                // 該連線已經關閉

                return false;
            }

            LOG.info("did close callback - topic:" + topic);

            ((MqttListener) info.client.getActionCallback()).disconnectClient(null);

            // The listener was set as the connect token's action callback in doConnect, and
            // disconnectClient(null) disconnects the token it stored; removing the entry makes a
            // pending reconnect for this topic stop.
            connections.remove(topic);
        }

        return true;
    }

    public void closeAll() {
        synchronized (LOCK) {
            // ConcurrentHashMap iterators do not throw when closeConnection removes entries during
            // the loop.
            for (ConnectionInfo info : connections.values()) {
                closeConnection(info.topic);
            }
        }
    }

    /**
     * Under LOCK: keeps the earlier connectTime when the same user reconnects on this topic,
     * closes the old connection, then starts a new client and registers it.
     */
    public void doConnect(final String url, final String topic, final String username, final String password, final String clientId) {
        synchronized (LOCK) {
            // Read before closeConnection removes the entry it comes from.
            long connectTime = getConnectTime(topic, username);

            closeConnection(topic);

            MqttListener clientListener = new DebugMqttListener(this);

            try {
                MqttAndroidClient client = new MqttAndroidClient(
                        this.getApplicationContext(),
                        url, clientId, Ack.AUTO_ACK);

                client.setCallback(clientListener);

                MqttConnectOptions options = new MqttConnectOptions();

                // A persistent session with automatic reconnect off leaves reconnection to
                // MqttListener; keepalive is 90 s and the connect timeout is 300 s.
                options.setCleanSession(false);
                options.setUserName(username);
                // A null checksum throws here and lands in the catch below, so nothing is
                // registered.
                options.setPassword(password.toCharArray());
                options.setAutomaticReconnect(false);
                options.setKeepAliveInterval(90);
                options.setSocketFactory(createSocketFactory());
                options.setConnectionTimeout(300);

                LOG.info(String.format("connect with client id: %s", clientId));

                IMqttToken token = client.connect(options);

                clientListener.setClient(token);
                clientListener.setTopic(topic);

                // closeConnection later finds the listener through this action callback; connect
                // success and failure also arrive here.
                token.setActionCallback(clientListener);

                ConnectionInfo info = new ConnectionInfo();

                info.client = token;
                info.username = username;
                info.password = password;
                info.topic = topic;
                info.connectTime = connectTime;
                info.url = url;

                // At most one entry per topic: a later doConnect replaces it.
                connections.put(topic, info);
            } catch (Exception e) {
                if (e.getMessage().matches(".+?background.+")) {
                    // Background start failures are logged without a stack trace
                    LOG.warn(e.getMessage());
                } else {
                    LOG.error("", e);
                }
            }
        }
    }

    /**
     * State of one topic's connection; client holds the connect token, whose getClient returns the
     * MQTT client.
     */
    public class ConnectionInfo {
        public IMqttToken client;
        public String username;
        public String password;
        public String topic;
        public long connectTime;
        public String url;
    }

    /**
     * Registered connections keyed by topic, written by doConnect and closeConnection and read by
     * the reconnect paths.
     */
    public ConcurrentHashMap<String, ConnectionInfo> connections = new ConcurrentHashMap<>();

    /**
     * Takes clientId, username, the checksum as password, and the broker URL from the credentials
     * JSON, then schedules a connect.
     */
    public void connectWithCredentials(String connectionInfo, String topic) {
        String clientId = RmsgManager.parseClientId(connectionInfo);
        String username = RmsgManager.parseUsername(connectionInfo);
        String password = RmsgManager.parseChecksum(connectionInfo);

        LOG.info("topic: " + topic);
        LOG.info(String.format("clientId: %s, username: %s", clientId, username));

        String url = RmsgManager.parseMqttUrl(connectionInfo);

        LOG.info("url: " + url);

        scheduleConnect(url, topic, username, password, clientId);
    }

    public boolean isOnline() {
        return isNetworkAvailable(this);
    }

    /**
     * True while a signup request is in flight; startConnect drops new signups while it is set.
     */
    public volatile boolean connecting = false;

    /**
     * Returns the stored connectTime when the topic's connection belongs to the same username,
     * otherwise the current time in ms; interning makes != compare text.
     */
    public long getConnectTime(String topic, String username) {
        synchronized (LOCK) {
            ConnectionInfo info = connections.get(topic);

            if (info == null || info.username.intern() != username.intern()) {
                return new Date().getTime();
            } else {
                return info.connectTime;
            }
        }
    }

    /**
     * Clears connecting so a new signup can start. After retryDelay it calls startConnect again if
     * the topic has no connection or still has the same user.
     */
    public void scheduleReconnect(final String topic, final String username, final Long time) {
        connecting = false;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ConnectionInfo info = connections.get(topic);

                if (info == null || info.username.intern() == username.intern()) {
                    LOG.info("re-acquireConnect...");

                    startConnect(topic, username);
                } else if (info.connectTime > time) {
                    LOG.info("user has changed and invalide time, drop this.");
                }
            }
        }, retryDelay);

    }

    /**
     * Uses stored credentials when present; otherwise asks the server for new ones and connects on
     * success, or retries through scheduleReconnect on failure.
     */
    public void startConnect(final String topic, final String username) {
        if (!isOnline()) {
            LOG.info("not reachable...");

            return;
        }

        RmsgManager rmsgMan = new RmsgManager(RmsgService.this);

        String connectionInfo = rmsgMan.loadCachedInfo();

        if (!(connectionInfo == null)) {
            connectWithCredentials(connectionInfo, topic);

            return;
        }

        String installId = InstallIdStore.getInstallId(RmsgService.this);

        final Long time = new Date().getTime();
        // When username equals the install id, an empty userId is used.
        final String user = (installId.intern() == username.intern()) ? "" : username;

        Map<String, Object> intent = new HashMap<>();

        intent.put("topic", topic);
        intent.put("userId", user);
        intent.put("ots", time);

        Map<String, Object> contract = new HashMap<>();

        try {
            // Only one signup at a time: a call while connecting is set returns at once.
            if (this.connecting) {
                LOG.info("drop " + user + " by acquire connecting.");
                return;
            }

            this.connecting = true;

            requestSignup(new RmsgManager.ConnectCallback() {
                @Override
                public void onResult(String info, String errorMessage) {
                    if (errorMessage == null) {
                        LOG.info(String.format("onSignup success: %s", RmsgManager.parseClientId(info)));
                    } else {
                        LOG.warn(String.format("onSignup failed: %s", errorMessage));

                        // scheduleReconnect resets connecting before the retry.
                        scheduleReconnect(topic, user, time);

                        return;
                    }

                    try {
                        connectWithCredentials(info, topic);
                    } catch (Exception e) {
                        LOG.error("", e);
                    } finally {
                        // Cleared whether or not connecting threw, allowing the next signup.
                        connecting = false;
                    }
                }
            });
        } catch (Exception e) {
            LOG.error("", e);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // No active network counts as offline; a network still connecting counts as available.
        boolean isConnected = activeNetwork == null ? false : activeNetwork.isConnectedOrConnecting();

        return isConnected;
    }

    /**
     * 已讀回執
     */
    public void markRead(final String msgId) {
        RmsgManager rmsgMan = new RmsgManager(RmsgService.this);

        rmsgMan.markRead(msgId);
    }

    public void requestSignup(RmsgManager.ConnectCallback callback) {
        RmsgManager rmsgMan = new RmsgManager(RmsgService.this);

        rmsgMan.connect(callback);
    }

    /**
     * Serves both as the client callback for lost connections and messages and as the action
     * listener for the connect token; doConnect creates one per client, bound to one topic and
     * token.
     */
    public class MqttListener implements MqttCallback, IMqttActionListener {
        public String topic;
        /**
         * Set while a reconnect is pending so repeated failures schedule only one; cleared when a
         * connect succeeds.
         */
        public volatile boolean reconnecting;

        public IMqttToken client;

        @Override
        public void connectionLost(Throwable cause) {
            if (cause == null) {
                LOG.warn("connectionLost - disconnect by " + "onFailure.");
            } else {
                LOG.warn(String.format("connectionLost - %s ", cause.getMessage()));
            }

            reconnect();
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            Intent intent = new Intent(BROADCAST_ACTION);

            intent.setPackage(RmsgService.this.getPackageName());
            intent.putExtra("act", "messageArrived");
            intent.putExtra("id", String.valueOf(message.getId()));
            // Payload decoded with the platform default charset and rebroadcast on
            // BROADCAST_ACTION together with the message id.
            intent.putExtra("msg", new String(message.getPayload()));

            RmsgService.this.sendBroadcast(intent);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            Intent intent = new Intent(BROADCAST_ACTION);

            intent.setPackage(RmsgService.this.getPackageName());
            intent.putExtra("act", "deliveryComplete");
            try {
                intent.putExtra("msg", new String(token.getMessage().getPayload(),"utf-8"));
                RmsgService.this.sendBroadcast(intent);
            } catch (Exception e) {
                LOG.error("", e.getMessage());
            }
        }

        @Override
        public void onSuccess(IMqttToken token) {
            reconnecting = false;
        }

        @Override
        public void onFailure(IMqttToken client, Throwable cause) {
            String message = cause.getMessage();

            LOG.warn(String.format("onFailure - %s", message), cause);

            // matches needs the whole message to equal this text; the stored credentials are then
            // deleted, so the next startConnect requests new ones instead of reusing them.
            if (message.matches("未獲授權連接")) {
                RmsgManager rmsgMan = new RmsgManager(RmsgService.this);

                rmsgMan.deleteInfo();

                LOG.info("update password");
            }

            reconnect();
        }

        /**
         * Disconnects the given token's client, or this listener's own token when the argument is
         * null; errors are logged.
         */
        public void disconnectClient(IMqttToken client) {
            if (client == null) {
                client = this.client;
            }

            if (client != null) {
                try {
                    client.getClient().disconnect();
                } catch (Exception e) {
                    LOG.error(String.format("disconnect failed - %s", e.getMessage()));
                }
            }
        }

        public void reconnect() {
            if (reconnecting) {
                return;
            }

            reconnecting = true;

            // Runs on the main looper after retryDelay.
            Handler handler = new Handler(RmsgService.this.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    LOG.info("reconnecting...");

                    ConnectionInfo info = connections.get(topic);

                    // A removed entry means closeConnection ran for the topic, so no reconnect
                    // happens.
                    if (info == null) {
                        LOG.info("connection has destoryed.");

                        return;
                    }

                    // startConnect reloads credentials, which after an authorization failure means
                    // a new signup.
                    startConnect(info.topic, info.username);
                }
            };

            android.os.Message msg = new android.os.Message();

            handler.sendMessageDelayed(msg, retryDelay);
        }

        public void setClient(IMqttToken client) {
            this.client = client;
        }

        public void setTopic(String topic) {
            this.topic = topic;
        }
    }

    /**
     * Builds a TLS socket factory for the broker connection; any setup error is rethrown
     * unchecked, and doConnect's catch logs it.
     */
    public SocketFactory createSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");

            // Default trust managers validate the broker certificate
            sslContext.init(null, null, new java.security.SecureRandom());

            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
