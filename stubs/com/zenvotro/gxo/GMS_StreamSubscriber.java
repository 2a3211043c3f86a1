package com.zenvotro.gxo;

/**
 * Stand-in for the collaboration platform: a subscription to one stream.
 */
public class GMS_StreamSubscriber {

    private volatile GMS_MessageListener m_listener;

    GMS_StreamSubscriber() {
    }

    public void setMessageListener(GMS_MessageListener listener) {
        m_listener = listener;
    }

    GMS_MessageListener getMessageListener() {
        return m_listener;
    }
}
