/*
 * Holds one static Guava event bus; events passed to publish reach the subscriber methods of
 * registered listeners.
 */
package com.torrotro.deployit.event;

import com.google.common.eventbus.EventBus;

public class EventBusHolder {

    private static final EventBus eventBus = new EventBus("deployit");

    public static void register(Object listener) {
        eventBus.register(listener);
    }

    public static void publish(Object event) {
        // A plain EventBus calls the subscribers on the publishing thread before post returns.
        eventBus.post(event);
    }
}
