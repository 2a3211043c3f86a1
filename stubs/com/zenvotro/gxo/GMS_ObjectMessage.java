package com.zenvotro.gxo;

import java.io.Serializable;

/**
 * Stand-in for the collaboration platform: a message with an object body (body type 3).
 */
public class GMS_ObjectMessage extends GMS_Message {

    private Serializable m_object;

    GMS_ObjectMessage(short messageType) {
        super(messageType, (short) 3);
    }

    public Serializable getObject() {
        return m_object;
    }

    public void setObject(Serializable object) {
        m_object = object;
    }
}
