package com.zenvotro.sharedlet;

/**
 * Stand-in for the collaboration platform: the host would give each meeting role its view; no
 * caller reads the roles back.
 */
public class SharedletRCUtil {

    public void setRole(String role, String capability, String viewID) {
    }
}
