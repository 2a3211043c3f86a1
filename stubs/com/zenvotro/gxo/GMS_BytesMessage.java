package com.zenvotro.gxo;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the collaboration platform: a message with a bytes body (body type 4).
 */
public class GMS_BytesMessage extends GMS_Message {

    private final ByteArrayOutputStream m_bytes = new ByteArrayOutputStream();

    GMS_BytesMessage(short messageType) {
        super(messageType, (short) 4);
    }

    public byte[] getBytes() {
        return m_bytes.toByteArray();
    }

    public void writeBytes(byte[] bytes) {
        m_bytes.write(bytes, 0, bytes.length);
    }
}
