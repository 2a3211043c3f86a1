package com.zenvotro.recorderServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.naming.Context;
import com.zenvotro.recorder.RecorderLogic;
import com.zenvotro.recorder.RecorderSessionLogic;
import com.zenvotro.sharedlet.CommunicationService;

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

    private static final String WHITEBOARD = "application/x-sharedlet-whiteboard/public";
    private static final String CHAT = "application/x-sharedlet-chat";

    @Rule
    public TemporaryFolder m_home = new TemporaryFolder();

    /** A session context as the host gives it, with its Management stream. */
    private Context session(String meetingID, String mode) throws Exception {
        Context ctx = new Context();
        ctx.bind("session_param/meetingID", meetingID);
        ctx.bind("session_param/recorder.mode", mode);
        ctx.bind("session_param/recorder.home", m_home.getRoot().getPath());
        CommunicationService service = new CommunicationService(meetingID, ctx);
        ctx.bind(RecorderServer.SERVICE_NAME, service);
        service.createStream("Management");
        return ctx;
    }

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
        CommunicationService service = (CommunicationService) ctx.lookup(RecorderServer.SERVICE_NAME);
        service.createStream(WHITEBOARD);
        RecorderSessionLogic logic = new RecorderSessionLogic();
        logic.init(ctx);

        publish(service, WHITEBOARD, 2, "slide");
        publish(service, WHITEBOARD, 1, "line");
        service.createStream(CHAT);
        publish(service, CHAT, 1, "hello");
        publish(service, CHAT, 0, "not recorded");
        publish(service, CHAT, 1, "audio", "messagetype", "audiomarker");
        logic.shutdown();

        File folder = new File(m_home.getRoot(), "recorded-meeting");
        List<RecorderMessage> recorded = readZip(new File(folder, RecorderServer.MSG_ZIP_FILENAME));
        List<String> texts = new ArrayList<String>();
        for (RecorderMessage m : recorded) {
            texts.add(m.text);
        }
        assertEquals(List.of("slide", "line", "hello", "audio"), texts);
        assertEquals(WHITEBOARD, recorded.get(0).streamName);
        assertEquals(CHAT, recorded.get(2).streamName);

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
        assertTrue(major, major.startsWith("EventID= first; Time= 10000; Duration= 65000;"));
        assertTrue(!new File(folder, "temp").exists());
    }

    @Test
    public void flatSaverWritesEventObjectsAndMajorEvents() throws Exception {
        FlatSaver saver = new FlatSaver(new RecorderServer(session("flat", RecorderLogic.STOP)));
        saver.start();
        saver.saveMessage(message("a", 1, 1));
        saver.saveMessage(message("b", 2, 2));
        saver.stop();

        File folder = new File(m_home.getRoot(), "flat");
        List<RecorderMessage> saved;
        try (InputStream in = new FileInputStream(new File(folder, RecorderServer.MSG_FILENAME))) {
            saved = readObjects(in);
        }
        assertEquals(3, saved.size());
        assertEquals("fake", saved.get(0).text);
        assertEquals("a", saved.get(1).msgId);
        assertEquals(1, saved.get(2).msgType);
        String major = new String(Files.readAllBytes(new File(folder, RecorderServer.MSG_MAJOR_FILENAME).toPath()));
        assertTrue(major, major.contains("<par>") && major.contains("title=\"eventId=" + saved.get(0).msgId + "\""));
    }

    @Test
    public void flatSaverTakesAFirstMajorMessageAsTheMajorEvent() throws Exception {
        FlatSaver saver = new FlatSaver(new RecorderServer(session("flat-major", RecorderLogic.STOP)));
        saver.start();
        saver.saveMessage(message("major", 1, 2));
        saver.saveMessage(message("minor", 2, 1));
        saver.stop();

        File folder = new File(m_home.getRoot(), "flat-major");
        String major = new String(Files.readAllBytes(new File(folder, RecorderServer.MSG_MAJOR_FILENAME).toPath()));
        assertTrue(major, major.contains("title=\"eventId=major\""));
    }
}
