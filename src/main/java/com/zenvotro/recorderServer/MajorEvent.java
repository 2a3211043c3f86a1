/*
 * A plain holder for one major event's ID, time, duration, title and description, with getters and
 * setters that do no checking. The numeric fields start at -1 and the strings at null, so -1 marks
 * a time or duration that was never set.
 */
package com.zenvotro.recorderServer;

public class MajorEvent
{

    public MajorEvent() {

    }
    private String m_eventID = null;
    private long m_time = -1;
    private long m_duration = -1;
    private String m_title = null;
    private String m_description = null;

    public String getEventID() {
        return m_eventID;
    }

    public void setEventID(final String eventID) {
        m_eventID = eventID;
    }

    public long getTime() {
        return m_time;
    }

    public void setTime(final long time) {
        m_time = time;
    }
    public long getDuration() {
        return m_duration;
    }

    public void setDuration(final long duration) {
        m_duration = duration;
    }
    public String getTitle() {
        return m_title;
    }

    public void setTitle(final String title) {
        m_title = title;
    }
    public String getDescription() {
        return m_description;
    }

    public void setDescription(final String description) {
        m_description = description;
    }
}
