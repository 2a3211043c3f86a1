package com.zenvotro.sharedlet;

/**
 * Stand-in for the collaboration platform: a view info with an id and its placement.
 */
public class SharedletViewInfoImpl implements SharedletViewInfo {

    private final String m_id;
    private final JavaViewConstraints m_constraints;

    public SharedletViewInfoImpl(String id, JavaViewConstraints constraints) {
        m_id = id;
        m_constraints = constraints;
    }

    public String getID() {
        return m_id;
    }
}
