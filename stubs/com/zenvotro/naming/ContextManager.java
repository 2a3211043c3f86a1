package com.zenvotro.naming;

/**
 * Stand-in for the collaboration platform: holds the context that the host sets for the session.
 */
public class ContextManager {

    private static Context s_initialContext;

    public static void setInitialContext(Context ctx) {
        s_initialContext = ctx;
    }

    public static Context getInitialContext() {
        return s_initialContext;
    }
}
