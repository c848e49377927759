/*
 * Reports free disk space in bytes for system health checks.
 */
package com.garvelin.dexcomlibrary.componentinterface.systemhealth;

public interface DiskSpaceProvider
{
	long getFreeDiskSpaceBytes();
}
