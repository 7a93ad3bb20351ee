package com.rallanex.steplock

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.telecom.TelecomManager
import android.view.accessibility.AccessibilityEvent

/**
 * Telefon kilitliyken izin listesinde olmayan bir uygulamaya geçildiğinde
 * kilit ekranını tekrar öne çıkaran erişilebilirlik servisi.
 */
class LockAccessibilityService : AccessibilityService() {

    companion object {
        /**
         * Volatile because isRunning() may be read from threads other than the one that sets it.
         */
        @Volatile
        private var isRunning = false

        fun isRunning() = isRunning
    }

    /**
     * "Şimdi kilitle" yayınını alır; telefon kilitliyse ve aramada değilse
     * kilit ekranını açar.
     */
    private val forceLockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // applicationContext is used because the receiver's own context parameter is nullable.
            if (!LockStateManager.isPhoneUnlocked(applicationContext) && !isInPhoneCall()) {
                launchLockScreen()
            }
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        isRunning = true
        
        // Accessibility servisi hazır olduğunda "Kilitle Şimdi" tetikleyicisini dinlemeye başla
        val filter = IntentFilter(StepTrackerService.ACTION_FORCE_LOCK_NOW)
        // RECEIVER_NOT_EXPORTED, available from API 33, keeps other apps' broadcasts out; older
        // levels register without the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(forceLockReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(forceLockReceiver, filter)
        }
    }

    /**
     * Aktif pencereyi izler; telefon kilitliyse ve paket whitelist'te değilse kilit ekranına döner.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        
        // Events with no package name cannot be checked against the whitelist and are ignored.
        val pkg = event.packageName?.toString() ?: return
        
        // 1. Eğer cihaz şu an açıksa Accessibility devreye girmesin
        if (LockStateManager.isPhoneUnlocked(applicationContext)) return

        // 2. Telefon görüşmesi sürüyorsa kilide DOKUNMA
        if (isInPhoneCall()) return

        // 3. Whitelist kontrolü — Telefon/Arama/Sistem uygulamalarını bloklamayı önleyecek liste
        val allowedDialerPackages = LockStateManager.getAllowedDialerPackages(applicationContext)
        
        // Eğer giden event bir dialer uygulamasına aitse veya Android sistemiyse bloklamayalım
        val isWhitelistedSystemPackage = allowedDialerPackages.contains(pkg) || pkg == "com.android.systemui"

        if (!isWhitelistedSystemPackage) {
            launchLockScreen()
        }
    }

    /** Hedef paket engellenmeli olduğunda bizim kilit activity'mizi öne çıkarır. */
    private fun launchLockScreen() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one
        // for every event.
        val lockIntent = Intent(this, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }
        startActivity(lockIntent)
    }

    /**
     * TelecomManager üzerinden aktif bir arama olup olmadığını döndürür;
     * izin yoksa false.
     */
    private fun isInPhoneCall(): Boolean =
        try {
            val tm = getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
            // A missing phone permission raises SecurityException; that is treated as "not in a
            // call", so locking still happens.
            tm?.isInCall == true
        } catch (e: SecurityException) {
            false
        }

    override fun onInterrupt() { }

    override fun onDestroy() {
        isRunning = false
        try {
            // Throws if onServiceConnected never registered the receiver; the catch makes teardown
            // work either way.
            unregisterReceiver(forceLockReceiver)
        } catch (_: Exception) {
            // Already unregistered or never registered
        }
        super.onDestroy()
    }
}
