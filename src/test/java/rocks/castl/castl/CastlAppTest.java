package rocks.castl.castl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CastlAppTest {

    @Test
    public void startsAsTheApplicationAndTakesLowMemoryForLowSpec() {
        CastlApp app = (CastlApp) RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.availMem = 1024L * 1024 * 1024;
        memoryInfo.totalMem = 8192L * 1024 * 1024;
        memoryInfo.lowMemory = false;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memoryInfo);

        app.onCreate();

        assertTrue(CastlApp.isLowSpec());
    }
}
