// Stand-in for info.mqtt.android.service.Ack (the hannesa2 paho.mqtt.android client, not served here): how
// arrived messages are acknowledged.
package info.mqtt.android.service;

public enum Ack {
    /** A message is acknowledged as soon as it has been handed to the app's MqttCallback. */
    AUTO_ACK
}
