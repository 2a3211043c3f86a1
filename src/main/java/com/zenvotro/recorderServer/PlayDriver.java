/*
 * Replays a recorded sequence of RecorderMessage objects read from an ObjectInputStream,
 * republishing each one on its named stream at the same relative time it was recorded. playback()
 * installs the stream and runs play() on the caller's thread. play() reads one message at a time
 * and either broadcasts it at once or hands it to a PlayTask on a Timer, then waits on this object
 * until the task clears m_waitForTask and notifies. setPause cancels the pending task and later
 * reschedules it with its leftover delay, shifting m_offset by the paused time. TimeElapseThread
 * instances emit progress messages; the caller, timer and progress threads all share these fields.
 */
package com.zenvotro.recorderServer;

import com.zenvotro.gxo.GMS_BytesMessage;
import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_ObjectMessage;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.util.misc.LogManager;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class PlayDriver {
    private Timer m_timer = new Timer();
    private CommunicationService m_commService;
    private GMS_StreamPublisher m_publisherForPublic;
    private Hashtable m_publisherHash = new Hashtable();
    private ObjectInputStream m_objectInputStream = null;
    private boolean m_stopLooping = false;
    private boolean m_pause = false;
    private boolean m_taskCancelled = false;
    private RecorderMessage m_currentMsg = null;
    private long m_timerStartTime = -1;
    private long m_delaySetOnTimer = -1;
    private long m_remainingDelay = -1;
    private long m_pauseStartTime = -1;
    private PlayTask m_playTask = null;
    private boolean m_waitForTask = false;
    private TimeElapseThread m_timeElapseThread = null;
    private boolean m_timeForTimeElapse = false;
    /**
     * Time anchor for replay: the first message read after reset() lands here, and each delay is
     * measured from its recordTime.
     */
    public RecorderMessage m_majorMessage = null; //Slide Change / Snap Shot
    private RecorderMessage m_lastMsg = null;
    private boolean m_hasDiffSDMsg = false;
    /**
     * Set only through setTimeForFirstMajorMsg; reset() leaves this and m_timeForLastMajorMsg
     * unchanged, so progress offsets stay relative to the same first major message.
     */
    private long m_timeForFirstMajorMsg = -1;
    private long m_timeForLastMajorMsg = -1;
    /**
     * Separate monitor for scheduling and pausing, so setPause and the scheduling step in play()
     * never interleave, while play() itself waits on this.
     */
    private Object m_lock = new String();
    /**
     * Wall-clock time matching the major message's record time: a message is due at recordTime -
     * majorRecordTime + m_offset, and each pause pushes this forward by the pause length.
     */
    private long m_offset;

    /**
     * 
     * Constructor of Class PlayDriver.
     * 
     */
    public PlayDriver(CommunicationService commService,
            GMS_StreamPublisher publisherForPublic) {
        m_commService = commService;
        m_publisherForPublic = publisherForPublic;
    }

    public void setTimeForFirstMajorMsg(long time) {
        m_timeForFirstMajorMsg = time;
    }

    /**
     * Cancels any pending task and progress thread, replaces the timer because a cancelled Timer
     * cannot schedule again, and clears playback state so the next message read becomes the new
     * anchor.
     */
    public void reset() {
        if (m_playTask != null) {
            m_playTask.cancel();
            m_playTask = null;
        }

        if ((m_timeElapseThread != null) && m_timeElapseThread.isAlive()) {
            m_timeElapseThread.stop();
        }

        m_timeForTimeElapse = false;

        if (m_timer != null) {
            m_timer.cancel();
        }

        m_timer = new Timer();
        m_stopLooping = false;
        m_pause = false;
        m_waitForTask = false;
        m_currentMsg = null;
        m_timerStartTime = -1;
        m_delaySetOnTimer = -1;
        m_remainingDelay = -1;
        m_pauseStartTime = -1;
        m_taskCancelled = false;
        m_majorMessage = null;
        m_hasDiffSDMsg = false;
    }

    /**
     * m_majorMessage must be assigned before broadcastTimeElapse, which reads its msgId. Example:
     * first major recorded at 1000 and this at 61000 sends first=60000, last=0; m_offset is then
     * set to now, so this message itself is due immediately.
     */
    public void setMajorMessage(RecorderMessage msg) {
        m_majorMessage = msg;

        m_timeForLastMajorMsg = msg.recordTime;

        if ((m_timeElapseThread != null) && m_timeElapseThread.isAlive()) {
            m_timeElapseThread.stop();
        }

        broadcastTimeElapse(m_majorMessage.msgId,
            (m_timeForLastMajorMsg - m_timeForFirstMajorMsg), 0);

        m_offset = System.currentTimeMillis();
    }

    /**
     * The timer is discarded rather than replaced; play() and setPause recreate it lazily if
     * scheduling happens again.
     */
    public void stopPlay() {
        if (m_playTask != null) {
            m_playTask.cancel();
            m_playTask = null;
        }

        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }

        if ((m_timeElapseThread != null) && m_timeElapseThread.isAlive()) {
            m_timeElapseThread.stop();
        }

        m_timeForTimeElapse = false;

        m_stopLooping = true;
        m_hasDiffSDMsg = false;

        // notifyAll needs the monitor of this, the same object play() waits on, so a blocked
        // play() wakes, sees m_stopLooping and leaves its loop.
        synchronized (this) {
            this.notifyAll();
        }

        try {
            if (m_objectInputStream != null) {
                m_objectInputStream.close();
                m_objectInputStream = null;
            }
        } catch (IOException ie) {
            LogManager.err("PlayDriver",
                "can not close the zip file when stop playing " + ie);
        }
    }

    /*
     * After finished cook an object input stream, trying to plays back the
     * recorder file content
     */
    public boolean playback(ObjectInputStream in, long duration) {
        // reset() runs first so no task or progress thread from a previous replay touches the new
        // stream.
        reset();

        if (m_objectInputStream != null) {
            try {
                m_objectInputStream.close();
            } catch (IOException ie) {
                LogManager.err(10,
                    "PlayDriver", "can not close zip file " + ie);
            }
        }

        m_objectInputStream = in;

        // Returns only after the last message has been read and published, or after stopPlay or a
        // read failure.
        boolean succeed = play();
        
        // Example: duration 120000 and 100000 ms elapsed since m_offset gives 20000, so the caller
        // sleeps 19990 ms before stopPlay; pauses are covered because they moved m_offset forward.
        long remainingTime = duration - (System.currentTimeMillis() - m_offset);

        if (remainingTime > 10) {
            LogManager.log("PlayDriver",
                "====need to wait " + remainingTime + ", duration time " +
                duration);

            try {
                Thread.currentThread().sleep(remainingTime - 10); 
            } catch (InterruptedException ie) {
                LogManager.err(10,
                    "PlayDriver", "can not sleep in the remaining time");
            }
        }

        stopPlay();

        return succeed;
    }

    /**
     * Returns null both at end of data and on failure; play() tells them apart by m_stopLooping,
     * which only the failure path sets here.
     */
    private RecorderMessage readNextMsg() {
        try {
            return (RecorderMessage) m_objectInputStream.readObject();
        } catch (EOFException ee) {
            return null; //No more data
        } catch (IOException ie) {
            LogManager.err("PlayDriver", "zipfile is not accessible");
        } catch (ClassNotFoundException ce) {
            LogManager.err("PlayDriver",
                " Can't read Recorder Message from zipfile", ce);
        }

        m_stopLooping = true; //could not read on, so the play fails
        return null;
    }

    public void setPause(boolean pause) {
        // A repeated call with the same value is ignored, so a second pause does not overwrite
        // m_pauseStartTime.
        if (m_pause == pause) {
            return;
        }

        synchronized (m_lock) {
            m_pause = pause;

            // Pausing cancels a message waiting on the timer only while one is pending; otherwise
            // play() is between messages and will wait on m_pause at its next loop.
            if (m_pause) {
                m_pauseStartTime = System.currentTimeMillis();

                if (m_waitForTask) {
                    cancelTask();
                }
            } else {
                // Shifts the anchor by the pause length so later delays keep their recorded
                // spacing; a 7000 ms pause makes every remaining message 7000 ms later.
                m_offset += (System.currentTimeMillis() - m_pauseStartTime);

                if (m_taskCancelled) {
                    if (m_currentMsg != null) {
                        if ((m_timeElapseThread != null) &&
                                m_timeElapseThread.isAlive()) {
                            m_timeElapseThread.stop();
                        }

                        // Progress is reported as of the moment playback stopped: a message
                        // recorded 30000 ms after the first major with 4000 ms still left gives
                        // 26000.
                        long timeFromFirstMsg = (m_currentMsg.recordTime -
                            m_timeForFirstMajorMsg) - m_remainingDelay;
                        long timeFromLastMsg = (m_currentMsg.recordTime -
                            m_timeForLastMajorMsg) - m_remainingDelay;
                        broadcastTimeElapse(m_majorMessage.msgId,
                            timeFromFirstMsg, timeFromLastMsg);
                    }

                    m_taskCancelled = false;
                    m_playTask = new PlayTask(this, this);
                    m_delaySetOnTimer = m_remainingDelay;
                    m_timerStartTime = System.currentTimeMillis();

                    if (m_timer == null) {
                        m_timer = new Timer();
                    }

                    m_timer.schedule(m_playTask, m_remainingDelay);
                } else {
                    // No task was pending, so the next message read reports progress; play() is
                    // waiting on this while paused and must be woken.
                    m_timeForTimeElapse = true;

                    synchronized (this) {
                        this.notifyAll();
                    }
                }
            }
        }
    }

    /**
     * TimerTask.cancel returns true only if the task had not yet run, so m_taskCancelled tells
     * setPause whether the message needs rescheduling. Example: delay 5000 set 3000 ms ago leaves
     * 2000; a result of zero or less becomes 1 so the reschedule still has a positive delay.
     */
    private void cancelTask() {
        if (m_playTask != null) {
            m_taskCancelled = m_playTask.cancel();
            m_playTask = null;
            m_timer.cancel();
            m_timer = null;

            if (m_taskCancelled) {
                m_remainingDelay = m_delaySetOnTimer -
                    (System.currentTimeMillis() - m_timerStartTime);

                if (m_remainingDelay <= 0) {
                    m_remainingDelay = 1;
                }
            }
        } else {
            m_taskCancelled = false;
        }
    }

    /**
     * Returns true when the data runs out and false when stopped by stopPlay or a failed read.
     */
    public boolean play() {
        while (!m_stopLooping) {
            try {
                synchronized (this) {
                    // a task that ran while pausing wakes this too: keep waiting until unpaused
                    while ((m_pause || m_waitForTask) && !m_stopLooping) {
                        this.wait();
                    }
                }
            } catch (InterruptedException ie) {
                LogManager.err(10, "PlayDriver",
                    "can not wait inside play");
            }

            if (m_stopLooping) { //called stopPlay
                break;
            }

            RecorderMessage rMsg = readNextMsg();

            if (rMsg == null) {
                if (m_stopLooping) { //read failed or called stopPlay
                    break;
                }

                m_stopLooping = true; //No more data
                LogManager.log(5, "PlayDriver",
                    "No more data, stop here");

                return true;
            }

            // Only the first message after reset() becomes the anchor; later ones are timed
            // relative to it.
            if (m_majorMessage == null) {
                setMajorMessage(rMsg);
            }

            // Example: anchor recorded at 10000 with m_offset 500000, message recorded at 15000 is
            // due at 505000; at wall time 502000 the delay is 3000.
            long delay = ((rMsg.recordTime - m_majorMessage.recordTime +
                m_offset) - System.currentTimeMillis());

            // Flag set by TimeElapseThread or by resuming; progress is reported at the record time
            // of the message just read.
            if (m_timeForTimeElapse) { //time for time elapse
                m_timeForTimeElapse = false;

                if ((m_timeElapseThread != null) &&
                        m_timeElapseThread.isAlive()) {
                    m_timeElapseThread.stop();
                }

                broadcastTimeElapse(m_majorMessage.msgId,
                    (rMsg.recordTime - m_timeForFirstMajorMsg),
                    (rMsg.recordTime - m_timeForLastMajorMsg));
            }

            // Messages within 5 ms of their time, or already late, are sent on this thread and the
            // loop reads the next one without waiting.
            if (delay <= 5) {
                //due now, so publish right away
                broadcast(rMsg);
            } else {
                synchronized (m_lock) {
                    m_delaySetOnTimer = delay;
                    m_currentMsg = rMsg;
                    // m_waitForTask holds the loop before the next read, so only one message is
                    // pending at a time and publishing order follows the recording.
                    m_waitForTask = true;

                    if (!m_pause) {
                        m_playTask = new PlayTask(this, this);
                        m_timerStartTime = System.currentTimeMillis();

                        if (m_timer == null) {
                            m_timer = new Timer();
                        }

                        m_timer.schedule(m_playTask, delay);
                    } else {
                        // Paused between the check and here: no task is scheduled, but marking it
                        // cancelled with the full delay makes setPause(false) schedule it on
                        // resume.
                        m_taskCancelled = true;
                        m_remainingDelay = m_delaySetOnTimer;
                    }
                }
            }
        }

        LogManager.log(5, "PlayDriver", "forced to stop");

        return false;
    }

    /**
     * Publishers are created once per stream name and cached; a stream the service does not know
     * is created. Exceptions are logged, not thrown, so one failed message does not stop playback.
     */
    public void broadcast(RecorderMessage rMsg) {
        try {
            m_lastMsg = rMsg;
            LogManager.log(10, "PlayDriver",
                "broadcast Message:" + rMsg.toString());

            String streamName = rMsg.streamName;
            GMS_StreamPublisher publisher = (GMS_StreamPublisher) m_publisherHash.get(streamName);

            if (publisher == null) {
                GMS_Stream stream = m_commService.findStream(streamName);

                if (stream == null) {
                    stream = m_commService.createStream(streamName);
                }

                publisher = stream.createPublisher();
                m_publisherHash.put(streamName, publisher);
            }

            GMS_Message msg = publisher.createMessage((short) rMsg.msgType,
                    (short) rMsg.bodyType);

            Enumeration e = rMsg.properties.keys();

            while (e.hasMoreElements()) {
                String propertyName = (String) e.nextElement();
                msg.setProperty(propertyName, rMsg.properties.get(propertyName));
            }

            // Set after the recorded properties are copied, so it replaces any recorded userid.
            msg.setProperty("userid", "SystemRecorder");

            // Body types other than 1, 3 and 4 are published with properties only.
            switch ((short) rMsg.bodyType) {
            case 1:
                ((GMS_TextMessage) msg).setText(rMsg.text);

                break;

            case 4:
                ((GMS_BytesMessage) msg).writeBytes(rMsg.bytes);

                break;

            case 3:
                ((GMS_ObjectMessage) msg).setObject((Serializable) rMsg.object);

                break;

            default:
                break;
            }

            publisher.broadcast(msg);
        } catch (Exception e) {
            LogManager.err("PlayDriver", "Unable to publish msg", e);
        }
    }

    /**
     * Each call sends one text message on the public publisher and starts a new TimeElapseThread,
     * so every progress report schedules the next check about three seconds later. The eventid
     * property comes from m_majorMessage, which must be set before any call.
     */
    private void broadcastTimeElapse(String majorEventID, long timeFromFirstMsg,
        long timeFromLastMsg) {
        try {
            GMS_TextMessage msg = (GMS_TextMessage) m_publisherForPublic.createMessage((short) 0,
                    (short) 1);
            msg.setProperty("command", "elapse");
            msg.setProperty("eventid", m_majorMessage.msgId);
            msg.setProperty("first", Long.toString(timeFromFirstMsg));
            msg.setProperty("last", Long.toString(timeFromLastMsg));
            m_publisherForPublic.broadcast(msg);
        } catch (GXO_Exception ge) {
            LogManager.err(10, "PlayDriver",
                "can not create message to send time elapse");
        }

        m_timeElapseThread = new TimeElapseThread(this);
        m_timeElapseThread.start();
    }

    /**
     * for playback progress messages
     */
    public static class TimeElapseThread extends java.lang.Thread {
        private final PlayDriver driver;
      public TimeElapseThread(PlayDriver driver) {
            this.driver = driver;
        }

        /**
         * After a 3 s sleep: does nothing while paused, since resuming reports instead; while a
         * message waits on the timer, reports progress as of now from its remaining delay; after
         * the loop has ended, reports time since m_offset; otherwise flags play() to report with
         * the next message read.
         */
        public void run() {
            try {
                Thread.currentThread().sleep(3000);
            } catch (InterruptedException ie) {
            }

            if (driver.m_pause) {
                return; //no need to broadcast;
            }

            if (driver.m_waitForTask) {
                long currentMsgTime = -1;

                if (driver.m_currentMsg != null) {
                    currentMsgTime = driver.m_currentMsg.recordTime;
                }

                if (currentMsgTime > 0) {
                    long remainingTime = driver.m_delaySetOnTimer -
                        (System.currentTimeMillis() - driver.m_timerStartTime);
                    long timeFromFirstMsg = (currentMsgTime -
                        driver.m_timeForFirstMajorMsg) - remainingTime;
                    long timeFromLastMsg = (currentMsgTime -
                        driver.m_timeForLastMajorMsg) - remainingTime;
                    driver.broadcastTimeElapse(driver.m_majorMessage.msgId,
                        timeFromFirstMsg, timeFromLastMsg);

                    return;
                }
            }

            if (driver.m_stopLooping) { //finished.
                // Example: 9000 ms since m_offset with the last major recorded 50000 ms after the
                // first gives first=59000, last=9000.
                long timeElapse = System.currentTimeMillis() - driver.m_offset;
                driver.broadcastTimeElapse(driver.m_majorMessage.msgId,
                    (timeElapse + driver.m_timeForLastMajorMsg) -
                    driver.m_timeForFirstMajorMsg, timeElapse);

                return;
            }

            driver.m_timeForTimeElapse = true;
        }
    
    }
    
    /**
     * for messages published on time
     */
    public static class PlayTask extends TimerTask {
        private final PlayDriver driver;
        private PlayDriver m_parent = null;

        /**
         * Constructor of Class PlayTask.
         * 
         * @param parent
         */
        public PlayTask(PlayDriver driver, PlayDriver parent) {
            this.driver = driver;
            m_parent = parent;
        }

        /**
         * Runs on the timer thread when the pending message is due; driver and m_parent are the
         * same object in every construction shown.
         */
        public void run() {
            if (driver.m_currentMsg != null) {
                LogManager.log(10, "PlayDriver",
                    driver.m_currentMsg.msgId + " is really played at " +
                    System.currentTimeMillis());
                driver.broadcast(driver.m_currentMsg);
            }

            //clean up
            driver.m_timerStartTime = -1;
            driver.m_delaySetOnTimer = -1;

            driver.m_currentMsg = null;
            // The flag is cleared inside the monitor play() waits on, so its wake-up cannot fall
            // between play()'s check and its wait().
            synchronized (m_parent) {
                driver.m_waitForTask = false;
                m_parent.notifyAll();
            }
        }
    }
}
