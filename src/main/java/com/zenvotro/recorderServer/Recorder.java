package com.zenvotro.recorderServer;

import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamSubscriber;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GXO_AccessDeniedException;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.util.misc.LogManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Recorder, is responsible for recording all the messages in the meeting streams. 
 * This is only the part which is reponsible for working with the GMS streams. The 
 * module recieves all the information from the GMS streams and hands it to a saver 
 * which stores it in a zip file. The RECORD string is the mode in which messages 
 * are recorded.
 *
 */
public class Recorder {
	public static final String RECORD = "record";
	
	private RecorderServer m_recorderServer;
	private ZipSaver m_messageSaver;
	private Context m_context;
	private Hashtable m_streams = new Hashtable();	
	private MessageMonitorThread m_monitor = new MessageMonitorThread(this);	
	private Object m_lock = new String();
	private boolean m_gotAudioMarker = false;

	/**
	 * Recorder constructor
	 */
	public Recorder() {
		// dummy
	}
	
	/**
	 * Recorder constructor.
	 * @param service the service that hosts the recorder
	 * @param context context to use
	 * @throws GXO_Exception
	 */
	public Recorder(RecorderServer service, Context context) throws GXO_Exception {
		m_messageSaver = new ZipSaver(service);
		m_recorderServer = service;
		CommunicationService commService = m_recorderServer.getCommunicationService();
		m_context = context;		
		try {
			GMS_Stream mgtStream = (GMS_Stream) m_context.lookup("stream/Management");
			if (mgtStream == null) {
				mgtStream = commService.createStream("Management");
				LogManager.err("Recorder", "Management stream is null");
			}
			GMS_StreamSubscriber subscriber = mgtStream.createSubscriber();
			subscriber.setMessageListener(new StreamMessageListener());
		} catch (NamingException nex) {
			LogManager.err("Recorder", "Failed to find ManageMent Stream", nex);
		}
		// get all the streams
		m_streams = getAllStreams();

		// add listener to streams
		Enumeration streamNames = m_streams.keys();
		while (streamNames.hasMoreElements()) {
			String sName = (String) streamNames.nextElement();
			GMS_Stream stream = (GMS_Stream) m_streams.get(sName);
			GMS_StreamSubscriber subscriber = stream.createSubscriber();
			subscriber.setMessageListener(new MeetingMessageListener(sName));
			LogManager.log(10, "RecorderSessionLogic", "Recorder subscribed stream:" + sName);		
		}

	}

	/**
	 * Create a new recorder stream for the given stream.
	 * @param streamItem stream name
	 * @return new create stream
	 */
	private GMS_Stream createStream(String streamItem) throws NamingException, GXO_AccessDeniedException {
		CommunicationService commService = m_recorderServer.getCommunicationService();
		String rootStreamName = m_recorderServer.getMeetingId();
		GMS_Stream stream = null;
		try {
			stream = commService.getStreamFactory().createStream(rootStreamName + '/' + streamItem, null);
		} catch (GXO_Exception ge) {
			LogManager.err(10, "Recoder", "can not create recorderstream for stream:" + streamItem);
		}
		LogManager.log(10, "Recorder", "Created recorderstream for stream:" + streamItem);
		return stream;
	}

	/**
	 * Returns all the streams. Check invidual streams and fill a hash table
	 * @return the hash where all the stream names and relative streams are stored.
	 */
	public Hashtable getAllStreams() {
		Hashtable hash = new Hashtable();

		try {
			CommunicationService commService = m_recorderServer.getCommunicationService();
			String name = "stream/application";
			Enumeration applicationStreams = m_context.list(name);

			while (applicationStreams.hasMoreElements()) {
				String streamName = "application/" + (String) applicationStreams.nextElement();
				if (streamName.equals("application/x-sharedlet-auditorium") || streamName.equals("application/x-sharedlet-whiteboard") || streamName.equals("application/x-sharedlet-communication"))
					streamName += "/public";
				try{
					if (commService.findStream(streamName) != null) {
						GMS_Stream stream = createStream(streamName);
						// a stream whose recorder stream can't be created is skipped, not the rest
						if (stream != null)
							hash.put(streamName, stream);
					}
				}
				catch(ClassCastException cex)
				{
					LogManager.err("Recorder", "Exception", cex);
				}
			}						
			LogManager.log(5, "RecorderSessionLogic", "Stream Hash:" + hash.toString()); 
		} catch (Exception ex) {
			LogManager.err("Recorder", "Exception", ex);
		}

		return hash;
	}
	
	
	/**
	 * Listens to message to create new streams and calls the createStream method
	 */
	private  class StreamMessageListener implements GMS_MessageListener {
		/**
		 * Subscribes to the stream named in a received create stream message
		 */
		public void onMessage(GMS_Message m) {
			try {
				String streamName = (String) m.getProperty("CreateStream");
				LogManager.log(10,"Recorder","Received createstream msg.stream:" +(new RecorderMessage(streamName,m)));
				GMS_Stream stream = (GMS_Stream) m_streams.get(streamName);
				if (stream == null) {					
					stream = createStream(streamName);
					m_streams.put(streamName, stream);					
					GMS_StreamSubscriber subscriber = stream.createSubscriber();
					subscriber.setMessageListener(new MeetingMessageListener(streamName));
					LogManager.log(10, "Recorder", "create stream " + streamName + " and add listener to it");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public void onRequest(GMS_Message m, GMS_MessageReplyer replyer) {
		}
	}

	/**
	 * Listens to message from the streams except the Management streams. Basically 
	 * responsible for taking the messages and handing them to the message saver.
	 */
	private class MeetingMessageListener implements GMS_MessageListener {		
		private String m_streamName;  // the name of the stream this subscriber is listening to
		private MessageMonitorThread monitor;
		
		public MeetingMessageListener(String streamListening) {
			m_streamName = streamListening;			
		}

		/** onMessage
		 * Saves received messages while recording; the first audio marker 
		 * message is also written to the audio marker file
		 * @param m
		 */
		public void onMessage(GMS_Message m) {
			try {
				if ( (m_recorderServer.getMode().equals(RECORD)) && ((m.getMessageType() == 2) || (m.getMessageType() == 1))) {
					RecorderMessage rm = new RecorderMessage(m_streamName, m);
					m_messageSaver.saveMessage(rm);
					m_monitor.reset();
					synchronized (m_lock) {
						if ( (!m_gotAudioMarker) && (m instanceof GMS_TextMessage)) {
							GMS_TextMessage msg = (GMS_TextMessage) m;
							String messageType = (String) msg.getProperty("messagetype");
							if (messageType != null && messageType.equalsIgnoreCase("audiomarker")) {
								saveAudioMarker(rm.recordTime);
								m_gotAudioMarker = true;
							}
						}						
					}
				}
			} catch (Exception ex) {
				LogManager.err("Recorder", "save message failed", ex);
			}
		}

		public void onRequest(GMS_Message m, GMS_MessageReplyer replyer) {			
		}
		
	}

	/**
	 * Stops the recording of the messages from the stream.
	 */
	public void stop() {
		m_messageSaver.stop();
		
		m_monitor.pleaseStop();
		
		int count = 0;
		
		while (m_monitor.isAlive() && count < MessageMonitorThread.WAIT_SECONDS) {
			try {
				Thread.currentThread().sleep(500);
			} catch (InterruptedException ex) {
				LogManager.err("Recorder", "something wrong in stop recorder", ex);
			}
			count++;
		}
		
		if (count >= MessageMonitorThread.WAIT_SECONDS) {
			m_monitor.stop();
		}		
	}

	/**
	 * Start the zipsaver to start the recording.. Starts the thread
	 */
	public void start() {
		m_messageSaver.start();
		m_monitor.start();
	}
	
	private void saveAudioMarker(long audioStart) {
		String 	meetingID = m_recorderServer.getMeetingId();
		String	homePath  = m_recorderServer.getRecorderHomePath();
		String  audioMarkerName =  "AudioMarker";
		
		try {
			File audioMarkerFile = new File(homePath + File.separator + meetingID, audioMarkerName);
			if (!audioMarkerFile.canWrite()) {
				LogManager.log(10, "Recorder", "Can't write to " + audioMarkerName);
			}
			audioMarkerFile.delete();
			audioMarkerFile.getParentFile().mkdirs();
			audioMarkerFile.createNewFile();
			PrintWriter audioMarkerWriter = new PrintWriter(new BufferedWriter(new FileWriter(audioMarkerFile.getAbsolutePath())));
			audioMarkerWriter.println("Audio start at: " + Long.toString(audioStart));
			audioMarkerWriter.flush();
			audioMarkerWriter.close();
		} catch (IOException ex) {
			LogManager.err(10, "Recorder", "can't write to " + audioMarkerName, ex);
		}
		
		
	}
	
	
	/**
	 * Message monitor thread. It does check whether the recorded message has to 
	 * be persisted to the file and make the thread save it to the persistence 
	 * file.
	 * 
	 */
	private static class MessageMonitorThread extends Thread{
		private static final int WAIT_SECONDS= 10;
		private final Recorder recorder;
		int m_waitSeconds;
		volatile boolean m_save, saved;
		private volatile boolean m_stop;

		private MessageMonitorThread(Recorder recorder){
			super("Message Monitor ");
			this.recorder= recorder;
			m_waitSeconds = WAIT_SECONDS;
			m_save = false;
			saved = true;
			m_stop = false;
		}

		public void start(){
			if (!this.isAlive()){
				super.start();
			}
		}

		public void run(){
			while (!m_stop){
				try{
					while (!m_save || saved){
						m_save = true;
						sleep(m_waitSeconds * 1000);
					}
					// set before zipping, so a message that arrives meanwhile is zipped again later
					saved = true;
					recorder.m_messageSaver.createZip();
				}catch (InterruptedException ex){
					// pleaseStop ends the loop; otherwise ignore, try to save again
				}
			}
		}
		
		public void reset(){			
			m_save = false;
			saved  = false;
		}

		public void pleaseStop() {
			m_stop = true;
			interrupt();
		}
	}
}
