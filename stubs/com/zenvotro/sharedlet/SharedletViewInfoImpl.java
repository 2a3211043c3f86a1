package com.zenvotro.sharedlet;

/**
 * Stand-in for the collaboration platform: a view info with an id and its placement.
 */
public class SharedletViewInfoImpl implements SharedletViewInfo {

    private final String m_id;

    public SharedletViewInfoImpl(String id, JavaViewConstraints constraints) {
        m_id = id;
    }

    public String getID() {
        return m_id;
    }
}
