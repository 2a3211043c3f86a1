package com.zenvotro.sharedlet;

/**
 * Stand-in for the collaboration platform: where the host places a Java view.
 */
public class JavaViewConstraints {

    private final String m_placement;

    public JavaViewConstraints(String placement) {
        m_placement = placement;
    }
}
