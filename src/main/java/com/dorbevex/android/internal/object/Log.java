/*
 * A plain mutable record filled through its setters with no checks. getRawDataLength measures the
 * part of a log that counts toward the size limit, and toString gives a readable form for logging.
 */
package com.dorbevex.android.internal.object;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * One row of the "logs" table. Log types: 0 session, 1 error, 2 event, 3 system.
 */
public class Log {

    private long id;
    private long sessionLocalId;
    private int logType;
    private String name;
    private Details details;
    private String userId;
    private Date date;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSessionLocalId() {
        return sessionLocalId;
    }

    public void setSessionLocalId(long sessionLocalId) {
        this.sessionLocalId = sessionLocalId;
    }

    public int getLogType() {
        return logType;
    }

    public void setLogType(int logType) {
        this.logType = logType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Details getDetails() {
        return details;
    }

    public void setDetails(Details details) {
        this.details = details;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Size in UTF-8 bytes of the name plus the stored details, the part limited to 60000 bytes.
     */
    public int getRawDataLength() {
        // The name must be non-null here. Example: name "ab" is 2 bytes; string details é are
        // stored as é wrapped in quote marks, which is 1 + 2 + 1 = 4 bytes; the result is 6.
        int length = name.getBytes(StandardCharsets.UTF_8).length;
        // The stored JSON form is measured rather than the raw value, so the quote marks around
        // string details count toward the length, and null details add nothing.
        String storedDetails = details == null ? null : details.forStorage();
        if (storedDetails != null) {
            length += storedDetails.getBytes(StandardCharsets.UTF_8).length;
        }
        return length;
    }

    @Override
    public String toString() {
        return "Log{session_local_id=" + sessionLocalId + ", type=" + logType + ", name=" + name
                + ", details=" + details + ", user_id=" + userId + ", date=" + date + "}";
    }
}
