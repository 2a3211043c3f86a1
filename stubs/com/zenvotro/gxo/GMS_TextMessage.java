package com.zenvotro.gxo;

/**
 * Stand-in for the collaboration platform: a message with a text body (body type 1).
 */
public class GMS_TextMessage extends GMS_Message {

    private String m_text;

    GMS_TextMessage(short messageType) {
        super(messageType, (short) 1);
    }

    public String getText() {
        return m_text;
    }

    public void setText(String text) {
        m_text = text;
    }

    public String toString() {
        return super.toString() + " text=" + m_text;
    }
}
