/*
 * Binds the default sharedlet implementation to the recorder MIME type from RecorderSharedletInfo
 * and adds no behavior of its own.
 */
package com.zenvotro.recorder;

import com.zenvotro.sharedlet.DefaultSharedletImpl;

/**
 * Implementation for the Recorder Sharedlet
 *
 */
public class RecorderSharedlet extends DefaultSharedletImpl 
{
    public RecorderSharedlet()
    {
        super(RecorderSharedletInfo.g_sharedletMIME);
    }

}
