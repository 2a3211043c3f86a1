package com.zenvotro.sharedlet;

import com.zenvotro.naming.Context;

/**
 * Stand-in for the collaboration platform: the logic a sharedlet runs in a meeting session.
 */
public interface SharedletSessionLogic {

    public void init(Context ctx);

    public void suspend();

    public void resume();

    public void shutdown();
}
