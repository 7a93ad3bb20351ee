package com.rallanex.steplock

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    @Test
    fun bootStartsTheServiceAndOpensTheLockScreenOnlyWhenLocked() {
        val shadowApp = shadowOf(app)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(StepTrackerService::class.java.name, shadowApp.nextStartedService.component?.className)
        assertEquals(MainActivity::class.java.name, shadowApp.nextStartedActivity.component?.className)

        LockStateManager.setHourlySessionActive(app, true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(StepTrackerService::class.java.name, shadowApp.nextStartedService.component?.className)
        assertNull(shadowApp.nextStartedActivity)
    }
}
