package com.zenvotro.gxo;

/**
 * Stand-in for the collaboration platform: a failure of the messaging service.
 */
public class GXO_Exception extends Exception {

    public GXO_Exception(String message) {
        super(message);
    }
}
