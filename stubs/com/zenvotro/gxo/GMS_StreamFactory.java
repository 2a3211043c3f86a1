package com.zenvotro.gxo;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the collaboration platform's messaging server: the one table of streams in the
 * process, by absolute name.
 */
public class GMS_StreamFactory {

    private static final GMS_StreamFactory s_factory = new GMS_StreamFactory();

    private final Map<String, GMS_Stream> m_streams = new ConcurrentHashMap<String, GMS_Stream>();

    private GMS_StreamFactory() {
    }

    public static GMS_StreamFactory getFactory() {
        return s_factory;
    }

    /**
     * Returns the stream of that name, and creates it when it is absent.
     */
    public GMS_Stream createStream(String name, Hashtable properties) throws GXO_Exception {
        return m_streams.computeIfAbsent(name, GMS_Stream::new);
    }

    public GMS_Stream findStream(String name) {
        return m_streams.get(name);
    }
}
