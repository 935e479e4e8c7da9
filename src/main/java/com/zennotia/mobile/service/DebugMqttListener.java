/*
 * Extends RmsgService's MQTT listener with logging: each overridden callback first runs the base
 * behavior, then writes message, delivery or connect details to RmsgService.LOG.
 */
package com.zennotia.mobile.service;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import info.mqtt.android.service.MqttAndroidClient;

import lombok.SneakyThrows;

import org.eclipse.paho.client.mqttv3.MqttException;

public class DebugMqttListener extends RmsgService.MqttListener {

    public DebugMqttListener(RmsgService owner) {
        // MqttListener is an inner class of RmsgService, so the qualified super call binds this
        // listener to owner.
        owner.super();
    }

    /**
     * SneakyThrows lets the checked exception from decoding the payload as utf-8 propagate without
     * a throws clause.
     */
    @Override
    @SneakyThrows
    public void messageArrived(String topic, MqttMessage message) {
        super.messageArrived(topic, message);

        RmsgService.LOG.info(String.format("messageArrived - duplicate: %s, message: %s, topic: %s, id: %s",
                message.isDuplicate(), new String(message.getPayload(),"utf-8"), topic, message.getId()));
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        super.deliveryComplete(token);

        try {
            // getMessage can throw MqttException, which is only logged.
            MqttMessage message = token.getMessage();

            RmsgService.LOG.info(String.format("deliveryComplete - duplicate: %s, message: %s", message.isDuplicate(), message));
        } catch (MqttException e) {
            RmsgService.LOG.error("", e.getMessage());
        }
    }

    @Override
    public void onSuccess(IMqttToken token) {
        super.onSuccess(token);

        RmsgService.LOG.info("connected.");

        MqttAndroidClient client = (MqttAndroidClient)token.getClient();
    }

}
