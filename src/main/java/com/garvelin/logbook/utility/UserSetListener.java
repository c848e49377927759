/*
 * Callback interface for receiving a GKUser once it is set.
 */
package com.garvelin.logbook.utility;

import com.garvelin.data.gkmodels.GKUser;

public interface UserSetListener {
    void onGKUserSet(GKUser user);
}
