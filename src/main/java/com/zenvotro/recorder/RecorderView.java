/*
 * A small Swing panel whose Play Back and Record buttons forward clicks to a RecorderLogic, which
 * broadcasts the matching instruction. The RecorderLogic is created as a field initializer, so
 * building the view already looks up the naming context and sets up the publisher. The panel also
 * serves as its own Java renderer, which is returned only for the "application/java" type.
 * activate() and deactivate() do nothing.
 */
package com.zenvotro.recorder;

import com.zenvotro.sharedlet.JavaViewRenderer;
import com.zenvotro.sharedlet.SharedletView;
import com.zenvotro.sharedlet.SharedletViewRenderer;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class RecorderView extends JPanel implements SharedletView
{

    private JButton m_playbackBtn;
    private JButton m_recordBtn;
    /**
     * One RecorderLogic per view, created before the constructor body runs; both buttons share it.
     */
    RecorderLogic m_recorderLogic = new RecorderLogic();

    private SharedletViewRenderer m_viewRenderer;
    public static final String VIEW_NAME = "Recorder View";


    /**
     * default constructor
     */
    public RecorderView() { 
        super();
        init();

        m_viewRenderer = new JavaViewRenderer(this, this);
    }

   /**
    * init
    */
    private void init() {
        // create controls
        setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        // The FlowLayout centers the two buttons with 5-pixel gaps inside this preferred size.
        setPreferredSize(new Dimension(160, 80));

        
        m_playbackBtn = new JButton("Play Back");
        add(m_playbackBtn);
        m_playbackBtn.addActionListener(
                            new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                    m_recorderLogic.playback();
                                }});
        m_recordBtn = new JButton("Record"); 
        add(m_recordBtn);
        m_recordBtn.addActionListener(
                            new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                    m_recorderLogic.record();
                                }});

              
    }

    //////////////////////////
    // SharedletView interface //
    //////////////////////////

    public String getID() {
        return VIEW_NAME;
    }

    public SharedletViewRenderer getRenderer(String MIMEType) {
        // support java
        if (MIMEType.equals("application/java")) {
            // The same renderer built in the constructor is returned on every call; any other type
            // gets null.
            return m_viewRenderer;
        } else {
            return null;
        }
    }

    public void deactivate() {
    }

    public void activate() {
    }

}
