/*
 * Session-side recorder logic. init() builds a RecorderServer from the given context and starts
 * it, and shutdown() shuts that server down. suspend() and resume() do nothing. init() must run
 * before shutdown(), since shutdown() uses the server that init() creates.
 */
package com.zenvotro.recorder;

import com.zenvotro.naming.Context;
import com.zenvotro.recorderServer.RecorderServer;
import com.zenvotro.sharedlet.SharedletSessionLogic;
import com.zenvotro.util.misc.LogManager;

public class RecorderSessionLogic implements SharedletSessionLogic
{

    private RecorderServer m_recorderServer = null;

    public RecorderSessionLogic() {
        LogManager.log(5, "RecorderSessionLogic", "Start RecorderSessionLogic");

    }

    public void init(Context ctx) {
        LogManager.log(5, "RecorderSessionLogic", "init RecorderSessionLogic");
        m_recorderServer = new RecorderServer(ctx);
        m_recorderServer.start();
    }

    public void suspend() {

    }

    public void shutdown() {

        LogManager.log(5, "RecorderSessionLogic", "Recorder server shutting down");
        m_recorderServer.shutdown();
    }

    public void resume() {

    }
}
