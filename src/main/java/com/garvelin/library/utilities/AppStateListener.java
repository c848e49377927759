/*
 * Callbacks for the app moving into the background or foreground.
 */
package com.garvelin.library.utilities;

public interface AppStateListener {

    void appWentToBackground();
    void appCameToForeground();

}
