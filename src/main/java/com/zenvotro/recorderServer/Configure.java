/*
 * Static accessors for recorder server settings, each read from the JVM system property named by
 * one of the constants. check() logs the current value of each setting and prints the same list to
 * standard output. The four path getters add a trailing separator when it is missing, so callers
 * can append a name directly. The port and the start command are returned exactly as set, or null
 * when unset.
 */
package com.zenvotro.recorderServer;

import com.zenvotro.util.misc.LogManager;

import java.io.File;

public class Configure
{

        // system property names read by the recorder server
    public static final String START_SERVER="zenvotro.vcs.recorder.startserver";
    public static final String VC_WEB_HOME="zenvotro.vcs.recorder.vcwebhome";
    public static final String START_PORT="zenvotro.vcs.recorder.startport";
    public static final String VC_HOME="zenvotro.vcs.recorder.vchome";
    public static final String AUDIO_WEB_HOME="zenvotro.vcs.recorder.audiowebhome";
    public static final String PLAYBACK_SERVER="zenvotro.vcs.recorder.playbackserver";

    /**
     * Calls every getter, so the four path properties must be set before check() runs, because
     * their getters call endsWith on the property value.
     */
    public static void check() {
        LogManager.log(5,"Playback.Configeure","Current settings:");
        LogManager.log(5,"Playback.Configure",START_PORT +": "+getStartPort());
        LogManager.log(5,"Playback.Configure",START_SERVER+": "+getStartServerCommand());
        LogManager.log(5,"Playback.Configure",VC_HOME+": "+getVCHome());
        LogManager.log(5,"Playback.Configure",VC_WEB_HOME+": "+getVCWebHome());
        LogManager.log(5,"Playback.Configure",AUDIO_WEB_HOME+": "+getAudioWebHome());
        LogManager.log(5,"Playback.Configure",PLAYBACK_SERVER+": "+getPlaybackServer());

        LogManager.log(5,"Playback.Configure","End of settings");
        System.out.println("Playback.Configure Current settings:");
        System.out.println(START_PORT + ": " + getStartPort());
        System.out.println(START_SERVER+": "+getStartServerCommand());
        System.out.println(VC_HOME+": "+getVCHome());
        System.out.println(VC_WEB_HOME+": "+getVCWebHome());
        System.out.println(AUDIO_WEB_HOME+": "+getAudioWebHome());
        System.out.println(PLAYBACK_SERVER+": "+getPlaybackServer());
        System.out.println("Playback.Configure End of settings");
    }

    public static String getStartPort() {
        // Returned as a string, not parsed as a number.
        return System.getProperty(START_PORT);
    }
    public static String getStartServerCommand() {
        return System.getProperty(START_SERVER);
    }
    // vc home path from the system property, with File.separator at end
    public static String getVCHome() {
        String path = System.getProperty(VC_HOME);

        // Example on a system where File.separator is "/": "/opt/vc" becomes "/opt/vc/", while
        // "/opt/vc/" is returned unchanged.
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }
        return path;
    }
    public static String getVCWebHome() {
        String path = System.getProperty(VC_WEB_HOME);

        // Uses "/" rather than File.separator, so the result ends in "/" on every platform.
        if (!path.endsWith("/")) {
            path += "/";
        }
        return path;
    }
    public static String getAudioWebHome() {
        String path = System.getProperty(AUDIO_WEB_HOME);

        if (!path.endsWith("/")) {
            path += "/";
        }
        return path;
    }

    public static String getPlaybackServer() {
        // Same normalization as the web-home getters: "/" is appended only when missing.
        String path = System.getProperty(PLAYBACK_SERVER);

        if (!path.endsWith("/")) {
            path += "/";
        }
        return path;
    }
}
