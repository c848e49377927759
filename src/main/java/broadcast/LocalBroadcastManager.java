package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

public final class LocalBroadcastManager {

    private static final Object INSTANCE_LOCK = new Object();
    private static LocalBroadcastManager instance;

    /**
     * The singleton is created lazily under INSTANCE_LOCK. Only the application context is kept,
     * so the instance never holds the caller's context.
     */
    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (INSTANCE_LOCK) {
            if (instance == null) {
                instance = new LocalBroadcastManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    private final Context context;

    /**
     * receiversByReceiver also serves as the lock guarding all three collections.
     */
    private final HashMap receiversByReceiver = new HashMap();
    private final HashMap actionFilters = new HashMap();
    private final ArrayList pendingBroadcasts = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
        // The handler is bound to the main looper, so message 1 runs pending broadcasts on the
        // main thread.
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        executePendingBroadcasts();
                        break;

                    default:
                        super.handleMessage(msg);
                }
            }
        };
    }

    private static final class ReceiverRecord {
        final IntentFilter filter;
        final BroadcastReceiver receiver;
        /**
         * Set on records removed by unregisterReceiver.
         */
        boolean dead;

        ReceiverRecord(IntentFilter filter, BroadcastReceiver receiver) {
            this.filter = filter;
            this.receiver = receiver;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder(128);
            builder.append("Receiver{");
            builder.append(receiver);
            builder.append(" filter=");
            builder.append(filter);
            if (dead) {
                builder.append(" DEAD");
            }
            builder.append("}");
            return builder.toString();
        }
    }

    private abstract static class BroadcastRecord {

    }

    private final Handler handler;

    void executePendingBroadcasts() {
        BroadcastRecord[] brs = null;
        for (; ; ) {
            int N;
            synchronized (receiversByReceiver) {
                // The queue is copied and cleared under the lock, and the loop ends once it is
                // empty.
                N = pendingBroadcasts.size();
                if (N <= 0) {
                    return;
                }
                brs = new BroadcastRecord[N];
                pendingBroadcasts.toArray(brs);
                pendingBroadcasts.clear();
            }

            if (N > 0) {
                BroadcastRecord r = brs[0];
                throw null;
            }
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receiversByReceiver) {
            // Each register call adds a new record, so registering the same receiver twice lists
            // it twice under each action.
            ReceiverRecord entry = new ReceiverRecord(filter, receiver);
            ArrayList<ReceiverRecord> filters = (ArrayList<ReceiverRecord>) receiversByReceiver.get(receiver);
            if (filters == null) {
                filters = new ArrayList<ReceiverRecord>(1);
                receiversByReceiver.put(receiver, filters);
            }
            filters.add(entry);
            // The same record is indexed under every action of the filter, so one record can sit
            // in several action lists.
            for (int i = 0; i < filter.countActions(); i++) {
                String action = filter.getAction(i);
                filters = (ArrayList<ReceiverRecord>) actionFilters.get(action);
                if (filters == null) {
                    filters = new ArrayList<ReceiverRecord>(1);
                    actionFilters.put(action, filters);
                }
                filters.add(entry);
            }
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receiversByReceiver) {
            final ArrayList<ReceiverRecord> filters = (ArrayList<ReceiverRecord>) receiversByReceiver.remove(receiver);
            // Unregistering an unknown receiver does nothing.
            if (filters == null) {
                return;
            }
            // Iterating backwards lets remove(k) run without shifting indices that have not been
            // visited yet.
            for (int i = filters.size() - 1; i >= 0; i--) {
                final ReceiverRecord filter = (ReceiverRecord) filters.get(i);
                filter.dead = true;
                for (int j = 0; j < filter.filter.countActions(); j++) {
                    final String action = filter.filter.getAction(j);
                    final ArrayList<ReceiverRecord> receivers = (ArrayList<ReceiverRecord>) actionFilters.get(action);
                    if (receivers != null) {
                        for (int k = receivers.size() - 1; k >= 0; k--) {
                            final ReceiverRecord rec = (ReceiverRecord) receivers.get(k);
                            // Matches by receiver identity, so all of this receiver's records
                            // leave the list, including those from its other filters.
                            if (rec.receiver == receiver) {
                                rec.dead = true;
                                receivers.remove(k);
                            }
                        }
                        // Empty action lists are dropped, so actionFilters keeps only actions that
                        // still have receivers.
                        if (receivers.size() <= 0) {
                            actionFilters.remove(action);
                        }
                    }
                }
            }
        }
    }
}
