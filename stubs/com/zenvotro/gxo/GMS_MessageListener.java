package com.zenvotro.gxo;

/**
 * Stand-in for the collaboration platform: receives the messages of a stream.
 */
public interface GMS_MessageListener {

    public void onMessage(GMS_Message m);

    public void onRequest(GMS_Message m, GMS_MessageReplyer replyer);
}
