package com.zenvotro.sharedlet;

import java.awt.Component;

/**
 * Stand-in for the collaboration platform: renders a view as a Java component, which it hands to
 * the host.
 */
public class JavaViewRenderer implements SharedletViewRenderer {

    private final Component m_component;

    public JavaViewRenderer(SharedletView view, Component component) {
        m_component = component;
    }

    public Component getComponent() {
        return m_component;
    }
}
