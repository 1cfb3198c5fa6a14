/*
 * Logs an info and a debug line through Timber and reads Robolectric's captured log for tag
 * garrebex; Timber without a planted tree logs nothing.
 */
package com.garrebex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class GarrebexAppTest {
    @Test
    public void startPlantsTheLogTreeThatHandsInfoAndAboveToTheSystemLog() {
        Timber.i("Kept line");
        Timber.d("Dropped line");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("garrebex");
        assertTrue(logs.stream().anyMatch(item -> item.msg.equals("Kept line") && item.type == Log.INFO));
        // Matched by message alone, so the debug line may not appear at any level.
        assertFalse(logs.stream().anyMatch(item -> item.msg.equals("Dropped line")));
    }
}
