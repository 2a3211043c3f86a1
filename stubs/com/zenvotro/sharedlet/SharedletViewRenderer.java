package com.zenvotro.sharedlet;

/**
 * Stand-in for the collaboration platform: renders a view for one MIME type.
 */
public interface SharedletViewRenderer {
}
