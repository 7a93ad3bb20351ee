package com.rallanex.steplock

import android.Manifest
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppDeviceAdminReceiverTest {
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)
    private val admin = AppDeviceAdminReceiver.getComponentName(app)
    private val pkg = app.packageName

    // A device owner is always an active admin too; the second test keeps it a plain admin.
    @Before
    fun activateAdmin() = shadowOf(dpm).setActiveAdmin(admin)

    private fun safeBootDisallowed() = app.getSystemService(UserManager::class.java).hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT)

    @Test
    fun enablingAsDeviceOwnerAppliesTheLockedPoliciesAndUnlockLiftsSafeBootBan() {
        shadowOf(dpm).setDeviceOwner(admin)
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED))
        idle()
        assertEquals(
            DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
            dpm.getPermissionGrantState(admin, pkg, Manifest.permission.ACTIVITY_RECOGNITION)
        )
        assertTrue(dpm.isUninstallBlocked(admin, pkg))
        assertTrue(dpm.isLockTaskPermitted(pkg))
        assertTrue(safeBootDisallowed())

        // A session unlocks the phone but only the step goal lifts the uninstall block.
        AppDeviceAdminReceiver.syncKioskPolicies(app, true)
        assertFalse(safeBootDisallowed())
        assertTrue(dpm.isUninstallBlocked(admin, pkg))
        LockStateManager.onSensorStepReading(app, 0)
        LockStateManager.onSensorStepReading(app, LockStateManager.STEP_GOAL)
        AppDeviceAdminReceiver.syncKioskPolicies(app, true)
        assertFalse(dpm.isUninstallBlocked(admin, pkg))
    }

    @Test
    fun plainAdminWithoutDeviceOwnerChangesNothing() {
        AppDeviceAdminReceiver.syncKioskPolicies(app, false)
        assertFalse(dpm.isUninstallBlocked(admin, pkg))
        assertFalse(dpm.isLockTaskPermitted(pkg))
        assertFalse(safeBootDisallowed())
    }
}
