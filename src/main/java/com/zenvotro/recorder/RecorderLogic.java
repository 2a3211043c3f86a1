/*
 * Sends recorder commands from a client by broadcasting text messages on the recorder stream. The
 * constructor looks up the meeting ID and the CommunicationService in the initial naming context.
 * It reuses the stream for the recorder MIME type, or creates one, and keeps a single publisher on
 * it. record() and playback() each broadcast one message whose INSTRUCTION property holds the
 * command string. If setup fails, the publisher stays null, and later commands are logged and
 * dropped.
 */
package com.zenvotro.recorder;

import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.util.misc.LogManager;

public class RecorderLogic {

    public static final String PLAYBACK = "playback";
    public static final String RECORD = "record";
    public static final String PAUSE = "pause";
    public static final String RESUME = "resume";
    public static final String STOP = "stop";
    
    private GMS_StreamPublisher m_publisher;

    public RecorderLogic() {
        init();
    }

    private void init() {
        try {
            Context ctx = ContextManager.getInitialContext();
            // The meeting ID is only logged here; nothing else in this class uses it.
            String meetingId=(String)ctx.lookup("session_param/meetingID");
            LogManager.log(5,"RecorderLogic","meetingId="+meetingId);

            CommunicationService commService = (CommunicationService)ctx.lookup("services/CommunicationService");


            // Looks the stream up first and creates it only when none exists for this MIME type.
            GMS_Stream stream = commService.findStream(RecorderSharedletInfo.g_sharedletMIME);
            if (stream == null) {
                stream = commService.createStream(RecorderSharedletInfo.g_sharedletMIME);
            }

            m_publisher = stream.createPublisher();
            LogManager.log(5,"RecorderLogic","Create publisher for stream:"+RecorderSharedletInfo.g_sharedletMIME);
        }  catch(Exception e) {
            // Any lookup, cast or stream failure ends here and leaves m_publisher null, which
            // broadcastMessage checks on every call.
            LogManager.err("RecorderSharedlet","Unable to get comm service", e);
        }
    }

    public void record() {

        LogManager.log(0,"RecorderLogic","RecordLogic.record() sends record Command.");
        broadcastMessage(RECORD);
    }

    public void playback() {

        broadcastMessage(PLAYBACK);
        LogManager.log(0,"RecorderLogic","RecordLogic is Playing back record.");
    }
    private void broadcastMessage(String instruction)  {

        if (m_publisher == null) {
            // init could not create the publisher, and has logged why
            LogManager.err("Recorder","Unable to broadcast instruction "+instruction+": no publisher");
            return;
        }
        try {
            GMS_TextMessage msg = (GMS_TextMessage)m_publisher.createMessage((short) 0, (short) 1);
            // Receivers tell commands apart only by this property; the message carries no other
            // payload.
            msg.setProperty("INSTRUCTION",instruction);
            m_publisher.broadcast(msg);
            LogManager.log(0,"RecorderLogic","broadcast instruction "+instruction+" Recoder");

        }
        catch(GXO_Exception ex) {
            LogManager.err("Recorder","Unable to broadcast", ex);
        }

    }

}
