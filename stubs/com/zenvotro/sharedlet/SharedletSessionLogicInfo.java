package com.zenvotro.sharedlet;

/**
 * Stand-in for the collaboration platform: describes a sharedlet's session logic.
 */
public interface SharedletSessionLogicInfo {

    public String getID();
}
