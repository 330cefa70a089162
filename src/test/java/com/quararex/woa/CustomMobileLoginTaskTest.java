/*
 * Tests CustomMobileLoginTask under Robolectric: each task is given a mobile number, and the code,
 * message and data it reports are checked along with the login records it stores. Every task is
 * built with the same callback, so results from all runs collect in one list in the order they are
 * delivered.
 */
package com.quararex.woa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.quararex.woa.android.OpenAPI;
import com.quararex.woa.android.callback.CustomMobileLoginCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CustomMobileLoginTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object[]> calls = new ArrayList<Object[]>();
    /**
     * Keeps code, message and data from each report and drops the fourth argument, so the index in
     * calls is the delivery order across every run in a test.
     */
    private final CustomMobileLoginCallBack callback = (code, message, data, extra) -> calls.add(new Object[] {code, message, data});

    /** Starts all tasks, waits for their background work, then delivers their results on the main looper. */
    private List<CustomMobileLoginTask> run(boolean useTestAccount, String... mobiles) throws Exception {
        List<CustomMobileLoginTask> tasks = new ArrayList<CustomMobileLoginTask>();
        for (String mobile : mobiles) {
            CustomMobileLoginTask task = new CustomMobileLoginTask(callback, context, false, mobile, useTestAccount, "sfx");
            task.execute();
            tasks.add(task);
        }
        for (CustomMobileLoginTask task : tasks) {
            // get() blocks until each task's background part has finished, so the single idle
            // after it flushes the results of every task.
            task.get();
        }
        // Without idling the main looper, the posted results never run and calls stays empty.
        shadowOf(Looper.getMainLooper()).idle();
        return tasks;
    }

    @Test
    public void wellFormedNumberLogsInAndStoresRecords() throws Exception {
        CustomMobileLoginTask task = run(false, "13800138000").get(0);

        assertEquals(1, calls.size());
        assertEquals(-10801102, calls.get(0)[0]);
        assertEquals(task.authToken + "|sfx", calls.get(0)[2]);
        assertTrue(task.authToken.length() > 0);
        String records = context.getSharedPreferences(RecordStore.PREFS, Context.MODE_PRIVATE).getString(RecordStore.KEY, "");
        assertEquals(3, records.split("\n").length);
        assertTrue(records.contains("|0|"));
        assertTrue(records.contains("|105|"));
        // The three records must be the 0, 105 and 110 steps, and the 110 line must pair the
        // mobile with the returned token.
        assertTrue(records.contains("|110|") && records.contains("13800138000|" + task.authToken + "|success"));
    }

    @Test
    public void badInputEndsInItsOwnCode() throws Exception {
        for (String bad : new String[] {"+8613800138000", "138-0013800", "13800", "12345678901234567890123456"}) {
            run(false, bad);
        }
        run(false, "13800138000", "13900139000"); // the second runs while the first holds the lock
        run(true, "13800138000"); // no stored test account
        // The lock is taken outside any task, so both runs below find it busy and neither releases
        // it. It is released afterwards so it is not left held.
        LoginUiHelper.tryLock(); // held by a task still running
        run(false, "13800138000");
        run(false, "13800138000"); // still busy: the busy task before it left the lock alone
        LoginUiHelper.unlock();

        // Four bad formats, then success and busy from the paired run, then the missing test
        // account, then busy twice.
        int[] expected = {-10801207, -10801204, -10801205, -10801205, -10801102, -10801019, -10801032, -10801019, -10801019};
        assertEquals(expected.length, calls.size());
        Set<String> texts = new HashSet<String>();
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], calls.get(i)[0]);
            assertEquals(OpenAPI.getStatusText(expected[i]), calls.get(i)[1]);
            texts.add((String) calls.get(i)[1]);
        }
        // Only six distinct codes appear in the list, so six distinct texts show that each code
        // maps to its own text.
        assertEquals(6, texts.size());
    }
}
