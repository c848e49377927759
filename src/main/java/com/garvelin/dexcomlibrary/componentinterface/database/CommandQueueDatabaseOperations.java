/*
 * Queues CGM commands, reads either the pending start and stop commands or a given number of the
 * latest commands, and clears the whole queue.
 */
package com.garvelin.dexcomlibrary.componentinterface.database;

import com.garvelin.dexcomlibrary.model.CgmCommand;

import java.util.List;

public interface CommandQueueDatabaseOperations {
    void createCommandRecord(CgmCommand command);

    List<CgmCommand> readPendingStartStopCommands();

    List<CgmCommand> getLatestCommands(int number);

    void deleteAllCommandsFromQueue();
}
