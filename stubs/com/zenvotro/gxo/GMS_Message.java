package com.zenvotro.gxo;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the collaboration platform: a message with an id unique in the process, a message
 * type, a body type, a priority, the time of its creation and a property table.
 */
public class GMS_Message {

    private static final AtomicLong s_nextID = new AtomicLong(1);

    private final String m_id = String.valueOf(s_nextID.getAndIncrement());
    private final short m_messageType;
    private final short m_bodyType;
    private final Date m_timeStamp = new Date();
    private final Hashtable m_properties = new Hashtable();

    GMS_Message(short messageType, short bodyType) {
        m_messageType = messageType;
        m_bodyType = bodyType;
    }

    public String getID() {
        return m_id;
    }

    public short getMessageType() {
        return m_messageType;
    }

    public short getBodyType() {
        return m_bodyType;
    }

    public int getPriority() {
        return 0;
    }

    public Date getTimeStamp() {
        return m_timeStamp;
    }

    public Object getProperty(String name) throws GXO_Exception {
        return m_properties.get(name);
    }

    public void setProperty(String name, Object value) throws GXO_Exception {
        m_properties.put(name, value);
    }

    public Enumeration getPropertyNames() {
        return m_properties.keys();
    }

    public String toString() {
        return "type=" + m_messageType + " properties=" + m_properties;
    }
}
