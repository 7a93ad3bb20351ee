package com.rallanex.steplock

import android.Manifest
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.UserManager

class AppDeviceAdminReceiver : DeviceAdminReceiver() {

    companion object {
        /** Ortak ComponentName */
        fun getComponentName(context: Context): ComponentName =
            ComponentName(context.applicationContext, AppDeviceAdminReceiver::class.java)

        /** "Bu cihaz sahipli mi?" yardımcısı */
        fun isDeviceOwner(context: Context): Boolean =
            (context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
                .isDeviceOwnerApp(context.packageName)

        /**
         * Tüm device-owner politikalarını LockStateManager'ın güncel
         * haline göre SENKRONİZE eder. İdempotent — ne zaman çağrılırsa çağrılsın
         * "şimdi ne olmalı" state'ini tekrar uygular. Uygulama device owner değilse
         * hiçbir şey yapmaz.
         *
         * İki bağımsız politika state'ini birleştirir:
         *   - Phone kilitli    → lock task whitelist + Safe Mode engelli
         *   - Adım hedefi tamam → silme izni verilir
         */
        fun syncKioskPolicies(context: Context, isUnlocked: Boolean) {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            // Every policy call below needs device-owner rights and would throw SecurityException
            // without them, so a plain admin or ordinary app returns here and nothing changes.
            if (!dpm.isDeviceOwnerApp(context.packageName)) return

            val admin = getComponentName(context)

            // İzinleri (Phone, CallPhone, ActivityRecognition vb.) arka planda otomatik onayla
            autoGrantPermissions(context, dpm, admin)

            // Uninstall stays blocked until the step goal is met; an active hourly session unlocks
            // the phone but never lifts this block, because only the step goal is read here.
            dpm.setUninstallBlocked(admin, context.packageName, !LockStateManager.isStepGoalReached(context))

            // The lock task whitelist and Safe Mode rule follow isUnlocked, which the caller
            // supplies, while the uninstall block above is always recomputed from the step count.
            if (!isUnlocked) {
                // 1) Lock Task Whitelist — sadece tel ekranları görünür
                val allowedDialers = LockStateManager.getAllowedDialerPackages(context).toTypedArray()
                // This only sets which packages may run in lock task mode; it does not start lock
                // task mode itself.
                dpm.setLockTaskPackages(admin, allowedDialers)
                // 2) Safe Mode kapatılır
                dpm.addUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT)
            } else {
                // Açılmış — Safe Mode kısıtlamasını kaldır
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_SAFE_BOOT)
            }
        }

        /**
         * Phone, CallPhone, ActivityRecognition, Notifications izinlerini arka planda
         * PERMISSION_GRANT_STATE_GRANTED olarak onaylar. Verilemeyen izinler atlanır.
         */
        private fun autoGrantPermissions(context: Context, dpm: DevicePolicyManager, admin: ComponentName) {
            val permissions = mutableListOf<String>()
            permissions.add(Manifest.permission.READ_PHONE_STATE)
            permissions.add(Manifest.permission.CALL_PHONE)
            // ACTIVITY_RECOGNITION is a runtime permission only from API 29, and
            // POST_NOTIFICATIONS only from API 33, so older levels skip them.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                permissions.add(Manifest.permission.ACTIVITY_RECOGNITION)
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS)
            }
            for (permission in permissions) {
                // Each grant is caught on its own, so one rejected permission does not stop the
                // rest from being granted.
                try {
                    dpm.setPermissionGrantState(
                        admin,
                        context.packageName,
                        permission,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                    )
                } catch (e: Exception) {
                    // Sessizce atla
                }
            }
        }
    }

    /**
     * Cihaz yöneticisi etkinleştirildiğinde mevcut kilit durumuna göre
     * tüm kilit politikalarını senkronize eder.
     */
    override fun onEnabled(context: Context, intent: Intent) {
        super.onEnabled(context, intent)
        // The current lock state is read here, so enabling the admin applies policies that match
        // the state at once.
        syncKioskPolicies(context, LockStateManager.isPhoneUnlocked(context))
    }
}
