package com.zenvotro.sharedlet;

import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamFactory;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.Context;

/**
 * Stand-in for the collaboration platform's communication service of one meeting. Its stream
 * names are relative to the meeting's root, which is "meetingID/name" in the stream factory.
 */
public class CommunicationService {

    private static final String MANAGEMENT = "Management";

    private final String m_meetingID;
    private final Context m_context;

    public CommunicationService(String meetingID, Context context) {
        m_meetingID = meetingID;
        m_context = context;
    }

    public GMS_StreamFactory getStreamFactory() {
        return GMS_StreamFactory.getFactory();
    }

    public GMS_Stream findStream(String name) {
        return getStreamFactory().findStream(m_meetingID + '/' + name);
    }

    /**
     * Creates the stream, binds it in the session's context as "stream/name" and, when a
     * Management stream exists, announces it there with the property CreateStream.
     */
    public GMS_Stream createStream(String name) throws GXO_Exception {
        GMS_Stream stream = getStreamFactory().createStream(m_meetingID + '/' + name, null);
        m_context.bind("stream/" + name, stream);
        GMS_Stream management = findStream(MANAGEMENT);
        if (management != null && management != stream) {
            GMS_StreamPublisher publisher = management.createPublisher();
            GMS_Message msg = publisher.createMessage((short) 0, (short) 0);
            msg.setProperty("CreateStream", name);
            publisher.broadcast(msg);
        }
        return stream;
    }
}
