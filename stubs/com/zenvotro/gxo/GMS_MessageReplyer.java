package com.zenvotro.gxo;

/**
 * Stand-in for the collaboration platform: answers a request. No caller replies.
 */
public interface GMS_MessageReplyer {
}
