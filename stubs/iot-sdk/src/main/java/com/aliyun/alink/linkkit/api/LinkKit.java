// Stand-in for the IoT device SDK (com.aliyun.alink), written from the gateway's calls; not the vendor's code.
package com.aliyun.alink.linkkit.api;

import com.aliyun.alink.apiclient.CommonRequest;
import com.aliyun.alink.apiclient.CommonResponse;
import com.aliyun.alink.apiclient.IoTCallback;
import com.aliyun.alink.dm.api.DeviceInfo;
import com.aliyun.alink.dm.api.InitResult;
import com.aliyun.alink.linksdk.channel.core.persistent.mqtt.MqttConfigure;
import com.aliyun.alink.linksdk.cmp.connect.channel.MqttPublishRequest;
import com.aliyun.alink.linksdk.cmp.connect.channel.MqttSubscribeRequest;
import com.aliyun.alink.linksdk.cmp.core.base.AMessage;
import com.aliyun.alink.linksdk.cmp.core.base.AResponse;
import com.aliyun.alink.linksdk.cmp.core.base.ConnectState;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectNotifyListener;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectSendListener;
import com.aliyun.alink.linksdk.cmp.core.listener.IConnectSubscribeListener;
import com.aliyun.alink.linksdk.tools.AError;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Device connection to the IoT platform over MQTT (Eclipse Paho). Settings, read as a system property,
 * else an environment variable: broker {@code iot.mqtt.url} / {@code IOT_MQTT_URL} (default tcp://127.0.0.1:1883),
 * dynamic-registration host {@code iot.register.url} / {@code IOT_REGISTER_URL} (default http://127.0.0.1:18080).
 */
public class LinkKit {
    private static final Logger log = LoggerFactory.getLogger(LinkKit.class);
    private static final LinkKit INSTANCE = new LinkKit();

    private final List<IConnectNotifyListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> topics = ConcurrentHashMap.newKeySet();
    /** RRPC replies this device published (topic, payload): the broker hands them back on the subscribed RRPC
     *  topic, the platform does not, so that copy is dropped. */
    private final Set<String> sent = ConcurrentHashMap.newKeySet();
    /** Inbound messages are handled here, one at a time, so a slow or failing handler never stalls Paho. */
    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "linkkit-notify");
        t.setDaemon(true);
        return t;
    });
    private volatile MqttAsyncClient client;
    private volatile MqttConnectOptions options;
    private volatile boolean inited;
    /**
     * Reports only whether the last init reached the broker; the SDK's device thing also carries
     * the thing model's property, event and service calls, which this stub leaves out.
     */
    private final DeviceThing deviceThing = () -> inited;

    public interface DeviceThing {
        boolean isThingInited();
    }

    public static LinkKit getInstance() {
        return INSTANCE;
    }

    static String setting(String property, String env, String def) {
        String v = System.getProperty(property);
        if (v == null || v.isEmpty()) {
            v = System.getenv(env);
        }
        return v == null || v.isEmpty() ? def : v;
    }

    public synchronized void init(LinkKitInitParams params, ILinkKitConnectListener listener) {
        closeClient();
        DeviceInfo info = params.deviceInfo;
        // the platform's RRPC service calls (/ext/rrpc/{msgId}/sys/{pk}/{dn}/thing/service/{id}) reach the device
        // without the program subscribing: the SDK subscribes them (again after each reconnect, with the others)
        topics.add(String.format("/ext/rrpc/+/sys/%s/%s/thing/service/+", info.productKey, info.deviceName));
        String url = setting("iot.mqtt.url", "IOT_MQTT_URL", "tcp://127.0.0.1:1883");
        MqttConnectOptions opts = new MqttConnectOptions();
        opts.setKeepAliveInterval(MqttConfigure.getKeepAliveInterval());
        opts.setCleanSession(params.mqttClientConfig == null || !params.mqttClientConfig.receiveOfflineMsg);
        opts.setAutomaticReconnect(true);
        // Logs in with the device secret itself as the password; the SDK instead sends a signature
        // computed with the device secret.
        opts.setUserName(info.deviceName + "&" + info.productKey);
        if (info.deviceSecret != null) {
            opts.setPassword(info.deviceSecret.toCharArray());
        }
        try {
            MqttAsyncClient c = new MqttAsyncClient(url, info.productKey + "." + info.deviceName, new MemoryPersistence());
            c.setCallback(new Callback(c.getClientId()));
            client = c;
            options = opts;
            c.connect(opts, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    inited = true;
                    listener.onInitDone(new InitResult());
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    // the failed client is closed by the next init (not from Paho's own thread)
                    listener.onError(error(e));
                }
            });
        } catch (MqttException e) {
            closeClient();
            listener.onError(error(e));
        }
    }

    public synchronized void deinit() {
        closeClient();
        topics.clear();
    }

    /** Drops the connection (if any) and connects again with the options of the last init. */
    public synchronized void reconnect() {
        MqttAsyncClient c = client;
        if (c == null) {
            log.info("reconnect: LinkKit not initialised");
            return;
        }
        try {
            if (c.isConnected()) {
                c.disconnect().waitForCompletion(5000);
                notifyState(c.getClientId(), ConnectState.DISCONNECTED);
            }
            c.connect(options);
        } catch (MqttException e) {
            log.warn("reconnect failed: {}", e.toString());
        }
    }

    public void registerOnNotifyListener(IConnectNotifyListener listener) {
        listeners.add(listener);
    }

    public void unRegisterOnNotifyListener(IConnectNotifyListener listener) {
        listeners.remove(listener);
    }

    public void subscribe(MqttSubscribeRequest request, IConnectSubscribeListener listener) {
        MqttAsyncClient c = client;
        if (c == null || !c.isConnected()) {
            listener.onFailure(new AError(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED, "not connected"));
            return;
        }
        IMqttActionListener done = new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                if (request.isSubscribe) {
                    topics.add(request.topic);
                } else {
                    topics.remove(request.topic);
                }
                listener.onSuccess();
            }

            @Override
            public void onFailure(IMqttToken token, Throwable e) {
                listener.onFailure(error(e));
            }
        };
        try {
            if (request.isSubscribe) {
                c.subscribe(request.topic, 1, null, done);
            } else {
                c.unsubscribe(request.topic, null, done);
            }
        } catch (MqttException e) {
            listener.onFailure(error(e));
        }
    }

    public void publish(MqttPublishRequest request, IConnectSendListener listener) {
        Object p = request.payloadObj;
        byte[] payload = p instanceof byte[] ? (byte[]) p : String.valueOf(p).getBytes(StandardCharsets.UTF_8);
        MqttAsyncClient c = client;
        try {
            if (c == null) {
                throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
            }
            if (request.topic.startsWith("/ext/rrpc/")) {
                sent.add(request.topic + '\n' + new String(payload, StandardCharsets.UTF_8));
            }
            c.publish(request.topic, payload, 1, false, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    listener.onResponse(request, new AResponse());
                }

                @Override
                public void onFailure(IMqttToken token, Throwable e) {
                    listener.onFailure(request, error(e));
                }
            });
        } catch (MqttException e) {
            listener.onFailure(request, error(e));
        }
    }

    public DeviceThing getDeviceThing() {
        return deviceThing;
    }

    /** Dynamic registration: POSTs the product key, device name and product secret as JSON to the request's path. */
    public void deviceRegister(LinkKitInitParams params, CommonRequest request, IoTCallback callback) {
        DeviceInfo info = params.deviceInfo;
        // Sends the product secret as plain text in the body; the SDK's dynamic registration sends
        // a signature made with the product secret instead.
        String body = "{\"productKey\":" + quote(info.productKey) + ",\"deviceName\":" + quote(info.deviceName)
            + ",\"productSecret\":" + quote(info.productSecret) + "}";
        String base = setting("iot.register.url", "IOT_REGISTER_URL", "http://127.0.0.1:18080");
        try {
            HttpRequest http = HttpRequest.newBuilder(URI.create(base + request.getPath()))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
            HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
                .sendAsync(http, HttpResponse.BodyHandlers.ofString())
                .whenComplete((resp, e) -> {
                    Throwable t = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
                    if (t != null) {
                        callback.onFailure(request, t instanceof Exception ? (Exception) t : new Exception(t));
                    } else if (resp.statusCode() / 100 != 2) {
                        callback.onFailure(request, new Exception("HTTP " + resp.statusCode() + ": " + resp.body()));
                    } else {
                        callback.onResponse(request, new CommonResponse(resp.body()));
                    }
                });
        } catch (RuntimeException e) {
            callback.onFailure(request, e);
        }
    }

    private static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static AError error(Throwable e) {
        int code = e instanceof MqttException ? ((MqttException) e).getReasonCode() : -1;
        return new AError(code, String.valueOf(e));
    }

    private void closeClient() {
        inited = false;
        MqttAsyncClient c = client;
        client = null;
        if (c == null) {
            return;
        }
        try {
            if (c.isConnected()) {
                c.disconnect().waitForCompletion(5000);
            }
        } catch (MqttException e) {
            log.debug("disconnect: {}", e.toString());
        }
        try {
            c.close(true);
        } catch (MqttException e) {
            log.debug("close: {}", e.toString());
        }
    }

    private void notifyState(String connectId, ConnectState state) {
        for (IConnectNotifyListener l : listeners) {
            l.onConnectStateChange(connectId, state);
        }
    }

    private class Callback implements MqttCallbackExtended {
        private final String connectId;

        Callback(String connectId) {
            this.connectId = connectId;
        }

        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            notifyState(connectId, ConnectState.CONNECTED);
            MqttAsyncClient c = client;
            for (String topic : c == null ? Set.<String>of() : topics) {
                try {
                    c.subscribe(topic, 1);
                } catch (MqttException | RuntimeException e) {
                    log.warn("resubscribe {} failed: {}", topic, e.toString());
                }
            }
        }

        @Override
        public void connectionLost(Throwable cause) {
            log.info("IoT connection lost: {}", String.valueOf(cause));
            notifyState(connectId, ConnectState.DISCONNECTED);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            byte[] payload = message.getPayload();
            if (sent.remove(topic + '\n' + new String(payload, StandardCharsets.UTF_8))) {
                return;
            }
            dispatcher.execute(() -> {
                for (IConnectNotifyListener l : listeners) {
                    try {
                        if (l.shouldHandle(connectId, topic)) {
                            l.onNotify(connectId, topic, new AMessage(payload));
                        }
                    } catch (RuntimeException e) {
                        log.error("IoT message on {} failed", topic, e);
                    }
                }
            });
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
