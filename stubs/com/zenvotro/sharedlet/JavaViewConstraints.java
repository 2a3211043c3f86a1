package com.zenvotro.sharedlet;

/**
 * Stand-in for the collaboration platform: where the host places a Java view.
 */
public class JavaViewConstraints {

    public JavaViewConstraints(String placement) {
    }
}
