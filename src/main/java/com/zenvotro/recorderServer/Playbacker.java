/*
 * Replays a recorded meeting over the communication service. The constructor loads the major-event
 * list and the audio start marker from the old meeting's directory. It then opens the public and
 * private playback streams and the public whiteboard stream. A listener on the private stream
 * dispatches play, query, pause, unpause and stop text commands. A play request stops any running
 * replay and starts a PlaybackThread, which clears the whiteboard, feeds each chosen event's
 * serialized messages from events.zip to PlayDriver, and then broadcasts stop.
 */
package com.zenvotro.recorderServer;

import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_StreamSubscriber;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.util.misc.LogManager;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Listens to the playback commands on the private stream and sends playback messages.
 */
public class Playbacker
{
    public  static final String PLAYBACK = "playback";
    private static final String PLAYBACK_FILE_NAME = "EventObjects";
    private int m_port;
    private RecorderServer m_recorderServer;
    private String m_homePath;
    private String m_oldMeetingID;
    private String m_meetingID;
    private String m_audioMarkerFileName;
    private String m_majorFileName;
    private PlayDriver m_playdriver = null;
    private PlaybackThread m_playbackThread = null;
    /**
     * Audio recording start time, in the same units as event times, read from the audio marker
     * file; it stays -1 when that file is missing or has no marker line.
     */
    private long m_audioStartTime = -1;
    private Vector m_majorEvents = new Vector();
    /**
     * Maps each event ID to its position in m_majorEvents as a decimal string, e.g. "e1" -> "0"; a
     * repeated ID keeps the later position because put overwrites.
     */
    private Hashtable m_eventID2Index = new Hashtable();

    private GMS_StreamPublisher  m_publisherForPublic;
    private GMS_StreamSubscriber m_subscriberForPrivate;

    private static final String TEMP_DIR = "temp";

    private GMS_StreamPublisher m_wbPublisher;


    public Playbacker(RecorderServer recorderServer)
    {
        m_recorderServer = recorderServer;
        // A playback port setting that is not numeric makes parseInt throw out of the constructor.
        m_port = Integer.parseInt(m_recorderServer.getPlaybackPort());
        m_homePath = m_recorderServer.getRecorderHomePath();
        m_oldMeetingID = m_recorderServer.getOldMeetingID();
        m_meetingID = m_recorderServer.getMeetingId();
        m_majorFileName = "MajorEvents";
        m_audioMarkerFileName = "AudioMarker";
        // Events are loaded before the driver is built so the first event's time can be handed to
        // it below.
        getMajorEvents();
        initialComm();
        if (m_playdriver == null)
        {
            // Built after initialComm so it receives the public publisher; if stream setup failed,
            // that publisher is still null here.
            m_playdriver = new PlayDriver( m_recorderServer.getCommunicationService(), m_publisherForPublic );
        }
	if (m_majorEvents.size() > 0)
	{
	    m_playdriver.setTimeForFirstMajorMsg( ((MajorEvent)m_majorEvents.elementAt(0)).getTime() );
	}
    }


    private class PlaybackMsgListener implements GMS_MessageListener
    {
        public void onMessage(GMS_Message m)
        {
            try
            {
                if (m instanceof GMS_TextMessage)
                {
                    GMS_TextMessage msg = (GMS_TextMessage)m;
                    // A message without a command property yields null here, and the resulting
                    // NullPointerException is caught and printed below.
                    String command = (String)msg.getProperty("command" );
                    if (command.equalsIgnoreCase("play"))
                    {
                        // The event ID picks the starting event, and the option, "single" or
                        // "all", is interpreted in PlaybackThread.run.
                        String majorEventID = (String)msg.getProperty("eventid");
                        String option = (String)msg.getProperty("option");
                        System.out.println( "======ready to playback "+majorEventID+
                                            "  option "+ option  );
                        //====================to make sure stop previous play first
                        stop();
                        //====================to create a thread to do the playback
                        m_playbackThread = new PlaybackThread( Playbacker.this, majorEventID, option );
                        m_playbackThread.start();
                    }
                    else if (command.equalsIgnoreCase("query"))
                    {
                        // The reply goes out as a broadcast on the public playback stream, not as
                        // a direct answer to the sender.
                        sendMajorEvents();
                    }
                    else if (command.equalsIgnoreCase("pause"))
                    {
                        System.out.println("===========set pause=======");
                        if (m_playdriver != null)
                        {
                            // Pausing only sets a flag on the driver; the playback thread itself
                            // keeps running.
                            m_playdriver.setPause(true);
                        }
                    }
                    else if (command.equalsIgnoreCase("unpause"))
                    {
                        System.out.println("===========unpause=======");
                        if (m_playdriver != null)
                        {
                            m_playdriver.setPause(false);
                        }
                    }
                    else if (command.equalsIgnoreCase("stop"))
                    {
                        stop();
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }



        /**
         * Requests are ignored; only one-way text messages are acted on.
         */
        public void onRequest(GMS_Message m, GMS_MessageReplyer replyer)
        {
        }

    } // class


    /**
     * Asks whiteboard clients to clear. The message is created by the playback publisher but sent
     * through the whiteboard publisher, with userid naming the system as sender.
     */
    private void broadcastClearWB()
    {
        try
        {
            GMS_TextMessage msg = (GMS_TextMessage) m_publisherForPublic.createMessage((short)0, (short) 1 );
            msg.setProperty("messagetype" , "clear");
	    msg.setProperty("userid", "SystemRecorder" );
            m_wbPublisher.broadcast(msg);
        }
        catch (GXO_Exception ge)
        {
            LogManager.err(10, "Playback", "can not create message to send clear wb msg" );
        }
    }

    /**
     * Tells playback clients that a replay has ended; called after both single and all playback.
     */
    private void broadcastStop()
    {
        try
	{
	    GMS_TextMessage msg = (GMS_TextMessage) m_publisherForPublic.createMessage((short)0, (short) 1 );
	    msg.setProperty("command" , "stop");
	    m_publisherForPublic.broadcast(msg);
	}
	catch (GXO_Exception ge)
	{
	    LogManager.err(10, "Playback", "can not create message to send stop msg" );
	}
    }


    /**
     * Broadcasts the whole event index in one message using numbered keys: count, then eventid0,
     * time0, duration0, title0 and description0, then eventid1 and so on. For example, two events
     * give count "2" and keys ending in 0 and 1.
     */
    private void sendMajorEvents()
    {
	try
	{
	    GMS_TextMessage msg = (GMS_TextMessage) m_publisherForPublic.createMessage((short)0, (short) 1 );
	    msg.setProperty("command" , "majorevents");
	    msg.setProperty("count", Integer.toString(m_majorEvents.size()) );
	    System.out.println( "=====send major Events "+m_majorEvents.size() );
	    for (int i =0; i<m_majorEvents.size(); i++)
	    {
		MajorEvent majorEvent  =  (MajorEvent)m_majorEvents.elementAt(i);
		msg.setProperty( "eventid"+Integer.toString(i), majorEvent.getEventID() );
		msg.setProperty( "time"+Integer.toString(i), Long.toString(majorEvent.getTime()) );
		msg.setProperty( "duration"+Integer.toString(i), Long.toString(majorEvent.getDuration()) );
		String title = majorEvent.getTitle();
		if (title == null)
		{
		    title = " ";
		}
		// The title sent is the 1-based position, e.g. "1" for the first event, replacing the
		// stored or blank title.
		title = Integer.toString(i+1);
		msg.setProperty( "title"+Integer.toString(i), title );
		String description = majorEvent.getDescription();
		if (description == null)
		{
		    description = " ";
		}
		msg.setProperty( "description"+Integer.toString(i), description );
	    }
	    // offset of the audio recording start from the first major event
	    long audio_offset = 0;
	    // With no major events the offset stays 0.
	    if (m_majorEvents.size() > 0)
	    {
		MajorEvent majorEvent = (MajorEvent)m_majorEvents.elementAt(0);
		// Example: an audio start of 12500 and a first event at 12000 give an offset of 500; a
		// missing marker leaves the start at -1, so the offset comes out negative.
		audio_offset = m_audioStartTime - majorEvent.getTime();
	    }
	    msg.setProperty( "audio_offset", Long.toString(audio_offset) );
	    m_publisherForPublic.broadcast(msg);
	}
	catch (GXO_Exception ge)
	{
	    LogManager.err(10, "Playback", "can not create message to send major events" );
	}
    }

    /**
     * Rebuilds the event list and ID map from the MajorEvents file, then reads the audio start
     * from the AudioMarker file, both in the old meeting's directory. A missing or unreadable file
     * is logged; for MajorEvents this leaves the list empty.
     */
    private void getMajorEvents()
    {
        m_majorEvents.removeAllElements();
	m_eventID2Index.clear();
        String filename = m_homePath + File.separator + m_oldMeetingID + File.separator + m_majorFileName;
        try (BufferedReader in = new BufferedReader( new FileReader(filename) ))
	{
	    String inputLine = null;
	    int count = 0;
	    while ((inputLine =in.readLine()) != null)
	    {
		if (inputLine.startsWith("EventID= "))
		{
		    // 9, 8, 12, 9 and 15 are the lengths of "EventID= ", "; Time= ", "; Duration= ", ";
		    // Title= " and "; Description= ", so each cut starts right after its label. A line
		    // lacking a label makes indexOf return -1 and substring throw, which no catch here
		    // handles.
		    String lastpart = inputLine.substring(9);
		    if (lastpart != null)
		    {
			int index = lastpart.indexOf("; Time= ");
			String eventID = lastpart.substring(0,index);
			lastpart = lastpart.substring(index+8);
			if (lastpart != null)
			{
			    index = lastpart.indexOf("; Duration= ");
			    String timeString = lastpart.substring(0, index);
			    long time = -1;
			    if (timeString != null)
			    {
				time = Long.parseLong(timeString);
			    }
			    lastpart = lastpart.substring(index+12);
			    if (lastpart != null)
			    {
				index = lastpart.indexOf("; Title= ");
				String durationString = lastpart.substring(0,index);
				long duration = -1;
				if (durationString != null)
				{
				    duration = Long.parseLong(durationString);
				}
				lastpart = lastpart.substring(index+9);
				if (lastpart != null)
				{
				    index = lastpart.indexOf("; Description= ");
				    String title = lastpart.substring(0, index);
				    String description = lastpart.substring(index+15, lastpart.length() );
				    // Events with a negative time or duration are dropped, and count only advances
				    // for kept events, so each map value equals the event's position in the list.
				    if (eventID != null && time >= 0 && duration >=0)
				    {
					MajorEvent majorEvent = new MajorEvent();
					majorEvent.setEventID( eventID );
					majorEvent.setTime( time );
					majorEvent.setDuration( duration );
					majorEvent.setTitle( title );
					majorEvent.setDescription( description );
					m_majorEvents.addElement(majorEvent);
					m_eventID2Index.put( eventID, Integer.toString(count) );
					count ++;
				    }
				}
			    }
			}

		    }
		}
	    } // while
	}
	catch (FileNotFoundException fe)
	{
	    LogManager.err(10, "Playback",
			   "can not find major event file: "+filename);
	}
	catch (IOException fe)
	{
	    LogManager.err(10, "Playback",
			   "can not read major event file: "+filename);
	}
	// Only the first line is read. It must look like "Audio start at: 12500", where 16 is the
	// length of the label, giving 12500.
	filename = m_homePath + File.separator + m_oldMeetingID + File.separator + m_audioMarkerFileName;
	try (BufferedReader in = new BufferedReader(new FileReader(filename) ))
	{
	    String inputLine = in.readLine();
	    if (inputLine != null && inputLine.length() > 0 )
	    {
		if (inputLine.startsWith("Audio start at: "))
		{
		    String start = inputLine.substring(16);
		    if (start != null )
		    {
			m_audioStartTime = Long.parseLong(start);
		    }
		}
	    }
	}
	catch (FileNotFoundException fe)
	{
	    LogManager.err(10, "Playback", "can not find major event file: "+filename);
	}
	catch (IOException fe)
	{
	    LogManager.err(10, "Playback","can not read major event file: "+filename);
	}
    }

    /**
     * Does nothing; the listener is attached by initialComm, which the constructor runs.
     */
    public void start()
    {
    }


    /**
     * Calls stopPlay on the driver, then stops the playback thread if it is still alive, and drops
     * the reference; with nothing playing it only clears the field.
     */
    public void stop()
    {
        if (m_playdriver != null)
	{ 
    	    m_playdriver.stopPlay();       
	}
	if (m_playbackThread != null && m_playbackThread.isAlive() == true)
	{
	    m_playbackThread.stop();
	}
	m_playbackThread = null;

    }

    public String getHomePath()
    {
        return m_homePath;
    }

    public String getMode(){
        return m_recorderServer.getMode();
    }

    /**
     * play an entire session.
     */
    public boolean playback( String entryName )
    {
        return playback(entryName, -1L);
    }

    /**
     * play an partial session.
     * @param    duration play how long
     * If the duration is negative, play the entire session.
     */
    public boolean playback( String entryName, long duration )
    {
        // Recreated on demand with the same first-event time that the constructor passes.
        if (m_playdriver == null)
        {
            m_playdriver = new PlayDriver( m_recorderServer.getCommunicationService(), m_publisherForPublic );
	    if (m_majorEvents.size() > 0)
	    {
		m_playdriver.setTimeForFirstMajorMsg( ((MajorEvent)m_majorEvents.elementAt(0)).getTime() );
	    }
        }
        ObjectInputStream in = null;

        // Entries in events.zip are named by an event's decimal time, e.g. "12000". A missing
        // entry makes getEntry return null and getInputStream throw the NullPointerException
        // caught below.
        LogManager.log(5, "Playbacker", "playback meeting "+ m_oldMeetingID +",Session "+ entryName  );
        // Closing the zip file when the play ends also closes the entry's stream.
        try (ZipFile zipFile = new ZipFile( m_homePath + File.separator 
				   + m_oldMeetingID + File.separator + "events.zip" )) {
            in  = new ObjectInputStream( zipFile.getInputStream( zipFile.getEntry( entryName ) ) );

            if (in != null)
            {
                return m_playdriver.playback( in, duration );
            }
            else
            {
                return false;
            }
        }
        catch (NullPointerException e)
        {
            LogManager.err("Playbacker", "The file or the session Name may not exist", e);
        }
	catch (ZipException e)
	{
	    LogManager.err("Playbacker", "events.zip"+" is not zip format", e);
	}
	catch (EOFException e)
	{
	    // Reaching the end of the serialized objects is logged as normal, yet the method still
	    // returns false.
	    LogManager.log(5, "Playbacker", "Read Object finished.");
	}
	catch (IOException e)
	{
	    LogManager.err("Playbacker", "events.zip"+" is not accessible", e);
	}
        return false;
    }

    /**
     * Runs one play request on its own thread and reads the event list and ID map of the
     * Playbacker it was given.
     */
    static class PlaybackThread extends Thread
    {
	String m_majorEventID;
	String m_option;  // single, all
	private final Playbacker m_playbacker;
	public PlaybackThread( Playbacker playbacker, String majorEventID, String option )
	{
	    m_playbacker = playbacker;
	    m_majorEventID = majorEventID;
	    m_option = option;
	}
	public void run()
	{
	    // A null event ID makes the thread end without playing or broadcasting anything.
	    if (m_majorEventID != null)
	    {
		String indexString = (String)m_playbacker.m_eventID2Index.get( m_majorEventID );
		if (indexString == null)
		{
		    LogManager.err( 10, "Playbacker", "no such major eventid to playback "+m_majorEventID );
		    return;
		}
		int index = Integer.parseInt(indexString);
		MajorEvent majorEvent = null;
		if (index < 0 || index > m_playbacker.m_majorEvents.size() )
		{
		    LogManager.log( 10, "Playbacker", "can not find this major eventid "+m_majorEventID );
		    return;
		}
		// Single mode clears the whiteboard, plays only the chosen event's entry for its stored
		// duration, then broadcasts stop.
		if (m_option.equalsIgnoreCase("single") )
		{
		    majorEvent = (MajorEvent)m_playbacker.m_majorEvents.elementAt(index);
		    long duration = majorEvent.getDuration();
		    long time = majorEvent.getTime();
		    long startTime= System.currentTimeMillis();
		    m_playbacker.broadcastClearWB();
		    m_playbacker.playback( Long.toString(time), duration );
		    long endTime = System.currentTimeMillis();
		    // Prints the elapsed wall-clock time next to the event's recorded duration for
		    // comparison.
		    System.out.println("=============it takes "+(endTime-startTime) + " to play back this event "+duration );
		    m_playbacker.broadcastStop();
		    LogManager.log(10, "Playback", "finish playback");
		}
		else if (m_option.equalsIgnoreCase("all") )
		{
		    m_playbacker.broadcastClearWB();
		    // All mode plays each event from the chosen one to the last, in order, each bounded by
		    // its own duration. For example, starting at index 1 of 4 plays events 1, 2 and 3; a
		    // failed event is logged and the loop goes on.
		    for (int i =index; i<m_playbacker.m_majorEvents.size(); i++)
		    {
			majorEvent = (MajorEvent)m_playbacker.m_majorEvents.elementAt(i);
			String time = Long.toString(majorEvent.getTime());
			long duration = majorEvent.getDuration();
			if (! m_playbacker.playback( time, duration ) )
			{
			    LogManager.log(5, "Playbacker",  "something wrong in playing msg: "+time);
			}
		    }
		    LogManager.log(10, "Playback", "finish playback");
		    m_playbacker.broadcastStop();
		}
		else
		{
		    LogManager.log(10, "Playbacker", "the playback option is not correct: "+m_option);
		}
		LogManager.log(5, "Playbacker", "finishing playback" );
	    }

	}
    }


    /**
     * Copies each event's serialized messages from events.zip into a file of the same name under
     * temp, after wiping that directory. The zip is reopened for every event, and a failure on one
     * event is logged before the loop moves on to the next.
     */
    private void createTmpFilesFromZip()
    {
        cleanTemp();
        long start_time = System.currentTimeMillis();
        for (int i =0; i<m_majorEvents.size(); i++)
        {
            try {
                ZipFile zipFile = new ZipFile( m_homePath + File.separator
                                   + m_oldMeetingID + File.separator + "events.zip" );
                MajorEvent majorEvent = (MajorEvent)m_majorEvents.elementAt(i);
                String entryName = Long.toString(majorEvent.getTime());
                ObjectInputStream in  = new ObjectInputStream( zipFile.getInputStream( zipFile.getEntry( entryName ) ) );
                System.out.println("=====events num "+m_majorEvents.size()+" i= "+i);
                LogManager.log(5, "Playbacker", " ===============create tmp file for Session "+ entryName  );
                ObjectOutputStream out =  newOutputStream( entryName );
                RecorderMessage rMsg;
                // Copying ends at a null object, or when readObject reaches the end of the stream
                // and throws EOFException into the catch below.
                while ((rMsg = (RecorderMessage)in.readObject()) != null)
                {
                    out.writeObject( rMsg );
                }
                out.flush();
                out.close();
                in.close();
                zipFile.close();
            }
            catch (NullPointerException e)
            {
                LogManager.err("Playbacker", "The file or the session Name may not exist", e);
            }
            catch (ZipException e)
            {
                LogManager.err("Playbacker", "events.zip"+" is not zip format", e);
            }
            catch (EOFException e)
            {
                LogManager.log(5, "Playbacker", "Read Object finished.");
            }
            catch (IOException e)
            {
                LogManager.err("Playbacker", "events.zip"+" is not accessible", e);
            }
            catch (ClassNotFoundException ce)
            {
                LogManager.err(  "Playbacker", "Class can not be found", ce );
            }
        }// for, create tmp files for all major event sessions
        long end_time = System.currentTimeMillis();
        System.out.println("==========it takes "+(end_time-start_time)+" to create tmp files" );
    }


    /**
     * Deletes the files in the meeting's temp directory and then the directory itself; nothing
     * happens if the directory does not exist.
     */
    private void cleanTemp()
    {
        File dir = new File (m_homePath + File.separator + m_oldMeetingID + File.separator + "temp");

        if (dir.exists())
        {
            dir.mkdirs();
            File[] files= dir.listFiles();
            for (int i =0; i<files.length; i++)
            {
                files[i].delete();
            }
            dir.delete();
        }
    }

    /**
     * Opens a temp file written by newOutputStream for object reads; returns null on any I/O
     * failure.
     */
    private ObjectInputStream newInputStream(String fileName)
    {
        try {
            File file = new File(m_homePath + File.separator +
                                 m_oldMeetingID + File.separator + "temp", fileName);

            FileInputStream fin = new FileInputStream(file.getAbsolutePath());

            LogManager.log(5, "Playbacker", "create input stream for temp file "+file.getAbsolutePath() );
            return new ObjectInputStream(fin);
        }
        catch (IOException e)
        {
            LogManager.err("Playbacker", "Failed to create inputstream  " + fileName, e);
            return null;
        }
    }

    /**
     * Deletes and recreates an empty temp file, making the temp directory if needed, and wraps it
     * for object writes. It returns null on failure, which in createTmpFilesFromZip ends in its
     * NullPointerException catch.
     */
    private ObjectOutputStream newOutputStream(String fileName)
    {
        try {
            File file = new File(m_homePath + File.separator +
                                 m_oldMeetingID + File.separator + "temp", fileName);

            file.delete();
            file.getParentFile().mkdirs();
            file.createNewFile();
            FileOutputStream fout = new FileOutputStream(file.getAbsolutePath(), true);
            LogManager.log(5, "Playbacker", "create temp file "+file.getAbsolutePath() );
            return new ObjectOutputStream(fout);
        }
        catch (IOException e)
        {
            LogManager.err("Playbacker", "Failed to create file " + fileName, e);

            return null;
        }
    }

    private void setServerReady()
    {
        // Sets a system property keyed by the meeting ID, e.g. "Playbacker" plus "m42" set to
        // "ready", which any code in the same JVM can read.
        System.setProperty("Playbacker" + m_meetingID, "ready");
    }



/**
 * Finds or creates three streams by name: the public playback stream for outgoing messages, the
 * private playback stream whose subscriber feeds PlaybackMsgListener, and the public whiteboard
 * stream for clear messages. Any failure is logged and leaves the remaining fields null.
 */
private void initialComm()
{
    CommunicationService commService = m_recorderServer.getCommunicationService();

    String streamName;

    try
    {

        streamName = "application/x-sharedlet-playback/public";
        GMS_Stream stream = commService.findStream( streamName );
        if (stream == null)
        {
            stream = commService.createStream(streamName);
        }
        m_publisherForPublic = stream.createPublisher();

        streamName = "application/x-sharedlet-playback/private";
        stream = commService.findStream( streamName );
	if (stream == null)
	{
	    stream = commService.createStream(streamName);
	}
        m_subscriberForPrivate = stream.createSubscriber();
	m_subscriberForPrivate.setMessageListener( new PlaybackMsgListener() );
        streamName = "application/x-sharedlet-whiteboard/public";
        stream = commService.findStream( streamName );
        if (stream == null)
        {
            stream = commService.createStream(streamName);
        }
        m_wbPublisher= stream.createPublisher();

    }
    catch (Exception e)
    {
        LogManager.err ("Playback", "Unable to get comm service", e);
    }
}


} // Playbacker
