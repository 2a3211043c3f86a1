package com.zenvotro.sharedlet;

import java.util.Hashtable;

/**
 * Stand-in for the collaboration platform: keeps the view that each meeting role gets.
 */
public class SharedletRCUtil {

    private final Hashtable m_roles = new Hashtable();

    public void setRole(String role, String capability, String viewID) {
        m_roles.put(role, new String[] {capability, viewID});
    }
}
