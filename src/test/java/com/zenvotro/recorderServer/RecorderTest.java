/*
 * Tests the recorder's capture and its two savers, and holds the static helpers that the other
 * recorder tests import. session builds a context from the -D arguments a host start passes, and
 * service looks up the communication service in that context. publish broadcasts one text message
 * with properties on a stream, and readObjects and readZip read back the serialized
 * RecorderMessage objects that a saver wrote. The tests record whiteboard and chat traffic from
 * start to end, then drive ZipSaver and FlatSaver directly with made-up messages to check how
 * fragments, major events and the flat event file are written.
 */
package com.zenvotro.recorderServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.naming.Context;
import com.zenvotro.recorder.RecorderLogic;
import com.zenvotro.recorder.RecorderSessionLogic;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.sharedlet.SessionLogicServer;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecorderTest {

    /**
     * Package-visible so that the playback and server tests publish on the same whiteboard stream.
     */
    static final String WHITEBOARD = "application/x-sharedlet-whiteboard/public";
    private static final String CHAT = "application/x-sharedlet-chat";

    @Rule
    public TemporaryFolder m_home = new TemporaryFolder();

    /** A session context as the host's start gives it. */
    static Context session(File home, String meetingID, String mode, String... parameters)
            throws Exception {
        List<String> args = new ArrayList<String>(List.of("-DmeetingID=" + meetingID,
                "-Drecorder.mode=" + mode, "-Drecorder.home=" + home.getPath()));
        args.addAll(List.of(parameters));
        return SessionLogicServer.createSession(args.toArray(new String[0]));
    }

    private Context session(String meetingID, String mode) throws Exception {
        return session(m_home.getRoot(), meetingID, mode);
    }

    static CommunicationService service(Context ctx) throws Exception {
        return (CommunicationService) ctx.lookup(RecorderServer.SERVICE_NAME);
    }

    /**
     * properties are name, value pairs, so an odd count makes properties[i + 1] throw; a new
     * publisher is created on each call.
     */
    static void publish(CommunicationService service, String stream, int type, String text,
            String... properties) throws Exception {
        GMS_StreamPublisher publisher = service.findStream(stream).createPublisher();
        GMS_TextMessage msg = (GMS_TextMessage) publisher.createMessage((short) type, (short) 1);
        msg.setText(text);
        for (int i = 0; i < properties.length; i += 2) {
            msg.setProperty(properties[i], properties[i + 1]);
        }
        publisher.broadcast(msg);
    }

    /**
     * Reads objects until the stream ends; EOFException is the only end signal, and the stream is
     * closed before the list is returned.
     */
    static List<RecorderMessage> readObjects(InputStream in) throws Exception {
        List<RecorderMessage> messages = new ArrayList<RecorderMessage>();
        try (ObjectInputStream objects = new ObjectInputStream(in)) {
            while (true) {
                messages.add((RecorderMessage) objects.readObject());
            }
        } catch (EOFException end) {
            return messages;
        }
    }

    /**
     * Joins the messages of every entry in the zip's entry order; each entry is a separate object
     * stream, so each one gets its own ObjectInputStream.
     */
    static List<RecorderMessage> readZip(File zip) throws Exception {
        List<RecorderMessage> messages = new ArrayList<RecorderMessage>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                messages.addAll(readObjects(zipFile.getInputStream(entry)));
            }
        }
        return messages;
    }

    @Test
    public void recordsTheMeetingStreamsIntoTheMeetingFolder() throws Exception {
        Context ctx = session("recorded-meeting", "record");
        CommunicationService service = service(ctx);
        // Whiteboard is created before init and chat after it, and messages from both are expected
        // in the recording.
        service.createStream(WHITEBOARD);
        RecorderSessionLogic logic = new RecorderSessionLogic();
        logic.init(ctx);

        publish(service, WHITEBOARD, 2, "slide");
        publish(service, WHITEBOARD, 1, "line");
        service.createStream(CHAT);
        publish(service, CHAT, 1, "hello");
        // A type 0 message is expected to be left out of the recording.
        publish(service, CHAT, 0, "not recorded");
        // The audiomarker message is recorded, and its record time is expected in the audio marker
        // file.
        publish(service, CHAT, 1, "audio", "messagetype", "audiomarker");
        long stopping = System.currentTimeMillis();
        logic.shutdown();
        // the monitor thread ends when asked, and is not left to the stop's time-out
        assertTrue(System.currentTimeMillis() - stopping < 3000);

        File folder = new File(m_home.getRoot(), "recorded-meeting");
        List<RecorderMessage> recorded = readZip(new File(folder, RecorderServer.MSG_ZIP_FILENAME));
        List<String> texts = new ArrayList<String>();
        for (RecorderMessage m : recorded) {
            texts.add(m.text);
        }
        assertEquals(List.of("slide", "line", "hello", "audio"), texts);
        assertEquals(WHITEBOARD, recorded.get(0).streamName);
        assertEquals(CHAT, recorded.get(2).streamName);

        // MajorEvents has a line for each major event, here the slide, and its Time value names
        // the zip entry that holds the fragment.
        String major = Files.readAllLines(new File(folder, RecorderServer.MSG_MAJOR_FILENAME).toPath()).get(0);
        assertTrue(major, major.matches("EventID= \\S+; Time= \\d+; Duration= \\d+; .*"));
        String time = major.replaceAll(".*Time= (\\d+);.*", "$1");
        try (ZipFile zipFile = new ZipFile(new File(folder, RecorderServer.MSG_ZIP_FILENAME))) {
            assertTrue(zipFile.getEntry(time) != null);
        }
        assertEquals("Audio start at: " + recorded.get(3).recordTime,
                Files.readAllLines(new File(folder, RecorderServer.AUDIO_MARKER_FILENAME).toPath()).get(0));
    }

    private static RecorderMessage message(String id, long recordTime, long type) {
        RecorderMessage m = new RecorderMessage();
        m.msgId = id;
        m.recordTime = recordTime;
        m.msgType = type;
        return m;
    }

    @Test
    public void zipSaverStartsAFragmentAtAMajorEventAfterMoreThanAMinute() throws Exception {
        ZipSaver saver = new ZipSaver(new RecorderServer(session("fragments", RecorderLogic.STOP)));
        saver.start();
        // Times are in milliseconds. The fragment starts at 10000. The type 2 message at 70000 is
        // exactly 60000 later, not more, so it stays in the first fragment. The one at 75000
        // starts a new entry named 75000.
        saver.saveMessage(message("first", 10000, 1));
        saver.saveMessage(message("at-a-minute", 70000, 2));
        saver.saveMessage(message("past-a-minute", 75000, 2));
        saver.stop();

        File folder = new File(m_home.getRoot(), "fragments");
        try (ZipFile zipFile = new ZipFile(new File(folder, RecorderServer.MSG_ZIP_FILENAME))) {
            assertEquals(2, readObjects(zipFile.getInputStream(zipFile.getEntry("10000"))).size());
            assertEquals("past-a-minute", readObjects(zipFile.getInputStream(zipFile.getEntry("75000"))).get(0).msgId);
        }
        String major = Files.readAllLines(new File(folder, RecorderServer.MSG_MAJOR_FILENAME).toPath()).get(0);
        // Duration is the span to the next fragment, 75000 - 10000 = 65000, and the first message
        // opens an event even though its type is 1.
        assertTrue(major, major.startsWith("EventID= first; Time= 10000; Duration= 65000;"));
        // The saver's temp working folder is expected to be gone after stop.
        assertTrue(!new File(folder, "temp").exists());
    }

    /**
     * Runs a FlatSaver over the given messages and returns the meeting folder that it wrote to.
     */
    private File flatSave(String meetingID, RecorderMessage... messages) throws Exception {
        FlatSaver saver = new FlatSaver(new RecorderServer(session(meetingID, RecorderLogic.STOP)));
        saver.start();
        for (RecorderMessage m : messages) {
            saver.saveMessage(m);
        }
        saver.stop();
        return new File(m_home.getRoot(), meetingID);
    }

    private static String majorEvents(File folder) throws Exception {
        return new String(Files.readAllBytes(new File(folder, RecorderServer.MSG_MAJOR_FILENAME).toPath()));
    }

    private static List<RecorderMessage> eventObjects(File folder) throws Exception {
        try (InputStream in = new FileInputStream(new File(folder, RecorderServer.MSG_FILENAME))) {
            return readObjects(in);
        }
    }

    @Test
    public void flatSaverWritesEventObjectsAndMajorEvents() throws Exception {
        File folder = flatSave("flat", message("a", 1, 1), message("b", 2, 2));
        List<RecorderMessage> saved = eventObjects(folder);
        // Two messages give three objects: because the first message is not major, a type 2 object
        // with the text fake is written ahead of a and b.
        assertEquals(3, saved.size());
        assertEquals("fake", saved.get(0).text);
        assertEquals(2, saved.get(0).msgType);
        assertEquals("a", saved.get(1).msgId);
        assertEquals(1, saved.get(2).msgType);
        String major = majorEvents(folder);
        // MajorEvents here is markup with a par element, whose title names the id of the fake
        // object written first.
        assertTrue(major, major.contains("<par>") && major.contains("title=\"eventId=" + saved.get(0).msgId + "\""));

        // A first message that is itself major is the first major event.
        folder = flatSave("flat-major", message("major", 1, 2), message("minor", 2, 1));
        major = majorEvents(folder);
        assertTrue(major, major.contains("title=\"eventId=major\""));
        // No fake object is added here, so the first object is the major message itself, of type
        // 2.
        assertEquals(2, eventObjects(folder).get(0).msgType);
    }
}
