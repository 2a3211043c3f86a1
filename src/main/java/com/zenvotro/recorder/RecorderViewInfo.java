/*
 * Describes the recorder view under RecorderView.VIEW_NAME with Java view constraints "control";
 * RecorderSharedletInfo registers one instance of it.
 */
package com.zenvotro.recorder;

import com.zenvotro.sharedlet.JavaViewConstraints;
import com.zenvotro.sharedlet.SharedletViewInfoImpl;

/**
 * Implementation for the Recorder View info
 *
 */
public class RecorderViewInfo extends SharedletViewInfoImpl {

    public RecorderViewInfo() {

        super(RecorderView.VIEW_NAME, new JavaViewConstraints("control"));
        
    }
}
