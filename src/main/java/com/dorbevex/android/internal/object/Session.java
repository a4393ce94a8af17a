package com.dorbevex.android.internal.object;

import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.Date;
import java.util.List;

/**
 * One row of the "sessions" table, with the session's logs once they are loaded.
 */
public class Session {

    private long localId;
    private Date startDate;
    private Date endDate;
    private boolean closed;
    private List<Log> logs;

    /**
     * The local id is the creation time in milliseconds, so later sessions get larger ids.
     */
    public static long createLocalId() {
        return TimeUtils.getCurrentTimeMillis();
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public void setLogs(List<Log> logs) {
        this.logs = logs;
    }

    public boolean hasEndSessionLog() {
        if (logs != null) {
            for (Log log : logs) {
                if ("FALogNameEndSession".equalsIgnoreCase(log.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The session ends with its last log, or at its start when it has none.
     */
    public void updateEndDate() {
        Date end = startDate;
        if (logs != null) {
            for (Log log : logs) {
                if (log.getDate() != null && (end == null || log.getDate().after(end))) {
                    end = log.getDate();
                }
            }
        }
        endDate = end;
    }

    @Override
    public String toString() {
        return "Session{local_id=" + localId + ", start_date=" + startDate + ", closed=" + closed + "}";
    }
}
