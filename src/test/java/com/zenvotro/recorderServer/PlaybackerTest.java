/*
 * Records a short meeting once for the whole class: a type 2 slide, then a second later a type 1
 * line with a shape property. It then opens a playback session on that meeting and collects every
 * message from the playback public stream and the whiteboard stream into one shared list. The
 * tests send commands on the private stream and block on the list until the expected reply
 * arrives. They check the major-event answer to a query, the order and content of a replay, pause
 * and unpause, stop, and an unknown event. The list is guarded by its own monitor, and the
 * listener notifies that monitor on each message, so await wakes as soon as a message arrives.
 */
package com.zenvotro.recorderServer;

import static com.zenvotro.recorderServer.RecorderTest.WHITEBOARD;
import static com.zenvotro.recorderServer.RecorderTest.publish;
import static com.zenvotro.recorderServer.RecorderTest.service;
import static com.zenvotro.recorderServer.RecorderTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.naming.Context;
import com.zenvotro.recorder.RecorderSessionLogic;
import com.zenvotro.sharedlet.CommunicationService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plays back, in a playback session, a meeting that the recorder recorded.
 */
public class PlaybackerTest {

    /**
     * Replies such as majorevents, elapse and stop are awaited on PUBLIC, while commands to the
     * playback logic are published on PRIVATE.
     */
    private static final String PUBLIC = "application/x-sharedlet-playback/public";
    private static final String PRIVATE = "application/x-sharedlet-playback/private";

    @ClassRule
    public static TemporaryFolder s_home = new TemporaryFolder();

    private static CommunicationService s_playback;
    private static RecorderSessionLogic s_playbackLogic;
    /**
     * Every message from both subscriptions, in arrival order; it is static because the sessions
     * are set up once per class, and it is cleared before each test.
     */
    private static final List<GMS_Message> s_received = new ArrayList<GMS_Message>();
    private static final GMS_MessageListener s_collector = new GMS_MessageListener() {
        public void onMessage(GMS_Message m) {
            synchronized (s_received) {
                s_received.add(m);
                s_received.notifyAll();
            }
        }

        // Requests are ignored; the tests look only at broadcast messages.
        public void onRequest(GMS_Message m, GMS_MessageReplyer replyer) {
        }
    };

    @BeforeClass
    public static void recordAndStartPlayback() throws Exception {
        Context recording = session(s_home.getRoot(), "played-meeting", "record");
        RecorderSessionLogic logic = new RecorderSessionLogic();
        logic.init(recording);
        service(recording).createStream(WHITEBOARD);
        publish(service(recording), WHITEBOARD, 2, "slide");
        // The one-second gap gives the line a later record time than the slide, so the replay has
        // a pause between them, which the pause and stop tests rely on.
        Thread.sleep(1000);
        publish(service(recording), WHITEBOARD, 1, "line", "shape", "circle");
        // Shutting the recorder down finishes the events zip and MajorEvents, which the playback
        // session then reads.
        logic.shutdown();

        // The playback session gets its own meeting ID and port, and names the recorded meeting in
        // playback.oldmeetingID.
        Context playback = session(s_home.getRoot(), "playback-session", "playback",
                "-Drecorder.playbackport=8091", "-Dplayback.oldmeetingID=played-meeting");
        s_playbackLogic = new RecorderSessionLogic();
        s_playbackLogic.init(playback);
        s_playback = service(playback);
        // Both subscriptions feed the one list, so replies and replayed messages are seen in a
        // single arrival order.
        s_playback.findStream(PUBLIC).createSubscriber().setMessageListener(s_collector);
        s_playback.findStream(WHITEBOARD).createSubscriber().setMessageListener(s_collector);
    }

    @AfterClass
    public static void shutdown() {
        s_playbackLogic.shutdown();
    }

    @Before
    public void clearReceived() {
        // Drops messages from setup and from earlier tests, so each test's awaits see only what
        // comes after this point.
        clear();
    }

    private static void clear() {
        synchronized (s_received) {
            s_received.clear();
        }
    }

    /**
     * True if the command property equals command, or if the message is a text message with
     * exactly that text; a null text simply fails equals. Callers pass one string for both, so
     * "stop" matches either a stop command or a text of "stop".
     */
    private static boolean matches(GMS_Message m, String command, String text) throws Exception {
        return command.equals(m.getProperty("command"))
                || (m instanceof GMS_TextMessage && text.equals(((GMS_TextMessage) m).getText()));
    }

    /** Waits for a message with that command or text, and returns all received up to it. */
    private static List<GMS_Message> await(String commandOrText) throws Exception {
        // Waits up to 30 seconds in all and rechecks at least once a second; wait releases the
        // lock so that the listener can add messages.
        long end = System.currentTimeMillis() + 30000;
        synchronized (s_received) {
            while (System.currentTimeMillis() < end) {
                for (int i = 0; i < s_received.size(); i++) {
                    if (matches(s_received.get(i), commandOrText, commandOrText)) {
                        // Returns a copy up to and including the first match: for clear, elapse,
                        // slide, line, stop and the key "stop", all five are returned, and
                        // anything received later is left out.
                        return new ArrayList<GMS_Message>(s_received.subList(0, i + 1));
                    }
                }
                s_received.wait(1000);
            }
        }
        throw new AssertionError("no " + commandOrText + " in " + s_received);
    }

    /**
     * Checks the messages received so far without waiting; the pause and stop tests call it after
     * a fixed sleep.
     */
    private static boolean received(String commandOrText) throws Exception {
        synchronized (s_received) {
            for (GMS_Message m : s_received) {
                if (matches(m, commandOrText, commandOrText)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Publishes a message on PRIVATE with type 0 and no text, taking its properties as name, value
     * pairs.
     */
    private static void command(String... properties) throws Exception {
        publish(s_playback, PRIVATE, 0, null, properties);
    }

    /**
     * Sends a query and returns the majorevents reply, which is the last message of the awaited
     * list.
     */
    private static GMS_Message query() throws Exception {
        command("command", "query");
        List<GMS_Message> received = await("majorevents");
        return received.get(received.size() - 1);
    }

    /**
     * Reads the first major event's ID, then clears the list so that the query reply is not taken
     * for replay output, and plays from that event with the given option.
     */
    private static void play(String option) throws Exception {
        String eventID = (String) query().getProperty("eventid0");
        clear();
        command("command", "play", "eventid", eventID, "option", option);
    }

    @Test
    public void queryAnswersWithTheMajorEvents() throws Exception {
        GMS_Message events = query();

        // The recording holds one major event, so count is 1.
        assertEquals("1", events.getProperty("count"));
        assertEquals("1", events.getProperty("title0"));
        assertTrue(Long.parseLong((String) events.getProperty("time0")) > 0);
        assertTrue(Long.parseLong((String) events.getProperty("duration0")) >= 0);
        assertTrue(events.getProperty("eventid0") != null && events.getProperty("audio_offset") != null);

        // A meeting without major events is answered too, with none.
        Context empty = session(s_home.getRoot(), "empty-playback", "playback",
                "-Drecorder.playbackport=8092", "-Dplayback.oldmeetingID=none");
        RecorderSessionLogic logic = new RecorderSessionLogic();
        logic.init(empty);
        // The empty session's replies reach the same collector through a subscription on its own
        // public stream.
        service(empty).findStream(PUBLIC).createSubscriber().setMessageListener(s_collector);
        clear();
        publish(service(empty), PRIVATE, 0, null, "command", "query");
        logic.shutdown();
        // A playback.oldmeetingID of none names no recorded folder, and the answer is still sent,
        // with a count of 0.
        assertEquals("0", await("majorevents").get(0).getProperty("count"));
    }

    /** Whether this process holds the recording's events.zip open. */
    private static boolean zipOpen() throws Exception {
        Path zip = s_home.getRoot().toPath().resolve("played-meeting/" + RecorderServer.MSG_ZIP_FILENAME);
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).equals(zip)) {
                    return true;
                }
            } catch (IOException closed) {
            }
        }
        return false;
    }

    @Test
    public void playSingleAndAllReplayTheRecordingInOrder() throws Exception {
        // Both options are run in turn on the same recording and must give the same output.
        for (String option : List.of("single", "all")) {
            play(option);
            List<GMS_Message> played = await("stop");

            // Each replay opens with a clear message and then an elapse command, before any
            // replayed text.
            assertEquals("clear", played.get(0).getProperty("messagetype"));
            assertEquals("elapse", played.get(1).getProperty("command"));
            List<GMS_Message> replayed = new ArrayList<GMS_Message>();
            List<String> texts = new ArrayList<String>();
            for (GMS_Message m : played) {
                // Messages without text are skipped, which leaves only the replayed whiteboard
                // content.
                if (m instanceof GMS_TextMessage && ((GMS_TextMessage) m).getText() != null) {
                    replayed.add(m);
                    texts.add(((GMS_TextMessage) m).getText());
                    // Replayed messages are expected to carry the userid SystemRecorder.
                    assertEquals("SystemRecorder", m.getProperty("userid"));
                }
            }
            assertEquals(List.of("slide", "line"), texts);
            // The slide keeps its original type 2, and the line keeps its shape property.
            assertEquals(2, replayed.get(0).getMessageType());
            assertEquals("circle", replayed.get(1).getProperty("shape"));
            // Once a replay has stopped, the recording's zip must be closed again, for each
            // option.
            assertFalse(zipOpen());
        }
    }

    @Test
    public void pauseHoldsTheReplayUntilUnpause() throws Exception {
        play("single");
        await("slide");
        // Pausing right after the slide falls inside the one-second gap before the line.
        command("command", "pause");
        // Two seconds is longer than that gap, so a replay that had not paused would have sent the
        // line by now.
        Thread.sleep(2000);
        assertFalse(received("line"));

        command("command", "unpause");
        // Unpause resumes the replay, which still ends with stop.
        await("stop");
        assertTrue(received("line"));
    }

    @Test
    public void stopEndsTheReplay() throws Exception {
        play("single");
        await("slide");
        // The test's own stop command goes out on PRIVATE, which is not collected, so any stop
        // seen here would have come from the playback.
        command("command", "stop");
        Thread.sleep(2000);

        assertFalse(received("line"));
        assertFalse(received("stop"));
    }

    @Test
    public void unknownEventPlaysNothing() throws Exception {
        // No major event has this ID, so no clear, elapse or replayed message is expected and the
        // list stays empty.
        command("command", "play", "eventid", "unknown", "option", "single");
        Thread.sleep(1000);

        synchronized (s_received) {
            assertEquals(0, s_received.size());
        }
    }
}
