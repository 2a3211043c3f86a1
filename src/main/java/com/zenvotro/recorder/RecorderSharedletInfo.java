package com.zenvotro.recorder;

import com.zenvotro.sharedlet.SharedletInfo;
import com.zenvotro.sharedlet.SharedletRCUtil;
import com.zenvotro.sharedlet.SharedletViewInfo;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Information about the Recorder Sharedlet
 *
 */
public class RecorderSharedletInfo extends SharedletRCUtil
                                   implements SharedletInfo
{

    /**
     * constructor
     */
    public RecorderSharedletInfo() {
        // Exactly one view and one logic info are registered.
        m_myViewInfos.addElement(new RecorderViewInfo());
        m_myLogicInfos.addElement(new RecorderSessionLogicInfo());
        // Host, moderator and participant all get the same recorder view.
        setRole("host", "", RecorderView.VIEW_NAME);
        setRole("moderator", "", RecorderView.VIEW_NAME);
        setRole("participant", "", RecorderView.VIEW_NAME);
    }

    /////////////////
    // Descriptors //
    /////////////////

   /**
    * get the name of the sharedlet.
    */
    public String getDescription() {
        // The description is the view name rather than a separate label.
        return RecorderView.VIEW_NAME;
    }

   /**
    * get the mime type for Record Sharedlet
    */
    public String getMIMEType() 
    {
        return g_sharedletMIME;
    }

   /**
    * get the supported data types for the "Record" sharedlet.
    */
    public String[] getSupportedDataTypes() {
        // The same array instance is returned on every call.
        return s_supportedDataTypes;
    }

   /**
    * get the version number
    */
    public double getVersion() 
    {
        return 1.0;
    }

   /**
    * get the sharedlet view with the given id
    */
    public SharedletViewInfo getViewInfo(String id) {
        // Linear scan by id. The only registered view uses RecorderView.VIEW_NAME.
        for (Enumeration e = m_myViewInfos.elements();
             e.hasMoreElements(); ) {
            SharedletViewInfo viewInfo =
                (SharedletViewInfo)e.nextElement();
            // getID() is called on each entry, so entries must return a non-null id.
            if (viewInfo.getID().equals(id)) return viewInfo;
        }

        // Returns null when no view has the given id.
        return null;
    }

   /**
    * get the session logic info
    */
    public Vector getLogicInfos() {
        // Returns the internal Vector itself, so changes by callers affect this instance.
        return m_myLogicInfos;
    }

   /**
    * get a set of view infos registered for the "Record" sharedlet
    */
    public Vector getViewInfos() {
        return m_myViewInfos;
    }

    /**
     * return the document type
     */
    public String[] getSupportedDocumentTypes() {
        // Returns null, not an empty array, for document types.
        return null;
    }

    ///////////
    // Data //
    ///////////

    private Vector m_myViewInfos = new Vector();
    private Vector m_myLogicInfos = new Vector();
    private Vector m_myCapabilities = new Vector();

   /**
    * MIME type of RecorderSharedlet
    */
    public static final String g_sharedletMIME = "application/x-sharedlet-recorder";

   /**
    * Array of MIME types of supported documents
    */                                                       
   private static String[] s_supportedDataTypes = {
      g_sharedletMIME
   };
 
}
