package com.zenvotro.gxo;

import com.zenvotro.util.misc.LogManager;

/**
 * Stand-in for the collaboration platform: creates messages and broadcasts them on one stream.
 */
public class GMS_StreamPublisher {

    private final GMS_Stream m_stream;

    GMS_StreamPublisher(GMS_Stream stream) {
        m_stream = stream;
    }

    /**
     * Body type 1 gives a text message, 3 an object message and 4 a bytes message.
     */
    public GMS_Message createMessage(short messageType, short bodyType) throws GXO_Exception {
        switch (bodyType) {
        case 1:
            return new GMS_TextMessage(messageType);
        case 3:
            return new GMS_ObjectMessage(messageType);
        case 4:
            return new GMS_BytesMessage(messageType);
        default:
            return new GMS_Message(messageType, bodyType);
        }
    }

    /**
     * Hands the message to the listener of every subscriber of the stream. A listener that fails
     * is logged and the others still receive the message.
     */
    public void broadcast(GMS_Message msg) throws GXO_Exception {
        LogManager.log(5, "GMS", m_stream.getName() + " " + msg);
        for (GMS_StreamSubscriber subscriber : m_stream.getSubscribers()) {
            GMS_MessageListener listener = subscriber.getMessageListener();
            if (listener == null) {
                continue;
            }
            try {
                listener.onMessage(msg);
            } catch (RuntimeException e) {
                LogManager.err("GMS", "listener failed on " + m_stream.getName(), e);
            }
        }
    }
}
