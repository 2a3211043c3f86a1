/*
 * Drives RecorderView's Record and Play Back buttons against a RecorderSessionLogic whose session
 * writes under a temporary folder, then reads the events zip to see which whiteboard messages were
 * recorded. Clicking Record twice in a playback session is expected to give one recording that
 * holds both later messages. Clicking Play Back in a record session is expected to close the
 * recording at once, write MajorEvents and record nothing more.
 */
package com.zenvotro.recorderServer;

import static com.zenvotro.recorderServer.RecorderTest.WHITEBOARD;
import static com.zenvotro.recorderServer.RecorderTest.publish;
import static com.zenvotro.recorderServer.RecorderTest.readZip;
import static com.zenvotro.recorderServer.RecorderTest.service;
import static com.zenvotro.recorderServer.RecorderTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvotro.naming.Context;
import com.zenvotro.recorder.RecorderSessionLogic;
import com.zenvotro.recorder.RecorderView;
import com.zenvotro.sharedlet.CommunicationService;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecorderServerTest {

    @Rule
    public TemporaryFolder m_home = new TemporaryFolder();

    /**
     * Finds a button among the view's direct children by its exact label, and fails the test if
     * there is none.
     */
    private static JButton button(RecorderView view, String text) {
        for (Component c : view.getComponents()) {
            if (c instanceof JButton && ((JButton) c).getText().equals(text)) {
                return (JButton) c;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Collects the texts of all recorded messages, entry by entry, in the order in which the zip
     * lists its entries.
     */
    private static List<String> texts(File zip) throws Exception {
        List<String> texts = new ArrayList<String>();
        for (RecorderMessage m : readZip(zip)) {
            texts.add(m.text);
        }
        return texts;
    }

    @Test
    public void recordButtonStartsRecordingOnceInAPlaybackSession() throws Exception {
        Context ctx = session(m_home.getRoot(), "view-session", "playback",
                "-Drecorder.playbackport=8090", "-Dplayback.oldmeetingID=none");
        CommunicationService service = service(ctx);
        RecorderSessionLogic logic = new RecorderSessionLogic();
        logic.init(ctx);
        RecorderView view = new RecorderView();

        button(view, "Record").doClick();
        publish(service, WHITEBOARD, 1, "one");
        // The second click must not restart or truncate the recording, since "one", published
        // before it, is still expected.
        button(view, "Record").doClick();
        publish(service, WHITEBOARD, 1, "two");
        logic.shutdown();

        assertEquals(List.of("one", "two"),
                texts(new File(m_home.getRoot(), "view-session/" + RecorderServer.MSG_ZIP_FILENAME)));
    }

    @Test
    public void playBackButtonEndsTheRecording() throws Exception {
        Context ctx = session(m_home.getRoot(), "switched-session", "record",
                "-Drecorder.playbackport=8090", "-Dplayback.oldmeetingID=switched-session");
        CommunicationService service = service(ctx);
        RecorderSessionLogic logic = new RecorderSessionLogic();
        logic.init(ctx);
        RecorderView view = new RecorderView();
        service.createStream(WHITEBOARD);
        publish(service, WHITEBOARD, 1, "recorded");

        button(view, "Play Back").doClick();
        File zip = new File(m_home.getRoot(), "switched-session/" + RecorderServer.MSG_ZIP_FILENAME);
        // The zip is complete right after the click and before shutdown, so the click itself
        // closes the recording.
        assertEquals(List.of("recorded"), texts(zip));
        publish(service, WHITEBOARD, 1, "not recorded");
        logic.shutdown();

        // The message published after the click is still missing after shutdown.
        assertEquals(List.of("recorded"), texts(zip));
        assertTrue(new File(m_home.getRoot(), "switched-session/" + RecorderServer.MSG_MAJOR_FILENAME).exists());
    }
}
