package com.rallanex.steplock

import android.content.Intent
import android.telecom.TelecomManager
import android.view.accessibility.AccessibilityEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LockAccessibilityServiceTest {
    private val shadowApp = shadowOf(app)

    private fun openedLockScreen() = shadowApp.nextStartedActivity?.component?.className == MainActivity::class.java.name

    @Test
    fun lockedGuardBringsTheLockScreenOverOtherAppsOnly() {
        val service = Robolectric.buildService(LockAccessibilityService::class.java).create().get()
        fun windowOf(pkg: String) = service.onAccessibilityEvent(
            AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg }
        )

        windowOf("com.example.game")
        assertEquals(true, openedLockScreen())
        listOf("com.android.dialer", "com.android.systemui", app.packageName).forEach(::windowOf)
        assertNull(shadowApp.nextStartedActivity)

        shadowOf(app.getSystemService(TelecomManager::class.java)).setIsInCall(true)
        windowOf("com.example.game")
        assertNull(shadowApp.nextStartedActivity)

        shadowOf(app.getSystemService(TelecomManager::class.java)).setIsInCall(false)
        LockStateManager.setHourlySessionActive(app, true)
        windowOf("com.example.game")
        assertNull(shadowApp.nextStartedActivity)
    }

    @Test
    fun forceLockReachingTheConnectedServiceOpensTheLockScreen() {
        val controller = Robolectric.buildService(LockAccessibilityService::class.java).create()
        ReflectionHelpers.callInstanceMethod<Unit>(controller.get(), "onServiceConnected")
        app.sendBroadcast(Intent(StepTrackerService.ACTION_FORCE_LOCK_NOW).setPackage(app.packageName))
        idle()
        assertEquals(true, openedLockScreen())
        controller.destroy()
    }
}
