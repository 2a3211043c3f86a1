package com.zenvotro.naming;

/**
 * Stand-in for the collaboration platform: thrown when a name is not bound.
 */
public class NamingException extends Exception {

    public NamingException(String message) {
        super(message);
    }
}
