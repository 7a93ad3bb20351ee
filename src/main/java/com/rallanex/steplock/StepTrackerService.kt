/*
 * Runs as a foreground service that feeds hardware step counter readings into LockStateManager and
 * drives a one-second ticker on the main looper. Each tick advances LockStateManager's time
 * accounting and checks whether the phone just went from unlocked to locked. On that change it
 * reapplies kiosk policies, broadcasts a force-lock intent and brings MainActivity forward; while
 * a call is in progress this waits until the call ends. Both ticks and sensor readings rebuild the
 * ongoing notification and broadcast a state-updated intent limited to this package.
 */
package com.rallanex.steplock

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.telecom.TelecomManager

import androidx.core.app.NotificationCompat

class StepTrackerService : Service(), SensorEventListener {

    /**
     * Assigned in onCreate and used again in onDestroy to unregister the listener.
     */
    private lateinit var sensorManager: SensorManager
    /**
     * Null on devices without a step counter; then no readings arrive and only the ticker keeps
     * the state moving.
     */
    private var stepSensor: Sensor? = null

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Holds the previous tick's unlocked state, so the lock actions fire once on the
     * unlocked-to-locked edge rather than every second while locked. During a call it keeps the
     * unlocked state, so the edge is seen again after the call.
     */
    private var wasUnlockedLastTick = false

    /**
     * Each run reschedules itself 1000 ms after finishing its work. It stops only when onDestroy
     * removes the callback.
     */
    private val tickerRunnable = object : Runnable {
        override fun run() {
            LockStateManager.tickOneSecond(applicationContext)

            val isUnlockedNow = LockStateManager.isPhoneUnlocked(applicationContext)

            // A lock edge that falls in a call stays pending, so its actions fire once the call ends.
            val edgeHeldForCall = wasUnlockedLastTick && !isUnlockedNow && isInPhoneCall()
            if (wasUnlockedLastTick && !isUnlockedNow && !edgeHeldForCall) {
                // The steps run in a fixed order: policies are reapplied first, then the
                // force-lock broadcast goes out, then the lock screen activity is launched.
                AppDeviceAdminReceiver.syncKioskPolicies(applicationContext, false)
                sendBroadcast(Intent(ACTION_FORCE_LOCK_NOW).setPackage(packageName))
                bringLockScreenToFront()
            }
            if (!edgeHeldForCall) wasUnlockedLastTick = isUnlockedNow

            updateNotification()
            sendBroadcast(Intent(ACTION_STATE_UPDATED).setPackage(packageName))
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // This comes after createNotificationChannel because the notification refers to
        // CHANNEL_ID.
        startForeground(NOTIFICATION_ID, buildNotification())

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        stepSensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }

        // Seeding the flag from the current state keeps the first tick from seeing a false
        // transition.
        wasUnlockedLastTick = LockStateManager.isPhoneUnlocked(applicationContext)
        handler.post(tickerRunnable)
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent is
     * ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onSensorChanged(event: SensorEvent?) {
        if (event?.sensor?.type == Sensor.TYPE_STEP_COUNTER) {
            // TYPE_STEP_COUNTER reports a cumulative total since boot as a float. The raw total is
            // passed on, and LockStateManager turns it into today's steps.
            val totalSteps = event.values[0].toInt()
            LockStateManager.onSensorStepReading(applicationContext, totalSteps)
            updateNotification()
            sendBroadcast(Intent(ACTION_STATE_UPDATED).setPackage(packageName))
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * A missing telecom manager or a SecurityException both count as not being in a call.
     */
    private fun isInPhoneCall(): Boolean {
        return try {
            val tm = getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
            tm?.isInCall == true
        } catch (e: SecurityException) {
            false
        }
    }

    private fun bringLockScreenToFront() {
        val lockIntent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a Service context. CLEAR_TOP and
            // SINGLE_TOP reuse an existing MainActivity instance instead of stacking a new one.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        startActivity(lockIntent)
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(CHANNEL_ID, "AdımKilit Takip Servisi", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Günlük 10.000 adım ve saatlik süre takibi"
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Seconds are split into minutes and seconds, so 754 reads as 12:34. A reached goal takes
     * priority over an active session.
     */
    private fun buildNotification(): Notification {
        val steps = LockStateManager.getStepsToday(this)
        val remSec = LockStateManager.getRemainingSecondsInCurrentHour(this)
        val min = remSec / 60
        val sec = remSec % 60

        val statusText = when {
            steps >= LockStateManager.STEP_GOAL -> "Hedef Tamamlandı ($steps adım) - Telefon Serbest"
            LockStateManager.isHourlySessionActive(this) -> "Saatlik İzin Aktif (%02d:%02d kaldı) | Adım: %d/%d".format(min, sec, steps, LockStateManager.STEP_GOAL)
            else -> "Kilitli | Bu saat kalan hak: %02d:%02d | Adım: %d/%d".format(min, sec, steps, LockStateManager.STEP_GOAL)
        }

        // Request code 0 combined with FLAG_UPDATE_CURRENT reuses a single PendingIntent for every
        // rebuild.
        val pendingIntent = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("AdımKilit (08:00 Döngüsü)")
            .setContentText(statusText)
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .build()
    }

    /**
     * Posting under the same NOTIFICATION_ID replaces the foreground notification instead of
     * adding a new one.
     */
    private fun updateNotification() {
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.notify(NOTIFICATION_ID, buildNotification())
    }

    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * Stops the ticker and sensor callbacks before the service is torn down.
     */
    override fun onDestroy() {
        handler.removeCallbacks(tickerRunnable)
        sensorManager.unregisterListener(this)
        super.onDestroy()
    }

    companion object {
        /**
         * Both actions are sent with setPackage, so only components in this app receive them.
         */
        const val ACTION_STATE_UPDATED = "com.example.steplock.STATE_UPDATED"
        const val ACTION_FORCE_LOCK_NOW = "com.example.steplock.FORCE_LOCK_NOW"
        private const val CHANNEL_ID = "steplock_channel"
        private const val NOTIFICATION_ID = 1001
    }
}
