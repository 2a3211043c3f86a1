package com.zenvotro.sharedlet;

import com.zenvotro.gxo.GMS_Stream;
import com.zenvotro.gxo.GMS_StreamPublisher;
import com.zenvotro.gxo.GMS_TextMessage;
import com.zenvotro.gxo.GXO_Exception;
import com.zenvotro.naming.Context;
import com.zenvotro.naming.ContextManager;
import com.zenvotro.naming.NamingException;
import com.zenvotro.recorder.RecorderSessionLogic;
import com.zenvotro.recorder.RecorderSharedlet;
import com.zenvotro.recorder.RecorderSharedletInfo;
import com.zenvotro.recorder.RecorderView;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the collaboration platform's session server: it does the platform's part for one
 * meeting session of the recorder sharedlet.
 *
 * Each argument -Dname=value becomes the session parameter session_param/name. Standard input
 * then carries one message a line, "stream type [name=value ...]", published as a text message of
 * that type on that stream; the property text sets the body. The line quit, or the end of the
 * input, shuts the session down.
 */
public class SessionLogicServer {

    public static void main(String[] args) throws Exception {
        Context ctx = createSession(args);
        CommunicationService service = (CommunicationService) ctx.lookup("services/CommunicationService");

        new RecorderSharedlet();
        SharedletInfo info = new RecorderSharedletInfo();
        System.out.println("Sharedlet: " + info.getDescription() + " (" + info.getMIMEType() + ")");
        System.out.println("View: " + ((SharedletViewInfo) info.getViewInfos().get(0)).getID());
        System.out.println("Logic: " + ((SharedletSessionLogicInfo) info.getLogicInfos().get(0)).getID());

        SharedletSessionLogic logic = new RecorderSessionLogic();
        logic.init(ctx);
        if (!GraphicsEnvironment.isHeadless()) {
            SwingUtilities.invokeLater(() -> showView(info.getDescription()));
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            if (line.trim().length() > 0) {
                publish(service, line.trim().split("\\s+"));
            }
        }
        logic.shutdown();
        System.exit(0);
    }

    /**
     * Builds the session's context from the arguments, with the meeting's CommunicationService and
     * its Management stream, and sets it as the initial context.
     */
    public static Context createSession(String[] args) throws NamingException, GXO_Exception {
        Context ctx = new Context();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            if (arg.startsWith("-D") && equals > 2) {
                ctx.bind("session_param/" + arg.substring(2, equals), arg.substring(equals + 1));
            }
        }
        CommunicationService service = new CommunicationService(
                (String) ctx.lookup("session_param/meetingID"), ctx);
        ctx.bind("services/CommunicationService", service);
        service.createStream("Management");
        ContextManager.setInitialContext(ctx);
        return ctx;
    }

    private static void showView(String title) {
        RecorderView view = new RecorderView();
        JFrame frame = new JFrame(title);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.add(((JavaViewRenderer) view.getRenderer("application/java")).getComponent());
        frame.pack();
        frame.setVisible(true);
    }

    private static void publish(CommunicationService service, String[] words) {
        try {
            GMS_Stream stream = service.findStream(words[0]);
            if (stream == null) {
                stream = service.createStream(words[0]);
            }
            GMS_StreamPublisher publisher = stream.createPublisher();
            GMS_TextMessage msg = (GMS_TextMessage) publisher.createMessage(Short.parseShort(words[1]), (short) 1);
            for (int i = 2; i < words.length; i++) {
                String[] property = words[i].split("=", 2);
                if (property[0].equals("text")) {
                    msg.setText(property[1]);
                } else {
                    msg.setProperty(property[0], property[1]);
                }
            }
            publisher.broadcast(msg);
        } catch (Exception e) {
            System.err.println("Expected: stream type [name=value ...]; " + e);
        }
    }
}
