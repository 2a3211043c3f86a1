/*
 * Checks that a new RecorderSharedletInfo gives its MIME type, uses its one view's ID as its
 * description, holds exactly that view, returns null for an unknown view name, and lists one
 * logic, Record Logic.
 */
package com.zenvotro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zenvotro.sharedlet.SharedletSessionLogicInfo;
import com.zenvotro.sharedlet.SharedletViewInfo;

import org.junit.Test;

public class RecorderSharedletInfoTest {

    @Test
    public void describesOneViewAndOneLogic() {
        RecorderSharedletInfo info = new RecorderSharedletInfo();

        assertEquals("application/x-sharedlet-recorder", info.getMIMEType());
        assertEquals("Recorder View", info.getDescription());
        SharedletViewInfo view = info.getViewInfo("Recorder View");
        assertEquals("Recorder View", view.getID());
        assertEquals(1, info.getViewInfos().size());
        assertNull(info.getViewInfo("Other View"));
        assertEquals(1, info.getLogicInfos().size());
        assertEquals("Record Logic", ((SharedletSessionLogicInfo) info.getLogicInfos().get(0)).getID());
    }
}
