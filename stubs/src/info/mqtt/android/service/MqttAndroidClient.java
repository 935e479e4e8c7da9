// Stand-in for info.mqtt.android.service.MqttAndroidClient (the hannesa2 paho.mqtt.android client, not
// served here): paho's MqttAsyncClient with in-memory persistence, whose MqttCallback and connect action
// callback run on the main looper, as the Android service client delivers them.
package info.mqtt.android.service;

import android.content.Context;
import android.os.Handler;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttToken;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttAndroidClient extends MqttAsyncClient {
    private final Handler mainHandler;

    public MqttAndroidClient(Context context, String serverURI, String clientId, Ack ackType) throws MqttException {
        // This stub runs paho in the app's own process with memory persistence, whereas the
        // library hands the connection to its Android MqttService, which stores arrived messages.
        super(serverURI, clientId, new MemoryPersistence());
        this.mainHandler = new Handler(context.getMainLooper());
        // AUTO_ACK: paho acknowledges a message once messageArrived has returned
        setManualAcks(ackType != Ack.AUTO_ACK);
    }

    @Override
    public void setCallback(final MqttCallback callback) {
        if (callback == null) {
            super.setCallback(null);
            return;
        }
        super.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(final Throwable cause) {
                mainHandler.post(() -> callback.connectionLost(cause));
            }

            @Override
            public void messageArrived(final String topic, final MqttMessage message) {
                mainHandler.post(() -> {
                    try {
                        callback.messageArrived(topic, message);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
            }

            @Override
            public void deliveryComplete(final IMqttDeliveryToken token) {
                mainHandler.post(() -> callback.deliveryComplete(token));
            }
        });
    }

    /**
     * Starts connecting. The returned token's getClient() is this client, and the action callback
     * set on it (before or after this returns) is told the outcome on the main looper.
     */
    @Override
    public IMqttToken connect(MqttConnectOptions options) throws MqttException {
        final ConnectToken token = new ConnectToken();
        token.delegate = super.connect(options, null, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                mainHandler.post(() -> {
                    IMqttActionListener listener = token.getActionCallback();
                    if (listener != null) {
                        listener.onSuccess(token);
                    }
                });
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, final Throwable exception) {
                mainHandler.post(() -> {
                    IMqttActionListener listener = token.getActionCallback();
                    if (listener != null) {
                        listener.onFailure(token, exception);
                    }
                });
            }
        });
        return token;
    }

    /** The connect token handed to the app: it keeps the app's action callback and names this client. */
    private class ConnectToken extends MqttToken {
        private volatile IMqttToken delegate;
        private volatile IMqttActionListener actionCallback;

        @Override
        public void setActionCallback(IMqttActionListener listener) {
            this.actionCallback = listener;
        }

        @Override
        public IMqttActionListener getActionCallback() {
            return actionCallback;
        }

        @Override
        public IMqttAsyncClient getClient() {
            return MqttAndroidClient.this;
        }

        @Override
        public boolean isComplete() {
            return delegate != null && delegate.isComplete();
        }

        @Override
        public MqttException getException() {
            return delegate == null ? null : delegate.getException();
        }

        @Override
        public void waitForCompletion() throws MqttException {
            delegate.waitForCompletion();
        }

        @Override
        public void waitForCompletion(long timeout) throws MqttException {
            delegate.waitForCompletion(timeout);
        }
    }
}
