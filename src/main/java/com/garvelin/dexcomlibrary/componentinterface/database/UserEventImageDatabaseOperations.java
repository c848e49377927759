/*
 * Declares storage for event images, each read back by a user event's local record id.
 */
package com.garvelin.dexcomlibrary.componentinterface.database;

import com.garvelin.dexcomlibrary.model.UserEventImage;

public interface UserEventImageDatabaseOperations {

    void createUserEventImageRecord(UserEventImage userEventImage);

    UserEventImage readUserEventImageRecord(long userEventLocalRecordId);

}
