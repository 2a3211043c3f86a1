/*
 * Coordinates recording and playback for a meeting session by reading its settings from a naming
 * Context and running a Recorder or a Playbacker depending on the "recorder.mode" session
 * parameter. On setup it subscribes a listener to the recorder stream before reading the mode,
 * then starts the worker that matches. Instructions that arrive later replace the mode, stop the
 * running worker and start one for the new mode. The mode and the two worker fields are shared by
 * init, shutdown and the listener callback.
 */
package com.zenvotro.recorderServer;

import com.zenvotro.gxo.GMS_Message;
import com.zenvotro.gxo.GMS_MessageListener;
import com.zenvotro.gxo.GMS_MessageReplyer;
import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamSubscriber;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.NamingException;
import com.zenvotro.sharedlet.CommunicationService;
import com.zenvotro.util.misc.LogManager;

public class RecorderServer {

	public static final String SERVICE_NAME = "services/CommunicationService";

	public static final String MSG_FILENAME = "EventObjects";

	public static final String MSG_MAJOR_FILENAME = "MajorEvents";

	public static final String AUDIO_MARKER_FILENAME = "AudioMarker";

	public static final String PLAYBACK_READY = "ready";

	private Context m_context;

	private String m_mode = "record";

	public static final String MSG_ZIP_FILENAME = "events.zip";

	private Recorder m_recorder;

	private Playbacker m_playbacker;

	public RecorderServer() {

	}

	public RecorderServer(Context ctx) {
		this.m_context = ctx;
		// Setup runs inside the constructor, and every failure is logged rather than thrown, so a
		// constructed server may have no worker running.
		init();
	}

	private void init() {
		try {
			LogManager.log(10, "initialize RecorderServer",
					"Session meetingId:" + getMeetingId());

			// The listener is subscribed first, so if the mode lookup below fails, a later
			// instruction on the stream can still start a worker.
			initRecorderListener();

			// Read the initial mode from the session parameters
			m_mode = (String) m_context.lookup("session_param/recorder.mode");

			// Only "record" and "playback" start a worker; any other mode value leaves both the
			// recorder and the playbacker unset.
			if (getMode().equals("record")) {
				m_recorder = new Recorder(this, m_context);
				m_recorder.start();
			}

			if (getMode().equals("playback")) {
				m_playbacker = new Playbacker(this);
				m_playbacker.start();
			}
			LogManager.log(0,
					"RecorderServer initialized", "Session meetingId:"
							+ getMeetingId());

		} catch (Exception e) {
			LogManager.err("RecorderServer", "initial failed", e);
		}
	}

	public void start() {
		LogManager.log(0, "RecorderServer",
				"Recorder Server Started.");
	}

	/**
	 * Both workers are checked because the listener replaces them, and either may be null at any
	 * moment.
	 */
	public void shutdown() {
		LogManager.log(0, "Recorder Server", "shutting down");
		if (m_recorder != null)
			m_recorder.stop();
		if (m_playbacker != null)
			m_playbacker.stop();
	}

	/**
	 * Each lookup getter logs a NamingException and returns null, so callers receive null rather
	 * than an exception.
	 */
	public String getMeetingId() {
		try {
			return (String) this.m_context.lookup("session_param/meetingID");
		} catch (NamingException e) {
			LogManager.err("RecorderServer", "meetingId not found", e);
		}
		return null;
	}

	public String getPlaybackPort() {
		try {
			return (String) this.m_context
					.lookup("session_param/recorder.playbackport");
		} catch (NamingException e) {
			LogManager
					.err("RecorderServer", "playbackPort not found", e);
		}
		return null;
	}

	public String getOldMeetingID() {
		try {
			return (String) this.m_context
					.lookup("session_param/playback.oldmeetingID");
		} catch (NamingException e) {
			LogManager.err("RecorderServer",
					"playback.oldmeetingID not found", e);
		}
		return null;
	}

	public String getRecorderHomePath() {
		try {
			return (String) this.m_context
					.lookup("session_param/recorder.home");
		} catch (NamingException e) {
			LogManager.err("RecorderServer", "recorder.home not found", e);
		}
		return null;
	}

	public CommunicationService getCommunicationService() {
		try {
			return (CommunicationService) this.m_context
					.lookup(SERVICE_NAME);
		} catch (NamingException e) {
			LogManager
					.err("RecorderServer", SERVICE_NAME + " not found", e);
		}
		return null;
	}

	public String getMode() {
		return m_mode;
	}

	/**
	 * Subscribes to the recorder stream (creating it if needed) so that
	 * mode instructions can be received.
	 * 
	 * @exception NamingException
	 *                Thrown if a naming lookup fails.
	 * 
	 * @exception GXO_Exception
	 *                Thrown if recorder message listener can't be initialized.
	 */
	private void initRecorderListener() throws NamingException, GXO_Exception {
		// The stream is found or else created, so the subscription works whether or not another
		// party opened the stream first.
		GMS_Stream mStream = getCommunicationService().findStream(
				"application/x-sharedlet-recorder");
		if (mStream == null) {
			mStream = getCommunicationService().createStream(
					"application/x-sharedlet-recorder");
		}
		GMS_StreamSubscriber subscriber = mStream.createSubscriber();
		subscriber.setMessageListener(new RecorderMessageListener(this,
				m_context));
	}

	/**
	 * MessageListener used to listen to and process mode instructions
	 */
	private class RecorderMessageListener implements GMS_MessageListener {

		private Context m_ctx;

		private RecorderServer m_recorderServer;

		RecorderMessageListener(RecorderServer server, Context context) {
			m_ctx = context;
			m_recorderServer = server;
		}

		/**
		 * Only message type 0 carries an instruction, and an instruction equal to the current mode
		 * returns early so the running worker is not restarted. If reading the message throws, the
		 * old mode is kept, and the worker for that mode is stopped and started again below.
		 */
		public void onMessage(GMS_Message m) {
			//Process the instruction, and update current mode.
			try {
				short type = (short) m.getMessageType();
				if (type != 0)
					return;

				String instr = (String) m.getProperty("INSTRUCTION");

				if (m_mode.equals(instr))
					return;

				m_mode = instr;
			} catch (GXO_Exception g) {
				LogManager.err("RecorderSessionLogic",
						"Receive Recorder Instruction failed!:" + g);
				
			}

			//Stop playing or recording currently
			if (m_playbacker != null) {
				// Both workers are stopped and cleared before one is started, so at most one runs
				// after each instruction.
				m_playbacker.stop();
				m_playbacker = null;
			}
			if (m_recorder != null) {
				m_recorder.stop();
				m_recorder = null;
			}

			//Start recording or playing according to the mode.
			if (getMode().equals("record")) {
				try {
					// If the Recorder constructor throws, m_recorder keeps the null set above and
					// no recording runs until the next instruction.
					m_recorder = new Recorder(m_recorderServer, m_ctx);
					m_recorder.start();
				} catch (GXO_Exception e1) {
					LogManager.err("RecorderServer", "recorder could not be started", e1);
				}
			}
			if (getMode().equals("playback")) {
				m_playbacker = new Playbacker(m_recorderServer);
				m_playbacker.start();
			}

		}

		/**
		 * Requests get no reply because the replyer is never used.
		 */
		public void onRequest(GMS_Message m, GMS_MessageReplyer messageReplyer) {
			// requests are not handled

		}
	}

}
