/*
 * Gives the activity manager's shadow fixed memory figures and runs the application's onCreate
 * again. It then checks that exactly one Crashlytics-tagged log line carries those figures, in
 * MiB, as its "MEMORY 3" field.
 */
package rocks.castl.castl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CastlAppTest {

    @Test
    public void theCrashLogReportsTheDevicesMemoryInMiB() {
        CastlApp app = (CastlApp) RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 1 GiB in bytes; with 8192 MiB total the expected field is 1024|8192|false, so bytes are
        // reported divided by 1024 * 1024.
        memoryInfo.availMem = 1024L * 1024 * 1024;
        memoryInfo.totalMem = 8192L * 1024 * 1024;
        memoryInfo.lowMemory = false;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);
        // Drops entries from the application's first start, so the count of one covers only the
        // onCreate below.
        ShadowLog.clear();

        app.onCreate();

        List<ShadowLog.LogItem> crashLog = ShadowLog.getLogsForTag("Crashlytics");
        assertEquals(1, crashLog.size());
        // The regex keeps only the MEMORY 3 field up to its semicolon; a message without that
        // field is left whole and fails the comparison.
        assertEquals("MEMORY 3: 1024|8192|false", crashLog.get(0).msg.replaceAll(".*(MEMORY 3: [^;]*);.*", "$1"));
    }
}
