package com.zenvotro.sharedlet;

/**
 * Stand-in for the collaboration platform: a view of a sharedlet.
 */
public interface SharedletView {

    public String getID();

    public SharedletViewRenderer getRenderer(String MIMEType);

    public void activate();

    public void deactivate();
}
