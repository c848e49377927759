/*
 * Sets the follower list as a whole and reads the follower records back.
 */
package com.garvelin.dexcomlibrary.componentinterface.database;

import com.garvelin.dexcomlibrary.model.Follower;

import java.util.List;

public interface FollowerDatabaseOperations {
    void setFollowers(List<Follower> followers);

    List<Follower> readFollowerRecords();
}
