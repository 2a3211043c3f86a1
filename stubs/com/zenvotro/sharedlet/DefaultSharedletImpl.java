package com.zenvotro.sharedlet;

/**
 * Stand-in for the collaboration platform: the base of a sharedlet, bound to its MIME type.
 */
public class DefaultSharedletImpl {

    public DefaultSharedletImpl(String MIMEType) {
    }
}
