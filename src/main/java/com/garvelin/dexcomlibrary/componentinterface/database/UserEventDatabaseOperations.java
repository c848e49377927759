/*
 * Declares storage for user events: creating a record returns a long, and range reads filter by
 * time.
 */
package com.garvelin.dexcomlibrary.componentinterface.database;

import com.garvelin.dexcomlibrary.model.UserEvent;
import com.garvelin.dexcomlibrary.time.SystemTime;

import java.util.List;

public interface UserEventDatabaseOperations {

    /**
     * Chooses which stored timestamp the start and end bounds are compared against.
     */
    public enum UserEventTimeType {
        RecordedSystemTime,
        UserEventSystemTime
    }

    long createUserEventRecord(UserEvent userEvent);

    /**
     * The includeImages flag decides whether image data comes back with each event.
     */
    List<UserEvent> readUserEventRecords(SystemTime startTime, SystemTime endTime, UserEventTimeType userEventTimeType, boolean includeImages);

}
