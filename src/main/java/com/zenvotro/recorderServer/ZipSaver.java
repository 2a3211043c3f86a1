package com.zenvotro.recorderServer;

import com.zenvotro.util.misc.LogManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * Records meeting events into object streams, and collects the recorded
 * fragments into a zip file.
 * 
 * Fragmented record files are written into a temp directory, which is
 * zipped into the zip file when recording stops.
 * 
 * Once a fragment is created, a corresponding
 * major recorder event is added to major recorder events stream.
 */
public class ZipSaver implements MessageSaver {
	
	/**
	 * Minimum fragment length in milliseconds, 60 * 1000 = 60000. A type-2 message opens a new
	 * fragment only when more than this has passed since the current fragment began.
	 */
	private static int MIN_DURATION =60*1000 ;  ///min 60 seconds 

	/** id of the recorded meeting */
	private String m_meetingID;

    //home path of this sessions
	private String m_homePath;

	/** filename for the zip file */
	private String m_fileName;

	/** filename for major recorder events file */
	private String m_majorFileName;

	private static final String TEMP_DIR = "temp";

	private PrintWriter m_majorWriter;

	private ObjectOutputStream m_recorderStream;
	
	/**
	 * The first message of the current fragment. It is null until the first saveMessage call opens
	 * the first fragment.
	 */
	private RecorderMessage m_majorMessage = null;

	/** calculate recorderEvent time */
	private long m_timeOffset;
	
	public ZipSaver() {
	}

	/**
	 * Constructor -- takes meeting id and recorder home path from the
	 * recorder server
	 *  
	 */
	public ZipSaver(RecorderServer recorderServer) {
		this.m_meetingID = recorderServer.getMeetingId();
		this.m_homePath = recorderServer.getRecorderHomePath();
		this.m_fileName = RecorderServer.MSG_ZIP_FILENAME;
		this.m_majorFileName = RecorderServer.MSG_MAJOR_FILENAME;
	}

	/**
	 * Clean the temp directory and open the major events file for writing
	 */
	public void start() {
		try {
			cleanTemp();
			File majorFile = new File(m_homePath + File.separator + m_meetingID,
					m_majorFileName);
			// canWrite is also false when the file does not exist yet, so this logs on a fresh
			// meeting too.
			if (!majorFile.canWrite()) {
				LogManager.log(0,
						"ZipServer", "Can't write to " + m_majorFileName);
			}
			// The major events file is recreated on every start, so lines from an earlier run of
			// this meeting are discarded.
			majorFile.delete();
			majorFile.getParentFile().mkdirs();
			majorFile.createNewFile();
			m_majorWriter = new PrintWriter(new BufferedWriter(new FileWriter(
					majorFile.getAbsolutePath(), true)));

		} catch (IOException e) {
			LogManager.err("ZipServer", "can't write to " + m_majorFileName, e);
		}
	}

	private void cleanTemp() {
		File dir = new File(m_homePath + File.separator + m_meetingID
				+ File.separator + TEMP_DIR);
		if (!dir.exists()) {
			return;
		}
		dir.mkdirs();
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
				files[i].delete();
		}
		dir.delete();
	}

	/**
	 * Stop all streams, zip the recording, and write it to file
	 */
	public synchronized void stop() {
		// Stop stream for major Events files and collect all files as zip

		try {
			if (m_majorWriter != null) {
				LogManager.log(5, "ZipSaver", "Stop Recorder");
				if(m_majorMessage != null){
					// Record the still-open last fragment before the writer is closed, because
					// saveMajorEvent writes through m_majorWriter.
					long duration = System.currentTimeMillis() - m_majorMessage.recordTime- m_timeOffset;
					saveMajorEvent(duration);
				}
				m_majorWriter.close();
				m_majorWriter = null;
			}
			if (m_recorderStream != null) {
				// The fragment stream must be closed before zipping so its last bytes are in the
				// file; the temp files are removed only after the zip is built.
				m_recorderStream.close();
				m_recorderStream = null;
			}
			
			createZip();
			
			cleanTemp();
		} catch (IOException e) {
			LogManager.err("ZipSaver",
					"Close recorder stream failed." + e);
		}
	}

	public void saveMessage(RecorderMessage rMsg) throws IOException{
			if(m_majorMessage == null){
				// Fragment files are named after the recordTime of their first message.
				m_recorderStream = newStream(String.valueOf(rMsg.recordTime));
				m_majorMessage = rMsg;
				m_timeOffset = System.currentTimeMillis() - rMsg.recordTime;
			}
				
			if (rMsg.msgType == 2) {
				// For example, a fragment that began at 10000 is split by a type-2 message at
				// 75000 (65000 > 60000) but not at 70000. The boundary message goes into the new
				// fragment.
				long duration = rMsg.recordTime - m_majorMessage.recordTime;
				if (duration > MIN_DURATION) {
					m_recorderStream.flush();
					m_recorderStream.close();
					m_recorderStream = newStream(String.valueOf(rMsg.recordTime));
					// This must run before m_majorMessage is replaced, because it describes the
					// fragment that just closed.
					saveMajorEvent(duration);					
					m_majorMessage = rMsg;
				}
			}

			m_recorderStream.writeObject(rMsg);
			// Flushing after each object keeps the fragment file complete up to the last message.
			m_recorderStream.flush();
	}

	private ObjectOutputStream newStream(String fileName) throws IOException {
		try {
			File file = new File(m_homePath + File.separator + m_meetingID
					+ File.separator + TEMP_DIR, fileName);
			file.delete();
			file.getParentFile().mkdirs();
			file.createNewFile();
			FileOutputStream output = new FileOutputStream(
					file.getAbsolutePath(), true);
			LogManager.log(5, "ZipSaver", "create temp file "
					+ file.getAbsolutePath());
			return new ObjectOutputStream(output);
		} catch (IOException e) {
			LogManager.err("ZipSaver",
					"Failed to create file " + fileName, e);
			// Logs and throws on to saveMessage when the file cannot be created.
			throw e;
		}
	}

	/**
	 * Saves major change event information to file
	 * 
	 * @param duration
	 *            Duration of the event
	 */
	private synchronized void saveMajorEvent(long duration) {
		String msg;
		if (m_majorMessage == null) {
			return;
		}
		msg = "EventID= " + m_majorMessage.msgId + "; Time= " + m_majorMessage.recordTime
				+ "; Duration= " + duration + "; Title= " + " " + "; Description= " + " ";
		m_majorWriter.println(msg);
		m_majorWriter.flush();
	}

	/**
	 * Loops through files in the temp directory and zips them up
	 */
	public synchronized void createZip() {

		File zipFile = new File(m_homePath + File.separator + m_meetingID
				+ File.separator + m_fileName);
		try {
			File tempDir = new File(m_homePath + File.separator + m_meetingID
					+ File.separator + TEMP_DIR);
			// With no temp directory or no fragments, no zip is written and any existing zip is
			// left untouched.
			if (tempDir.listFiles() == null || tempDir.listFiles().length == 0) {
				LogManager.log(5, "ZipSaver", "nothing recorded.");
				return;
			}
			LogManager.log(5, "ZipSaver", "Creating zip File");
			zipFile.getParentFile().mkdirs();
			zipFile.createNewFile();
			FileOutputStream fileStream = new FileOutputStream(zipFile);
			ZipOutputStream out = new ZipOutputStream(fileStream);

			if (tempDir.isDirectory()) {
				File[] files = tempDir.listFiles();
				for (int i = 0; i < files.length; i++) {
					addFile(files[i], out);
					LogManager.log(5, "ZipSaver", "add to zip: "
							+ files[i].getName() + "length:" + files[i].length());
				}
			}
			out.close();
		} catch (ZipException e) {
			LogManager.err("ZipSaver", "Zip Error", e);
		} catch (IOException e) {
			LogManager.err("ZipSaver", "Failed create file,"
					+ zipFile.getAbsolutePath() + " may be not writable", e);
		}

	}

	/**
	 * Helper function to add file at filename file to zip stream out
	 * 
	 * @param file
	 *            File to be added
	 * @param out
	 *            Stream to be added to
	 * @throws IOException
	 */
	private void addFile(File file, ZipOutputStream out) throws IOException {
		LogManager.log(10, "ZipSaver",
				"zip file add entry:" + file.getName());
		// Entries are named by file name only, so the archive is flat.
		ZipEntry entry = new ZipEntry(file.getName());
		out.putNextEntry(entry);
		FileInputStream in = new FileInputStream(file);

		byte[] buf = new byte[1024];
		int count = 0;
		while ((count = in.read(buf)) > -1) {
			out.write(buf, 0, count);
		}
		in.close();
		out.closeEntry();
	}


}
