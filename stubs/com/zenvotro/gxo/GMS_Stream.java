/*
 * Names a stream and keeps, in a copy-on-write list, each subscriber it creates.
 */
package com.zenvotro.gxo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the collaboration platform: a named stream and its subscribers.
 */
public class GMS_Stream {

    private final String m_name;
    private final List<GMS_StreamSubscriber> m_subscribers = new CopyOnWriteArrayList<GMS_StreamSubscriber>();

    GMS_Stream(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    public GMS_StreamPublisher createPublisher() {
        return new GMS_StreamPublisher(this);
    }

    public GMS_StreamSubscriber createSubscriber() {
        GMS_StreamSubscriber subscriber = new GMS_StreamSubscriber();
        m_subscribers.add(subscriber);
        return subscriber;
    }

    List<GMS_StreamSubscriber> getSubscribers() {
        return m_subscribers;
    }
}
