/*
 * Runs the web app in an embedded Jetty on a free port, as its web.xml declares it. Jetty serves a
 * temporary folder that holds a copy of the vc page templates and one recorded meeting, and the
 * tests call /playback over HTTP. Each test sets the Configure system properties to that folder
 * and server, with the start command set either to a real session JVM or to echo, and then checks
 * the files that PlaybackProxy writes into a per-user playback folder. The tests also check that a
 * user keeps their port, that concurrent users get distinct ports, the exact launch arguments, and
 * the 412 and 500 refusals.
 */
package com.zenvotro.recorderServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PlaybackProxy deployed by the web app's web.xml in Jetty, on a copy of the page templates.
 */
public class PlaybackProxyTest {

    /**
     * The folder's root is the web app's resource base, so a file at vc/x in it is served at
     * /vc/x.
     */
    @Rule
    public TemporaryFolder m_root = new TemporaryFolder();

    private Server m_server;
    private File m_vcHome;
    private String m_base;

    @Before
    public void startJetty() throws Exception {
        // listFiles gives null, and the loop throws, if the relative template path is missing, so
        // the test must run from the project root.
        m_vcHome = m_root.newFolder("vc");
        File templates = new File("src/main/webapp/vc");
        for (File template : templates.listFiles()) {
            Files.copy(template.toPath(), new File(m_vcHome, template.getName()).toPath());
        }
        // A recorded meeting with one MajorEvents line, which the first test expects to find
        // copied unchanged into the playback folder.
        File recorded = new File(m_vcHome, "recorded-meeting");
        recorded.mkdir();
        Files.writeString(new File(recorded, "MajorEvents").toPath(),
                "EventID= 7; Time= 1000; Duration= 50; Title=  ; Description=  \n");

        // Port 0 lets Jetty pick a free port; m_base is built from the port actually bound, once
        // the server has started.
        m_server = new Server(0);
        WebAppContext webApp = new WebAppContext();
        webApp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        webApp.setResourceBase(m_root.getRoot().getPath());
        webApp.setContextPath("/");
        m_server.setHandler(webApp);
        m_server.start();
        m_base = "http://localhost:" + ((ServerConnector) m_server.getConnectors()[0]).getLocalPort();

        // The tests set and change these properties after Jetty is running, and expect each
        // request to act on the values in place when it is made.
        System.setProperty(Configure.VC_HOME, m_vcHome.getPath());
        System.setProperty(Configure.VC_WEB_HOME, m_base + "/vc");
        System.setProperty(Configure.AUDIO_WEB_HOME, m_base + "/vc/");
        // Playback ports are handed out from 9100 upward: the first test expects anna to get 9100
        // and ben 9101.
        System.setProperty(Configure.START_PORT, "9100");
        System.setProperty(Configure.PLAYBACK_SERVER, m_base);
        // Launches a real SessionLogicServer JVM from target/classes, so the classes must be
        // compiled before this test runs; most tests replace it with echo.
        System.setProperty(Configure.START_SERVER, new File(System.getProperty("java.home"), "bin/java")
                + " -cp " + new File("target/classes").getAbsolutePath()
                + " com.zenvotro.sharedlet.SessionLogicServer -Drecorder.home=" + m_vcHome.getPath());
    }

    @After
    public void stopJetty() throws Exception {
        // Only Jetty is stopped; the system properties set in startJetty stay set for later tests
        // in the same JVM.
        m_server.stop();
    }

    /**
     * Returns an unconnected connection; the request goes out on the first getResponseCode or
     * getInputStream call.
     */
    private HttpURLConnection get(String query) throws Exception {
        return (HttpURLConnection) new URL(m_base + "/playback?" + query).openConnection();
    }

    /**
     * Fails the test unless the status is 200, then decodes the whole body in the platform's
     * default charset.
     */
    private String body(String query) throws Exception {
        HttpURLConnection connection = get(query);
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes());
        }
    }

    /**
     * Reads a file that the proxy wrote under the vc folder, e.g. read("playback9100",
     * "home.html") reads vc/playback9100/home.html.
     */
    private String read(String meetingID, String name) throws Exception {
        return Files.readString(m_vcHome.toPath().resolve(meetingID).resolve(name));
    }

    @Test
    public void preparesThePlaybackPagesAndReusesThePortOfAUser() throws Exception {
        // The first user gets the start port, 9100, so the working meeting is named playback9100
        // and its pages are written to vc/playback9100.
        String home = body("meetingID=recorded-meeting&userID=anna&gmsHost=localhost");

        // The response body is the generated home.html itself, which points the browser on to the
        // player page.
        assertEquals(read("playback9100", "home.html"), home);
        assertTrue(home, home.contains("url=/vc/playback9100/player.html"));
        assertTrue(read("playback9100", "player.html").contains("<p>" + m_base.substring(0, m_base.lastIndexOf(':')) + ":9100</p>"));
        // playback.rpm holds the HTTP URL at which the copied MajorEvents is served.
        assertEquals(m_base + "/vc/playback9100/MajorEvents", read("playback9100", "playback.rpm").trim());
        String installer = read("playback9100", "Installer.html");
        // Installer.html carries the new meeting ID, not the recorded one, and the gmsHost from
        // the query.
        assertTrue(installer, installer.contains("<PARAM NAME=\"meetingID\" VALUE=\"playback9100\">")
                && installer.contains("<PARAM NAME=\"GMS.host\" VALUE=\"localhost\">"));
        assertEquals(read("recorded-meeting", "MajorEvents"), read("playback9100", "MajorEvents"));
        assertTrue(Files.exists(m_vcHome.toPath().resolve("playback9100/info.html")));

        // A repeat request by the same user returns the same page, so anna keeps 9100, while a new
        // user gets the next port.
        assertEquals(home, body("meetingID=recorded-meeting&userID=anna&gmsHost=localhost"));
        assertTrue(body("meetingID=recorded-meeting&userID=ben&gmsHost=localhost")
                .contains("/vc/playback9101/player.html"));
    }

    @Test
    public void startsTheSessionServerWithTheSessionParametersOnly() throws Exception {
        // With echo as the start command, the launched process only prints its arguments; the test
        // expects the proxy to copy that output to System.out after a >.
        System.setProperty(Configure.START_SERVER, "echo started");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // System.out is swapped for an autoflushing buffer so the copied output can be searched;
        // the finally restores the console even if the request fails.
        System.setOut(new PrintStream(out, true));
        try {
            body("meetingID=recorded-meeting&userID=anna&gmsHost=localhost&lang=en");
            // The process output arrives asynchronously, so this polls up to 100 times at 100 ms,
            // about 10 seconds in all.
            for (int i = 0; i < 100 && !out.toString().contains(">started"); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setOut(console);
        }
        // Only the session's -D parameters follow the command: lang from the query is dropped,
        // userID becomes Playback instead of anna, and the recorded meeting is passed as
        // playback.oldmeetingID.
        assertTrue(out.toString(), out.toString().contains(">started -DmeetingID=playback9100 -DuserID=Playback"
                + " -DgmsHost=localhost -Drecorder.playbackport=9100 -Drecorder.mode=playback"
                + " -Dplayback.oldmeetingID=recorded-meeting" + System.lineSeparator()));
    }

    @Test
    public void givesUsersWhoAskAtOnceEachTheirOwnPort() throws Exception {
        System.setProperty(Configure.START_SERVER, "echo started");
        // Eight threads send their requests at once, each as a different user.
        ExecutorService users = Executors.newFixedThreadPool(8);
        List<Future<String>> homes = new ArrayList<Future<String>>();
        for (int i = 0; i < 8; i++) {
            String query = "meetingID=recorded-meeting&userID=user" + i + "&gmsHost=localhost";
            homes.add(users.submit(() -> body(query)));
        }
        Set<String> ports = new HashSet<String>();
        for (Future<String> home : homes) {
            // Pulls the port out of each home page, e.g. .../playback9103/player.html gives 9103;
            // eight distinct values mean no two users share a port.
            ports.add(home.get().replaceAll("(?s).*playback(\\d+)/player.*", "$1"));
        }
        users.shutdown();
        assertEquals(ports.toString(), 8, ports.size());
    }

    @Test
    public void refusesARequestWithoutGmsHostOrWhoseServerCanNotStart() throws Exception {
        // Without gmsHost the request is refused with 412 Precondition Failed.
        assertEquals(412, get("meetingID=recorded-meeting&userID=anna").getResponseCode());

        // A command that cannot be run makes the server start fail, and the proxy is expected to
        // answer that with 500.
        System.setProperty(Configure.START_SERVER, "no-such-command");
        String query = "meetingID=recorded-meeting&userID=anna&gmsHost=localhost";
        assertEquals(500, get(query).getResponseCode());
        // no port is kept for a server that did not start, so the next request starts it again
        assertEquals(500, get(query).getResponseCode());
    }
}
