/*
 * Static helpers over the default EventBus, so every caller posts to and subscribes on the same
 * bus.
 */
package com.milador.musicplayalong.common.eventbus;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts MessageEvents on the default EventBus; GartetorActivity and GartetorFragment subscribe.
 */
public class EventBusUtil {

    private EventBusUtil() {
    }

    public static void register(Object subscriber) {
        // EventBus throws when a subscriber registers twice, so this check makes repeated register
        // calls harmless.
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public static void sendEvent(MessageEvent event) {
        EventBus.getDefault().post(event);
    }
}
