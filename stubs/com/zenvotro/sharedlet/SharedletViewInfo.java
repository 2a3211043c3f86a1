package com.zenvotro.sharedlet;

/**
 * Stand-in for the collaboration platform: describes one view of a sharedlet.
 */
public interface SharedletViewInfo {

    public String getID();
}
