package com.solvavo.js.api

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import com.solvavo.android.KonyMain
import com.solvavo.vm.Function
import com.solvavo.vm.LuaTable
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
class LocalAuthenticationLibTest {
    private val lib = LocalAuthenticationLib()
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun startActivity() {
        Robolectric.buildActivity(KonyMain::class.java).setup()
    }

    private fun call(name: String, vararg args: Any?) = lib.execute(name, arrayOf(*args))

    private fun biometrics(): ShadowBiometricManager = Shadow.extract(context.getSystemService(BiometricManager::class.java))

    private fun keyguard() = shadowOf(context.getSystemService(android.app.KeyguardManager::class.java))

    @Test
    fun getStatusForAuthenticationMode() {
        biometrics().setCanAuthenticate(true)
        keyguard().setIsDeviceSecure(true)
        assertEquals(5000, call("getStatusForAuthenticationMode", 0.0)!![0])
        assertEquals(5000, call("getStatusForAuthenticationMode", 1.0)!![0])

        biometrics().setCanAuthenticate(false)
        keyguard().setIsDeviceSecure(false)
        assertEquals(5008, call("getStatusForAuthenticationMode", 0.0)!![0])
        assertEquals(5005, call("getStatusForAuthenticationMode", 1.0)!![0])
    }
}
