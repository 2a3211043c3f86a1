/*
 * Maps client IDs to port strings in the inherited Hashtable and hands out the lowest unused port
 * at or above a start value that only moves up, 8090 unless one is given.
 */
package com.zenvotro.recorderServer;

import java.util.Hashtable;
import java.util.Vector;

/**
 * storing the client id and its port number
 */
public class PortTable extends Hashtable
{
    private Vector meetings;
    private int m_startPort;

    public static final int DEFAULT_START_PORT = 8090;

    public PortTable()
    {
        m_startPort = DEFAULT_START_PORT;
    }

    public PortTable( int startPort )
    {
        m_startPort = startPort;
    }

    // public methods -------------------------------------------------------

    public String getPort( String clientId )
    {
        return (String)get(clientId);
    }

    public void setPort( String client, String port )
    {
        put(client, port);
    }

    /**
     * With "8090" and "8091" already stored, this returns "8092". The port is not recorded, so two
     * calls before setPort return the same value.
     */
    public synchronized String getNewPort()
    {
        while (containsValue(String.valueOf(m_startPort)))
        {
            m_startPort++;
        }

        return String.valueOf(m_startPort);
    }

} // PortTable
