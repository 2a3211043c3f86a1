/*
 * Records a meeting into two files under the recorder home path and meeting ID. "EventObjects" is
 * a Java-serialized sequence of every RecorderMessage. "MajorEvents" is a text list of <par>
 * entries, one per major event (msgType 2) with its duration. start() recreates both files,
 * saveMessage() appends each message and decides which ones count as major, and stop() writes the
 * last major entry and closes the files. A major message that arrives within MIN_DURATION of the
 * current major is demoted to minor. The public methods synchronize on the saver, so their writes
 * do not interleave.
 */
package com.zenvotro.recorderServer;

import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.util.misc.LogManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;

public class FlatSaver implements MessageSaver
{

    /**
     * Serialized stream of saved messages; null before start() and after stop().
     */
    private ObjectOutputStream m_recorderStream;
    private PrintWriter m_majorWriter; // Save major
    /**
     * The current major event, whose entry is written to MajorEvents when the next major is
     * accepted or when stop() runs; null until the first message after start().
     */
    private RecorderMessage m_majorMessage = null;
    /**
     * Messages saved since the current major began, including a placeholder; reset by start() and
     * on each accepted major.
     */
    private int m_totalMessage = 0;
    private long m_startTimeMillis = 0;
    private RecorderServer m_recorderServer ;
    /**
     * 60000 ms, so a major must arrive more than one minute after the current one to be accepted.
     */
    private static int MIN_DURATION = 1 * 60 * 1000;
    /**
     * Constructor
     *     
     */
    public FlatSaver(){

    }
    /**
     * This constructor supplies the home path, meeting ID and communication service that start()
     * and placeholder creation use; the no-argument constructor leaves the server null.
     */
    public FlatSaver(RecorderServer recorderServer) {
        m_recorderServer = recorderServer;
    }

    /**
     * This implements MessageSaver.start().
     */
    public synchronized void start() {
        // Closes files left open by an earlier run and writes that run's last major entry before
        // the files are deleted and recreated.
        stop();
        try {
            LogManager.log(5, "Recorder", "start Recoder "
                           + m_recorderServer.getRecorderHomePath()
                           + File.separator
                           + m_recorderServer.getMeetingId()
                           + File.separator + "EventObjects");
            File file = new File(m_recorderServer.getRecorderHomePath()
                                 + File.separator
                                 + m_recorderServer.getMeetingId(),
                                 "EventObjects");
            // Deleting and recreating the file means each start begins empty, even though the
            // stream is opened in append mode.
            file.delete();
            file.getParentFile().mkdirs();
            file.createNewFile();

            FileOutputStream fout = new FileOutputStream(file.getAbsolutePath(), true);
            // ObjectOutputStream writes its header on construction, so each file holds one header
            // followed by the session's objects.
            m_recorderStream = new ObjectOutputStream(fout);
            // Major
            File majorFile = new File(m_recorderServer.getRecorderHomePath()
                                      + File.separator
                                      + m_recorderServer.getMeetingId(),
                                      "MajorEvents");
            majorFile.delete();
            majorFile.getParentFile().mkdirs();
            majorFile.createNewFile();
            m_majorWriter = new PrintWriter(new BufferedWriter(new FileWriter(
                            majorFile.getAbsolutePath(), true)));

            // Clearing the major makes the next saved message open a new timing window.
            m_majorMessage = null;
            m_totalMessage = 0;
            LogManager.log(10,"RecorderSessionLogic","Initial Recorder Stream");
        } catch (IOException e) {
            LogManager.err(10,"RecorderSessionLogic","Initial Recorder Stream failed "+e);
            e.printStackTrace();
        }
    }

    /**
     * This implements MessageSaver.stop().
     */
    public synchronized void stop() {

        try {
            if (m_majorWriter != null) {
                LogManager.log(10, "Recorder","!!!!!Stop Recorder");
                // The last major runs up to now; saveMajorEvent returns at once if no message was
                // saved since start().
                long duration = System.currentTimeMillis() - m_startTimeMillis;
                saveMajorEvent(duration);

                m_majorWriter.close();
                // Set to null so that a second stop(), including the one start() makes, skips this
                // block.
                m_majorWriter = null;
            }
            if (m_recorderStream != null) {
                m_recorderStream.close();
                m_recorderStream = null;
            }
        } catch (IOException e) {
            LogManager.err(10, "Recorder", "recorder Stream close failed. "+e);
        }
    }

    /**
     * Builds a placeholder major message on the recorder stream, finding or creating that stream
     * and making a new publisher on each call. The placeholder takes the time of the given
     * message, with priority 4 and text "fake". On any exception it prints the stack trace and
     * returns null.
     */
    private RecorderMessage createFakeMajorMessage(RecorderMessage message) {
        try {
            GMS_Stream stream = m_recorderServer.getCommunicationService().findStream(
                                        "application/x-sharedlet-recorder");
            if (stream == null) {
                stream = m_recorderServer.getCommunicationService().createStream(
                             "application/x-sharedlet-recorder");
            }

            GMS_StreamPublisher publisher = stream.createPublisher();
            GMS_Message msg = publisher.createMessage((short) 2, (short) 1);

            msg.setProperty("INSTRUCTION", "Nothing");

            RecorderMessage rMsg = new RecorderMessage(stream.getName(), msg);

            rMsg.time = message.time;
            rMsg.priority = 4L;
            rMsg.text = "fake";

            return rMsg;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }
    public synchronized void saveMessage(RecorderMessage rMsg) throws IOException {
        m_totalMessage++;
        try {
            LogManager.log(10, "Recorder", "saveMessage():save message object:\n" + rMsg.toString());
            // First message after start. A major message is the first major event; a non-major
            // message gets a placeholder major saved ahead of it. m_majorMessage is set first, so
            // the nested call does not repeat this step, and the first major is not demoted below.
            if (m_majorMessage == null) {
                m_startTimeMillis = System.currentTimeMillis();
                if (rMsg.msgType != 2) {
                    m_majorMessage = createFakeMajorMessage(rMsg);
                    saveMessage(m_majorMessage);
                } else {
                    m_majorMessage = rMsg;
                }
            }

            // Example with the current major begun at 0 s: a major saved at 45 s is demoted to
            // msgType 1, and the window stays open. A major saved at 90 s writes dur="90s" for the
            // old major, resets the count, and becomes the new major, timed from that moment. The
            // identity check keeps a major that was just taken as the first one from being
            // measured against itself.
            if (rMsg.msgType == 2 && rMsg != m_majorMessage) {
                long duration = System.currentTimeMillis() - m_startTimeMillis;
                if (duration > MIN_DURATION) {
                    saveMajorEvent(duration);
                    LogManager.log(5, "Recorder", "Save MajorEvent" + rMsg.toString());
                    LogManager.log(5, "Recorder",
                                   "Totally---" + m_totalMessage +
                                   "---message saved in the recent---" + duration + "---ms");
                    m_totalMessage = 0;
                    m_majorMessage = rMsg;
                    m_startTimeMillis = System.currentTimeMillis();
                } else {
                    LogManager.log(10, "Recorder", "too close major events, change to minor.");
                    rMsg.msgType = 1L;
                }
            }
            // Every message, demoted or not, is written after the checks above, so the stored
            // msgType reflects any demotion.
            m_recorderStream.writeObject(rMsg);
            m_recorderStream.flush();
            // reset() clears the stream's table of written objects, so a later write of the same
            // object is sent in full rather than as a back-reference, and that table does not grow
            // over a long meeting.
            m_recorderStream.reset();
            LogManager.log(5,"Recorder","saved "+ rMsg.msgId + "later than major"+
                                         (rMsg.time-m_majorMessage.time));

        } catch (IOException e) {
            LogManager.err(10,"Recorder","Can't write message to file"+e);
            throw e;
        }
    }

    /**
     * Appends one <par> entry with the current major's msgId in the title and the duration in
     * whole seconds (90500 ms gives dur="90s"); the audio src is a fixed path. Does nothing when
     * there is no current major, and prints any exception instead of throwing it.
     */
    private synchronized void saveMajorEvent(long duration) {
        if (m_majorMessage == null)
            return ;
        try {
            String text = "<par>\r\n";
            text += "\t<audio src=\"/VirtualClassroom/real8audio.rm\"";
            text += " title=\"eventId=" + m_majorMessage.msgId + "\"";
            text += " dur=\"" + (duration / 1000) + "s\"/>\r\n";
            text += "</par>";
            m_majorWriter.println(text);
            m_majorWriter.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
