package com.zennotia.mobile.service;

import ak.ActionToken;
import ak.DeliveryToken;
import ak.TopicMessage;

import info.mqtt.android.service.MqttAndroidClient;

import lombok.SneakyThrows;

import org.eclipse.paho.client.mqttv3.MqttException;

public class DebugMqttListener extends RmsgService.MqttListener {

    public DebugMqttListener(RmsgService owner) {
        // An inner-class superclass needs an enclosing RmsgService instance, supplied by this
        // qualified call.
        owner.super();
    }

    @Override
    @SneakyThrows
    public void messageArrived(String topic, TopicMessage message) {
        // The broadcast is sent before logging, so a logging failure cannot suppress it.
        super.messageArrived(topic, message);

        RmsgService.LOG.info(String.format("messageArrived - duplicate: %s, message: %s, topic: %s, id: %s",
                message.isDuplicate(), new String(message.getPayload(),"utf-8"), topic, message.getId()));
    }

    @Override
    public void deliveryComplete(DeliveryToken token) {
        super.deliveryComplete(token);

        try {
            // getMessage() declares a checked MqttException, caught below.
            TopicMessage message = token.getMessage();

            RmsgService.LOG.info(String.format("deliveryComplete - duplicate: %s, message: %s", message.isDuplicate(), message));
        } catch (MqttException e) {
            RmsgService.LOG.error("", e.getMessage());
        }
    }

    @Override
    public void onSuccess(ActionToken token) {
        super.onSuccess(token);

        RmsgService.LOG.info("connected.");

        MqttAndroidClient client = (MqttAndroidClient)token.getClient();
    }

}
