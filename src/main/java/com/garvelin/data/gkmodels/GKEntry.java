/*
 * Common contract for anything that reports a single timestamp as a Date.
 */
package com.garvelin.data.gkmodels;

import java.util.Date;

public interface GKEntry {
    Date getTimestamp();
}
