/*
 * Supplies the fixed ID "Record Logic" for the recorder session logic that RecorderSharedletInfo
 * registers.
 */
package com.zenvotro.recorder;

import com.zenvotro.sharedlet.SharedletSessionLogicInfo;

public class RecorderSessionLogicInfo implements SharedletSessionLogicInfo {

    public String getID() {
        return "Record Logic";
    }
}
