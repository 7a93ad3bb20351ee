package com.rallanex.steplock

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.telecom.TelecomManager
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockStateManagerTest {
    @Test
    fun cycleBeforeEightBelongsToThePreviousDay() {
        assertEquals("2026-03-09_08", LockStateManager.getActiveCycleId(LocalDateTime.of(2026, 3, 10, 7, 59)))
        assertEquals("2026-03-10_08", LockStateManager.getActiveCycleId(LocalDateTime.of(2026, 3, 10, 8, 0)))
    }

    @Test
    fun quotaOutsideTheThreeChoicesBecomesTen() {
        LockStateManager.setQuotaMinutes(app, 15)
        LockStateManager.setQuotaMinutes(app, 7)
        assertEquals(10, LockStateManager.getPendingQuotaMinutes(app))
    }

    @Test
    fun allowedPackagesAddTheDefaultDialerAndDialHandlers() {
        shadowOf(app.getSystemService(TelecomManager::class.java)).setDefaultDialerPackage("com.vendor.dialer")
        val handler = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.vendor.contacts" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_DIAL), handler)
        val allowed = LockStateManager.getAllowedDialerPackages(app)
        assertTrue(allowed.containsAll(listOf("com.vendor.dialer", "com.vendor.contacts", "com.android.dialer", app.packageName)))
    }
}
