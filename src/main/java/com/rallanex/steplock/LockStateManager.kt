package com.rallanex.steplock

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.telecom.TelecomManager

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Adım ve Saat/Kota metriklerini yöneten veri merkezidir ("single source of truth").
 *
 * Saklanan politikanın özeti:
 * - 8:00'de yeni döngü başlar: adımlar sıfırlanır, oturum kapanır, baseline güncel sensör değerine ayarlanır.
 * - Her saat başında kullanılan süre sıfırlanır ve bekleyen kota aktif olur.
 */
object LockStateManager {
    private const val PREFS_NAME = "steplock_prefs"
    private const val KEY_CURRENT_STEPS = "current_steps"
    private const val KEY_QUOTA_MINUTES = "quota_minutes"
    private const val KEY_NEXT_HOUR_QUOTA_MINUTES = "next_hour_quota_minutes"
    private const val KEY_USED_SECONDS_IN_HOUR = "used_seconds_in_hour"
    private const val KEY_CURRENT_HOUR_ID = "current_hour_id"
    private const val KEY_SESSION_ACTIVE = "session_active"

    /**
     * Günlük adımın hesaplandığı sensör taban değeri.
     */
    private const val KEY_STEP_BASELINE = "step_baseline"
    private const val KEY_CYCLE_ID = "current_cycle_id" // 8:00 döngü boundary'ini tespit eden period ID

    const val STEP_GOAL = 10_000

    /**
     * Kilidin şu anki aktif döngü kimliği. Adım hesapları bu kimlik değiştiğinde
     * RESET eder.
     */
    fun getActiveCycleId(now: LocalDateTime = LocalDateTime.now()): String {
        // Before 08:00 the cycle belongs to the previous day: at 07:30 on day D the id is
        // "(D-1)_08", and from 08:00 it is "D_08".
        val boundaryDate = if (now.hour < 8) now.toLocalDate().minusDays(1) else now.toLocalDate()
        return boundaryDate.format(DateTimeFormatter.ISO_LOCAL_DATE) + "_08"
    }

    /**
     * Şu anki saatin anahtarı ("yyyy-MM-dd_HH").
     * Saat değiştiğinde saatlik kullanım sıfırlanır.
     */
    private fun getActiveHourId(now: LocalDateTime = LocalDateTime.now()): String =
        now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH"))

    /**
     * Her okumada çağrılan idempotent senkronizasyon fonksiyonu.
     *
     * @param latestSensorValue Sensörden gelen güncel toplam adım; döngü yeni başlatılırsa
     *                          baseline setlemek için kullanılır. Routine polling'lerde null olabilir.
     */
    @Synchronized
    fun checkAndSyncTimeWindows(context: Context, latestSensorValue: Int? = null) {
        // apply() writes asynchronously, but later reads in this process already see the new
        // values.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = LocalDateTime.now()

        // ── Döngü sınırı (8:00 reset): adımları sıfırla, baseline'ı güncel değere ayarla ──
        val activeCycle = getActiveCycleId(now)
        val savedCycle = prefs.getString(KEY_CYCLE_ID, null)
        // A null saved id on first run also counts as a new cycle and resets steps.
        if (savedCycle != activeCycle) {
            val editor = prefs.edit()
                .putString(KEY_CYCLE_ID, activeCycle)
                .putInt(KEY_CURRENT_STEPS, 0)
                .putBoolean(KEY_SESSION_ACTIVE, false)
            // baseline artık o anki total sensor değeri olur; değer yoksa silinir
            if (latestSensorValue != null) {
                editor.putInt(KEY_STEP_BASELINE, latestSensorValue)
            } else {
                // A removed baseline makes the next onSensorStepReading rebuild it from the stored
                // step count, which is 0 after this reset.
                editor.remove(KEY_STEP_BASELINE)
            }
            editor.apply()
        }

        // ── Saatlik döngü sınırı — kullanılan süre sıfırlanır, oturum kapanır ──
        val activeHour = getActiveHourId(now)
        val savedHour = prefs.getString(KEY_CURRENT_HOUR_ID, null)
        if (savedHour != activeHour) {
            // Bekleyen kotayı aktife taşı — biri yoksa default 10
            val nextQuota = prefs.getInt(KEY_NEXT_HOUR_QUOTA_MINUTES, prefs.getInt(KEY_QUOTA_MINUTES, 10))
            prefs.edit()
                .putString(KEY_CURRENT_HOUR_ID, activeHour)
                .putInt(KEY_USED_SECONDS_IN_HOUR, 0)
                .putInt(KEY_QUOTA_MINUTES, nextQuota)
                .putBoolean(KEY_SESSION_ACTIVE, false)
                .apply()
        }
    }

    @Synchronized
    fun onSensorStepReading(context: Context, totalStepsSinceReboot: Int) {
        // Döngü boundary'i yakalanırsa sensor değerini baseline'a yansıt
        checkAndSyncTimeWindows(context, totalStepsSinceReboot)

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var baseline = prefs.getInt(KEY_STEP_BASELINE, -1)
        val restored = prefs.getInt(KEY_CURRENT_STEPS, 0)

        // A sensor total that gives fewer steps than saved means the cumulative counter
        // restarted, usually after a reboot.
        if (!prefs.contains(KEY_STEP_BASELINE) || totalStepsSinceReboot - baseline < restored) {
            // Baseline yok ya da sensör sayacı sıfırlanmış (reboot)
            // Bugün atılmış adımları hesaba geri kat
            // The baseline is picked so that total minus baseline equals the saved step count;
            // after a reboot it may be below 0.
            baseline = totalStepsSinceReboot - restored
            prefs.edit().putInt(KEY_STEP_BASELINE, baseline).apply()
        }

        // Baseline 5000 and total 7300 give 2300 steps for today.
        val delta = (totalStepsSinceReboot - baseline).coerceAtLeast(0)
        prefs.edit().putInt(KEY_CURRENT_STEPS, delta).apply()
    }

    fun getStepsToday(context: Context): Int {
        // The sync runs first, so just after 08:00 this returns 0 even before any new sensor
        // reading.
        checkAndSyncTimeWindows(context)
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt(KEY_CURRENT_STEPS, 0)
    }

    fun isStepGoalReached(context: Context): Boolean =
        getStepsToday(context) >= STEP_GOAL

    fun getQuotaMinutes(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Stored values are clamped to 5..15 minutes on every read.
        return prefs.getInt(KEY_QUOTA_MINUTES, 10).coerceIn(5, 15)
    }

    fun getPendingQuotaMinutes(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getInt(KEY_NEXT_HOUR_QUOTA_MINUTES, getQuotaMinutes(context)).coerceIn(5, 15)
    }

    fun setQuotaMinutes(context: Context, minutes: Int) {
        // Only 5, 10 or 15 are accepted; anything else becomes 10. It goes to the pending key and
        // takes effect at the next hour boundary.
        val valid = if (minutes in arrayOf(5, 10, 15)) minutes else 10
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_NEXT_HOUR_QUOTA_MINUTES, valid)
            .apply()
    }

    fun getRemainingSecondsInCurrentHour(context: Context): Int {
        checkAndSyncTimeWindows(context)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A 10-minute quota is 600 s; with 450 s used, 150 s remain.
        val quotaSeconds = getQuotaMinutes(context) * 60
        val used = prefs.getInt(KEY_USED_SECONDS_IN_HOUR, 0)
        return (quotaSeconds - used).coerceAtLeast(0)
    }

    fun isHourlySessionActive(context: Context): Boolean {
        checkAndSyncTimeWindows(context)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val active = prefs.getBoolean(KEY_SESSION_ACTIVE, false)
        // A read can write: a session whose quota is used up is switched off here.
        if (active && getRemainingSecondsInCurrentHour(context) <= 0) {
            prefs.edit().putBoolean(KEY_SESSION_ACTIVE, false).apply()
            return false
        }
        return active
    }

    fun setHourlySessionActive(context: Context, active: Boolean) {
        checkAndSyncTimeWindows(context)
        // Starting a session with no time left is ignored; ending a session is always allowed.
        if (active && getRemainingSecondsInCurrentHour(context) <= 0) return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_SESSION_ACTIVE, active).apply()
    }

    /**
     * Aktif saatlik oturum kullanım sayacına 1 sn ekler; kota dolunca oturumu kapatır.
     */
    @Synchronized
    fun tickOneSecond(context: Context) {
        checkAndSyncTimeWindows(context)
        // Once the step goal is reached, session time is not counted.
        if (isStepGoalReached(context)) return // hedefe ulaşıldıysa süre sayılmaz
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_SESSION_ACTIVE, false)) {
            val used = prefs.getInt(KEY_USED_SECONDS_IN_HOUR, 0) + 1
            val quotaSeconds = getQuotaMinutes(context) * 60
            // Usage is capped at the quota, for example 300 s for a 5-minute quota, so remaining
            // time never goes below 0.
            if (used >= quotaSeconds) {
                prefs.edit()
                    .putInt(KEY_USED_SECONDS_IN_HOUR, quotaSeconds)
                    .putBoolean(KEY_SESSION_ACTIVE, false)
                    .apply()
            } else {
                prefs.edit().putInt(KEY_USED_SECONDS_IN_HOUR, used).apply()
            }
        }
    }

    /**
     * The phone is unlocked if either the step goal or an active session holds.
     */
    fun isPhoneUnlocked(context: Context): Boolean =
        isStepGoalReached(context) || isHourlySessionActive(context)

    /** Bir sonraki saat başına kalan dakika (+1). */
    fun getMinutesUntilNextHour(): Long {
        val now = LocalDateTime.now()
        val nextHour = now.truncatedTo(ChronoUnit.HOURS).plusHours(1)
        // MINUTES.between counts whole minutes only, so +1 rounds up: at 10:42:30 it gives 17 + 1
        // = 18, and at exactly 10:00 it gives 61.
        return ChronoUnit.MINUTES.between(now, nextHour) + 1
    }

    // Kilitliyken her zaman izin verilen uygulama paketleri.
    private val DIALER_WHITELIST = setOf(
        "com.example.steplock",        // bizim: lock activity'ye dönebilmek
        "com.android.incallui",        // AOSP aktif çağrı ekranı
        "com.android.dialer",          // AOSP Dialer
        "com.google.android.dialer",   // Pixel/Google Dialer
        "com.samsung.android.incallui",
        "com.samsung.android.dialer",
        "com.android.server.telecom",
        "com.android.phone",
        "com.miui.VPService"
    )

    /**
     * Sabit whitelist'e varsayılan dialer paketini (TelecomManager) ve
     * DIAL intent'ini karşılayan paketleri (PackageManager) ekleyerek döndürür.
     */
    fun getAllowedDialerPackages(context: Context): Set<String> {
        val out = DIALER_WHITELIST.toMutableSet()
        try {
            val tm = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
            // The default dialer may be null and is then skipped.
            tm?.defaultDialerPackage?.let(out::add)
            val pm = context.packageManager
            val dialIntent = Intent(Intent.ACTION_DIAL)
            pm.queryIntentActivities(dialIntent, PackageManager.MATCH_DEFAULT_ONLY).forEach {
                it.activityInfo?.packageName?.let(out::add)
            }
        } catch (e: Exception) {
            // Sessiz; whitelist'te yine DIALER_WHITELIST'in hardcode listesi kalır
        }
        // The fixed list is always included, even when the lookups above fail.
        return out
    }
}
