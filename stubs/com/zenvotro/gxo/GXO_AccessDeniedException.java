package com.zenvotro.gxo;

/**
 * Stand-in for the collaboration platform: the messaging service refused an operation.
 */
public class GXO_AccessDeniedException extends GXO_Exception {

    public GXO_AccessDeniedException(String message) {
        super(message);
    }
}
