package com.zenvotro.sharedlet;

import java.util.Vector;

/**
 * Stand-in for the collaboration platform: what the host reads of a sharedlet.
 */
public interface SharedletInfo {

    public String getDescription();

    public String getMIMEType();

    public Vector getViewInfos();

    public Vector getLogicInfos();
}
