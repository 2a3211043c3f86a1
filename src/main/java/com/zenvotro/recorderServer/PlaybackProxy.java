/*
 * Starts a playback session for a recorded meeting and forwards the browser to that session's home
 * page. Each GET needs meetingID, userID and gmsHost; the pair userID:meetingID is looked up in a
 * shared PortTable. With no port registered, a new port is taken, a meeting ID is derived from it,
 * media are prepared by PreProcess and a separate session server process is launched with the
 * session parameters as -D options. Lookup, launch and registration run under the PortTable's
 * monitor, and the request is then forwarded to the page for that meeting ID.
 */
package com.zenvotro.recorderServer;

import com.zenvotro.util.misc.LogManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PlaybackProxy extends HttpServlet {
    private PortTable m_portTable;
    private static final String CONTENT_TYPE = "text/plain";
    // the session parameters that the session server is started with
    private static final String[] SESSION_PARAMETERS = { "meetingID", "userID", "gmsHost",
        "recorder.playbackport", "recorder.mode", "playback.oldmeetingID" };

    //Initialize global variables
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        Configure.check();

        try {
            // If the configured start port is not an integer, the PortTable falls back to its
            // no-argument constructor.
            int startPort = Integer.parseInt(Configure.getStartPort());
            m_portTable = new PortTable(startPort);
        } catch (NumberFormatException e) {
            LogManager.err("PlaybackProxy",
                "zenvotro.vcs.recorder.startport" + "is not a valid number", e);
            m_portTable = new PortTable();
        }
    }

    //Process the HTTP Get request
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {
        //Reading parameters
        Hashtable parameters = new Hashtable();
        // Only the first value of each parameter name is kept.
        Enumeration names = request.getParameterNames();

        while (names.hasMoreElements()) {
            String parameterName = (String) names.nextElement();
            parameters.put(parameterName, request.getParameter(parameterName));
        }

        // each request has its own meeting and port, so they are not kept in fields
        String oldMeetingID = (String) parameters.get("meetingID");

        String userID = (String) parameters.get("userID");
        String gmsHost = (String) parameters.get("gmsHost");

        // All three are required; the error text echoes each value escaped by
        // PreProcess.escapeAttribute.
        if ((oldMeetingID == null) || (userID == null) || (gmsHost == null)) {
            LogManager.err("PlaybackProxy", "meetingID or userID is null");

            String errMsg = "null parameters. These parameters can not be null.";
            errMsg += ("<BR>meetingID=" + PreProcess.escapeAttribute(oldMeetingID));
            errMsg += ("<BR>userID=" + PreProcess.escapeAttribute(userID));
            errMsg += ("<BR>gmsHost=" + PreProcess.escapeAttribute(gmsHost));
            errMsg += ("<BR><BR>");
            response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED,
                errMsg);

            return;
        }

        // Keyed by user and original meeting, so the same user reopening the same recording, for
        // example "u1:m7", reuses its running session.
        String portKey = userID + ":" + oldMeetingID;
        String port;
        String meetingID;

        // a port is looked up, taken and registered by one request at a time
        synchronized (m_portTable) {
            port = m_portTable.getPort(portKey);
            meetingID = createMeetingID(port);

            Enumeration portKeys = m_portTable.keys();

            while (portKeys.hasMoreElements()) {
                String key = (String) portKeys.nextElement();
                LogManager.log("PlaybackProxy",
                    "PortTable.key:" + key + " value:" + m_portTable.get(key));
            }

            // New session: the session server gets user id "Playback" and the meeting ID derived
            // from the new port, while the original meeting is passed as playback.oldmeetingID.
            if (port == null) {
                port = m_portTable.getNewPort();
                meetingID = createMeetingID(port);
                userID = "Playback";
                parameters.put("meetingID", meetingID);
                parameters.put("userID", userID);
                parameters.put("recorder.playbackport", port);
                parameters.put("recorder.mode", "playback");
                parameters.put("playback.oldmeetingID", oldMeetingID);

                try {
                    PreProcess preprocess = new PreProcess(parameters);
                    preprocess.createMedia();

                    // the port is registered once its session server has started
                    startSessionLogicServer(parameters);
                    // Registered only after preparation and launch succeed; on an IOException
                    // nothing is stored for this key, so a later request starts over.
                    m_portTable.setPort(portKey, port);
                } catch (IOException ioe) {
                    LogManager.err("PlaybackProxy", "Please check settings.");
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "Error happened during process files, please check settings." +
                        ioe);

                    return;
                }
            }
        }

        try {
            // Only the path of the configured web home is kept: a web home whose path is /vc/
            // gives /vc/playback5001/home.html.
            String newPath = new URL(Configure.getVCWebHome() + meetingID +
                    "/home.html").getPath();
            RequestDispatcher rd = getServletContext().getRequestDispatcher(newPath);
            rd.forward(request, response);
        } catch (Exception ex) {
        	LogManager.log(10, "PlaybackProxy", "Weblogic stupid exception");
        	// sendError cannot be used once output has been committed, so a failure after
        	// forwarding began is only logged.
        	if (!response.isCommitted()) {
        		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
        			"Can not forward to the playback home page.");
        	}
		}
    }    
    
    //Clean up resources
    public void destroy() {
    }

    /**
     * Splits the configured command on whitespace and appends one argument per session parameter;
     * cmd itself is built only for logging. Both output streams of the child are read by gobbler
     * threads so it does not block on full pipes, and the method returns without waiting for the
     * process.
     */
    private void startSessionLogicServer(Hashtable parameters) throws IOException {
        try {
            String cmd = Configure.getStartServerCommand();

            // each -D option is passed as a single argument so request values cannot add arguments
            List cmdArray = new ArrayList();
            // String.valueOf turns a null command into the single token "null" instead of throwing
            // here.
            StringTokenizer tokens = new StringTokenizer(String.valueOf(cmd));

            while (tokens.hasMoreTokens()) {
                cmdArray.add(tokens.nextToken());
            }

            for (int i = 0; i < SESSION_PARAMETERS.length; i++) {
                String param = SESSION_PARAMETERS[i];
                cmd += (" -D" + param + "=" + parameters.get(param));
                cmdArray.add("-D" + param + "=" + parameters.get(param));
                LogManager.log(5, "PlaybackProxy",
                    "Overwrite Parameter " + param + " = " +
                    parameters.get(param));
            }

            LogManager.log(5, "PlaybackProxy",
                "Starting SessionLogic server with command " + cmd);

            Process process = Runtime.getRuntime().exec(
                    (String[]) cmdArray.toArray(new String[0]));

            StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(),
                    "");

            // kick them off
            outputGobbler.start();

            StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(),
                    "");
            errorGobbler.start();
        } catch (java.io.IOException e) {
            LogManager.err("PlaybackProxy",
                "Error in start Virtual Classroom server.", e);
            throw e;
        }
    }

    /**
     * Example: port 5001 gives "playback5001"; a null port gives "playbacknull", which doGet
     * replaces once a new port is taken.
     */
    private synchronized String createMeetingID(String port) {
        return "playback" + port;
    }

    /**
     * Copies each line of a child process stream to standard output prefixed with type and ">",
     * ending at end of stream or on a read error.
     */
    public class StreamGobbler extends Thread {
        InputStream is;
        String type;

        StreamGobbler(InputStream is, String type) {
            this.is = is;
            this.type = type;
        }

        public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = null;

                while ((line = br.readLine()) != null) {
                    System.out.println(type + ">" + line);
                }
            } catch (IOException ioe) {
                LogManager.err("PlaybackProxy",
                    "Error in start Virtual Class Room Server.", ioe);
            }
        }
    }
}
