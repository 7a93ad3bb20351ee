package com.rallanex.steplock

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Application get() = RuntimeEnvironment.getApplication()

/** LockStateManager's own store; tests move its saved hour or cycle back to cross a boundary. */
fun prefs(): SharedPreferences = app.getSharedPreferences("steplock_prefs", Context.MODE_PRIVATE)

fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
