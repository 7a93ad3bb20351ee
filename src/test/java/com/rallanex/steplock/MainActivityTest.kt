package com.rallanex.steplock

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.click(id: Int) = findViewById<Button>(id).performClick()

    @Test
    fun showsStepsLineAndAllowanceFromTheState() {
        LockStateManager.onSensorStepReading(app, 1000)
        LockStateManager.onSensorStepReading(app, 3500)
        val minuteBefore = LocalTime.now().minute
        val activity = launch()
        val lines = setOf(minuteBefore, LocalTime.now().minute).map { Motivation.message(2500, 10_000, false, false, it) }

        assertEquals("Adım: 2500/10000", activity.text(R.id.stepsText))
        assertTrue(activity.text(R.id.motivationText) in lines)
        assertEquals("Kilitli | Bu saat kalan hak: 10:00", activity.text(R.id.sessionText))
        assertTrue(activity.text(R.id.nextQuotaText).startsWith("Sonraki saatin hakkı: 10 dk"))
        assertEquals(StepTrackerService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(Manifest.permission.ACTIVITY_RECOGNITION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun sessionButtonsUnlockAndLockAgainButNotWithNoTimeLeft() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)
        shadowOf(dpm).setActiveAdmin(AppDeviceAdminReceiver.getComponentName(app))
        shadowOf(dpm).setDeviceOwner(AppDeviceAdminReceiver.getComponentName(app))
        val activity = launch()
        assertTrue(shadowOf(activity).isLockTask)

        activity.click(R.id.startSessionButton)
        assertTrue(LockStateManager.isPhoneUnlocked(app))
        assertEquals("Saatlik İzin Aktif (10:00 kaldı)", activity.text(R.id.sessionText))
        assertFalse(shadowOf(activity).isLockTask)

        activity.click(R.id.endSessionButton)
        assertFalse(LockStateManager.isPhoneUnlocked(app))
        assertTrue(shadowOf(activity).isLockTask)

        prefs().edit().putInt("used_seconds_in_hour", 600).apply()
        activity.click(R.id.startSessionButton)
        assertFalse(LockStateManager.isPhoneUnlocked(app))
        assertEquals("Kilitli | Bu saat kalan hak: 00:00", activity.text(R.id.sessionText))
    }

    @Test
    fun quotaChoiceBecomesTheNextHoursQuota() {
        val activity = launch()
        activity.click(R.id.quota15Button)
        assertEquals(15, LockStateManager.getPendingQuotaMinutes(app))
        assertEquals(10, LockStateManager.getQuotaMinutes(app))
        assertTrue(activity.text(R.id.nextQuotaText).startsWith("Sonraki saatin hakkı: 15 dk"))
    }

    @Test
    fun stateBroadcastRefreshesTheSteps() {
        val activity = launch()
        LockStateManager.onSensorStepReading(app, 100)
        LockStateManager.onSensorStepReading(app, 400)
        app.sendBroadcast(Intent(StepTrackerService.ACTION_STATE_UPDATED).setPackage(app.packageName))
        idle()
        assertEquals("Adım: 300/10000", activity.text(R.id.stepsText))
    }
}
