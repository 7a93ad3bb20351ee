package com.rallanex.steplock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

/**
 * Cihaz açıldığında Step Counter hizmetini tekrar başlatır;
 * telefon kilitliyse kilit ekranını (MainActivity) öne çıkarır.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // 1. Adım Sayar servisini ön plan modunda başlat
        try {
            val serviceIntent = Intent(context, StepTrackerService::class.java)
            // startForegroundService is required for background starts from API 26; any failure is
            // swallowed so the lock screen launch below still runs.
            ContextCompat.startForegroundService(context, serviceIntent)
        } catch (e: Exception) {
            // Servis başlatılamazsa yoksay
        }

        // 2. Telefon kilitliyse kilit ekranını aç
        if (!LockStateManager.isPhoneUnlocked(context)) {
            val lockIntent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is mandatory when starting an activity from a receiver context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            context.startActivity(lockIntent)
        }
    }
}
