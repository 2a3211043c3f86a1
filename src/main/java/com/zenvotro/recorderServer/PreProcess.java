package com.zenvotro.recorderServer;

import com.zenvotro.util.misc.LogManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Hashtable;

/**
 * Performs the pre processing required for copying file for the new mtng. The
 * constructor can get the parameters from a hashtable or individual parameters. 
 * These parameters are used by their respective methods for doing the replacement of 
 * those required parts in file. We are basically looking for markers in the string 
 * and replacing them with the parameter as required. 
 *
 */
public class PreProcess {

	private int m_port;
	private String m_vcHome;
	private String m_oldMeetingID;
	private String m_meetingID;
	private String m_userID;
	private String m_gmsHost;

	public PreProcess(String meetingID, String oldMeetingID, String userID, String gmsHost, int port) {
		m_port = port;
		m_oldMeetingID = oldMeetingID;
		m_meetingID = meetingID;
		m_userID = userID;
		m_gmsHost = gmsHost;
		m_vcHome= Configure.getVCHome();
	}
	
	public PreProcess(Hashtable hash) {
		m_meetingID = (String)hash.get("meetingID");
		m_userID = (String)hash.get("userID");
		m_gmsHost  = (String)hash.get("gmsHost");
		m_port = Integer.parseInt((String)hash.get("recorder.playbackport"));
		m_oldMeetingID = (String)hash.get("playback.oldmeetingID");
		m_vcHome= Configure.getVCHome();
	}
	
	//Copy the html files and installer
	//Copy and create the rpm file required for audio playback.
	//Now we create the proper smil files required
	//Create the player properly
	//Create the installer for launching the client
	public void createMedia() throws IOException {
		createHome();
		copyInfo();
		createRpm();
		createSmil();
		createPlayer();
		createInstaller();
	}
	
	//Create home page to redirect to playback page
	private void createHome() throws IOException {
		File sourceFile = new File(m_vcHome, "home.html");		
		File destFile = new File(m_vcHome + m_meetingID, "home.html");
		String oldString="webhome/meetingID";
		URL webhomeURL  = new URL(Configure.getVCWebHome() + m_meetingID);
		String newString= webhomeURL.getPath();
		createFile(sourceFile, destFile, oldString, newString);
	}
	
	private void copyInfo() throws IOException {
		String sourceFile = m_vcHome + "info.html";
		String destFile = new StringBuffer(m_vcHome).append(m_meetingID).append(File.separator).append("info.html").toString();
		copyFile (sourceFile, destFile);
	}
	//copies the rpm file required for audio playback.
	private void createRpm() throws IOException {
		File sourceFile = new File (m_vcHome + ("playback.rpm"));
		File destFile = new File(m_vcHome + m_meetingID, "playback.rpm");
		String oldString = "audiowebhome/meetingID";
		String playbackurl  = Configure.getAudioWebHome() + m_meetingID; 
		createFile(sourceFile, destFile, oldString, playbackurl);
	}
	// Copies the major events file of the old meeting.. hardly rocket science
	private void createSmil() throws IOException {
		File sourceFile = new File (m_vcHome + m_oldMeetingID, "MajorEvents");
		File destFile = new File(m_vcHome + m_meetingID, "MajorEvents");
		// again just a copy of the file
		copyFile(sourceFile, destFile);
	}

	//Copied the player page required for playback and replaced the required place 
	//with the URL sent to it. The replacing is done using strings
	private void createPlayer() throws IOException {
		File sourceFile = new File(m_vcHome + "player.html");
		File destFile = new File(m_vcHome + m_meetingID, "player.html");
		String oldString = "playbackserver";
		String playbackserver  = getPlaybackServer();
		createFile(sourceFile, destFile, oldString, playbackserver);
	}
	
	//The all important installer html file for launching the client
	//The params here are changed as per the required params. Again the
	//Replacing required in the file is done using strings.
	private void createInstaller() throws IOException {
		File sourceFile = new File(m_vcHome + "Installer.html");
		File destFile = new File(m_vcHome + m_meetingID, "Installer.html");
		
		String newString = ""; 	
		newString += "<PARAM NAME=\"" + "user.ID" + "\" VALUE=\"" + escapeAttribute(m_userID) + "\">\n\r" ;
		newString += "<PARAM NAME=\"" + "meetingID" + "\" VALUE=\"" + escapeAttribute(m_meetingID) + "\">\n\r" ;
		newString += "<PARAM NAME=\"" + "GMS.host" + "\" VALUE=\"" + escapeAttribute(m_gmsHost) + "\">\n\r" ;
		
		String oldString= "<FLATEPARAMETER>";
		
		createFile(sourceFile, destFile, oldString, newString);
	}

	//Encodes a value for use inside a double quoted HTML attribute, or as HTML text
	static String escapeAttribute(String value) {
		String s = String.valueOf(value);
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&#39;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	//generates the URL where the PLaybackServer is running
	//required for generating the playback for the meeting
	private String getPlaybackServer() {
		String playbackServer = Configure.getPlaybackServer();
		playbackServer = playbackServer.substring(0, playbackServer.lastIndexOf(":") + 1);
		playbackServer += m_port;
		return playbackServer;
	}
	
	//Some simple IO, taking source file name and destination file name
	//and copying the same..
	private void copyFile (File sourceFile, File destFile) throws IOException {
		createFile(sourceFile, destFile, null, null, true);
	}

	private void copyFile (String sFilename, String dFilename) throws IOException	{
		File sourceFile = new File (sFilename);
		File destFile = new File(dFilename);
		copyFile(sourceFile, destFile);
	}

	private void createFile(File sourceFile, File destFile, String oldString, String newString) throws IOException {
		createFile(sourceFile, destFile, oldString, newString, false);
		
	}
	
	//Where the actual replacement before copying takes place.
	//When the boolean is set, only copy is done.
	private void createFile(File sourceFile, File destFile, String oldString, String newString, boolean copy) throws IOException {
		try {
			if (!sourceFile.canRead())
				LogManager.err("PreProcess", "File " + sourceFile.getName() + " not exist or readable");
			destFile.delete();
			destFile.getParentFile().mkdirs();
			destFile.createNewFile();
			if (!destFile.canWrite())
				LogManager.err("PreProcess", "File " + destFile.getName() + " not writable");
			// both are closed when the copy ends, also on an error
			try (BufferedReader reader = new BufferedReader(new FileReader(sourceFile.getAbsolutePath()));
				PrintWriter writer =  new PrintWriter(new BufferedWriter(new FileWriter(destFile.getAbsolutePath())))) {
				String line;
				while ( (line = reader.readLine()) != null) {
					if (!copy) {
						line = replaceString(line, oldString, newString);
					}
					writer.println(line);			
				}
				writer.flush();
			}
		}
		catch (IOException ex) {
			LogManager.err("PreProcess", "Failed create playback file.", ex);
			throw ex;
		}
	}
	
	private String replaceString(String source, String oldString, String newString) {
		StringBuffer b = new StringBuffer();
		
		int position = source.indexOf(oldString);	
		if (position == -1) return source;
		
		String firstPart = source.substring(0, position);
		b.append(firstPart);
		b.append(newString);
		
		String lastPart = source.substring(position + oldString.length());
		b.append(lastPart);
		return b.toString();
	}	
}
