/*
 * Three stability states; ENTRIES caches the enum's entries list built from values().
 */
package metadata;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Stability {

    STABLE, FIR_UNSTABLE, IR_UNSTABLE;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
