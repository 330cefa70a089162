// Stand-in for the carrier SDK class RecordStore: queues login records and flushes them to SharedPreferences.
package com.quararex.woa;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class RecordStore {
    static final String PREFS = "woa_login_records";
    static final String KEY = "records";
    private static final List<String> PENDING = new ArrayList<String>();

    public static synchronized void add(Context context, LoginRecord r) {
        StringBuilder line = new StringBuilder().append(r.mode).append('|').append(r.getTag()).append('|').append(r.startTime)
                .append('|').append(r.code).append('|').append(r.elapsed);
        for (String s : r.info) {
            line.append('|').append(s);
        }
        PENDING.add(line.toString());
    }

    /** Appends the queued records, one a line, then runs onDone (may be null). */
    public static void flush(Context context, Runnable onDone) {
        synchronized (RecordStore.class) {
            if (!PENDING.isEmpty()) {
                SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                StringBuilder all = new StringBuilder(prefs.getString(KEY, ""));
                for (String line : PENDING) {
                    all.append(line).append('\n');
                }
                prefs.edit().putString(KEY, all.toString()).commit();
                PENDING.clear();
            }
        }
        if (onDone != null) {
            onDone.run();
        }
    }
}
