/*
 * Keeps all web API subscriptions in one static CompositeSubscription shared by the whole process.
 */
package com.telveza.vrhouse.capture.network;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * The web API subscriptions in flight; unSubscribe ends them all.
 */
public class ToSend {
    private static CompositeSubscription subscriptions = new CompositeSubscription();

    public static void add(Subscription subscription) {
        subscriptions.add(subscription);
    }

    public static void unSubscribe() {
        // clear unsubscribes every held subscription but leaves the composite usable, so add still
        // works afterwards.
        subscriptions.clear();
    }
}
