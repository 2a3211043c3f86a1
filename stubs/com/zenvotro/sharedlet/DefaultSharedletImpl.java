package com.zenvotro.sharedlet;

/**
 * Stand-in for the collaboration platform: the base of a sharedlet, bound to its MIME type.
 */
public class DefaultSharedletImpl {

    private final String m_MIMEType;

    public DefaultSharedletImpl(String MIMEType) {
        m_MIMEType = MIMEType;
    }
}
