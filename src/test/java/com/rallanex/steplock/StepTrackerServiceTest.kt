package com.rallanex.steplock

import android.app.Notification
import android.app.NotificationManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.telecom.TelecomManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class StepTrackerServiceTest {
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
    private val stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)

    @Before
    fun addStepCounter() {
        sensors.addSensor(stepCounter)
    }

    private fun start() = Robolectric.buildService(StepTrackerService::class.java).create()

    private fun reading(total: Int) =
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepCounter, floatArrayOf(total.toFloat())).build())

    private fun steps() = LockStateManager.getStepsToday(app)

    private fun remaining() = LockStateManager.getRemainingSecondsInCurrentHour(app)

    @Test
    fun stepCounterReadingsBecomeTodaysStepsAcrossRebootAndCycle() {
        start()
        reading(5000)
        reading(7300)
        assertEquals(2300, steps())

        // Counter restarted after a reboot: today's count is kept and grows from there.
        reading(100)
        assertEquals(2300, steps())
        reading(150)
        assertEquals(2350, steps())
        reading(20)
        assertEquals(2350, steps())

        // 08:00 passed: the new cycle starts again at 0.
        prefs().edit().putString("current_cycle_id", "2000-01-01_08").apply()
        reading(400)
        assertEquals(0, steps())
        reading(450)
        assertEquals(50, steps())
    }

    @Test
    fun tickerSpendsTheHoursQuotaAndANewHourTakesTheChosenOne() {
        LockStateManager.setHourlySessionActive(app, true)
        prefs().edit().putInt("used_seconds_in_hour", 597).apply()
        start()
        idle(3)
        assertFalse(LockStateManager.isHourlySessionActive(app))
        assertEquals(0, remaining())

        LockStateManager.setQuotaMinutes(app, 5)
        prefs().edit().putString("current_hour_id", "2000-01-01_07").apply()
        assertEquals(300, remaining())
        LockStateManager.setHourlySessionActive(app, true)
        idle(2)
        assertEquals(298, remaining())

        // Once the goal is reached nothing is spent.
        reading(0)
        reading(LockStateManager.STEP_GOAL)
        idle(5)
        assertEquals(298, remaining())
    }

    @Test
    fun lockEdgeForcesLockAndOpensLockScreenOnceNoCallIsInProgress() {
        val shadowApp = shadowOf(app)
        LockStateManager.setHourlySessionActive(app, true)
        start()
        LockStateManager.setHourlySessionActive(app, false)
        idle(1)
        assertTrue(shadowApp.broadcastIntents.any {
            it.action == StepTrackerService.ACTION_FORCE_LOCK_NOW && it.`package` == app.packageName
        })
        assertEquals(MainActivity::class.java.name, shadowApp.nextStartedActivity.component?.className)

        shadowOf(app.getSystemService(TelecomManager::class.java)).setIsInCall(true)
        shadowApp.clearBroadcastIntents()
        LockStateManager.setHourlySessionActive(app, true)
        idle(1)
        LockStateManager.setHourlySessionActive(app, false)
        idle(1)
        assertFalse(shadowApp.broadcastIntents.any { it.action == StepTrackerService.ACTION_FORCE_LOCK_NOW })
        assertNull(shadowApp.nextStartedActivity)

        // The lock that fell in the call is enforced once the call ends.
        shadowOf(app.getSystemService(TelecomManager::class.java)).setIsInCall(false)
        idle(1)
        assertTrue(shadowApp.broadcastIntents.any { it.action == StepTrackerService.ACTION_FORCE_LOCK_NOW })
        assertEquals(MainActivity::class.java.name, shadowApp.nextStartedActivity.component?.className)
    }

    @Test
    fun notificationTellsTheStateAndOpensTheLockScreen() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun notification() = notifications.getNotification(1001)
        fun text() = notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        start()
        assertEquals("Kilitli | Bu saat kalan hak: 10:00 | Adım: 0/10000", text())

        LockStateManager.setHourlySessionActive(app, true)
        idle(1)
        assertEquals("Saatlik İzin Aktif (09:59 kaldı) | Adım: 0/10000", text())

        reading(0)
        reading(12_000)
        assertEquals("Hedef Tamamlandı (12000 adım) - Telefon Serbest", text())

        val tap = shadowOf(notification().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
    }
}
