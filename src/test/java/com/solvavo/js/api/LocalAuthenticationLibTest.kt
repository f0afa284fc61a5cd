/*
 * Checks LocalAuthenticationLib through its execute entry point, with Robolectric shadows setting
 * what the biometric manager, keyguard, package manager and prompt report. Each test gets a
 * freshly set-up KonyMain, and afterwards the class-wide backend switch is put back to the new
 * backend. Callback arguments collect in received across calls, so tests clear it between steps
 * and the single() checks expect exactly one callback. Anything queued on the main looper runs
 * only when idle() drains it, so steps that expect a callback or a shown prompt end with it.
 */
package com.solvavo.js.api

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.provider.Settings
import com.solvavo.android.KonyMain
import com.solvavo.vm.Function
import com.solvavo.vm.LuaError
import com.solvavo.vm.LuaTable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import android.hardware.biometrics.BiometricPrompt as FrameworkPrompt

@RunWith(RobolectricTestRunner::class)
class LocalAuthenticationLibTest {
    private val lib = LocalAuthenticationLib()
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var activity: ActivityController<KonyMain>
    private val received = mutableListOf<List<Any?>>()
    private val callback = Function { args -> received += args.toList(); null }
    /**
     * The default options for authenticate; badArgumentsThrow shows that an empty options table
     * makes it throw.
     */
    private val prompt = mapOf("promptMessage" to "Touch the sensor")

    @Before
    fun startActivity() {
        // onCreate records KonyMain's current activity and app context; tests that destroy the
        // activity expect 5022 afterwards.
        activity = Robolectric.buildActivity(KonyMain::class.java).setup()
    }

    @After
    fun restoreBackend() {
        // JUnit runs this even after a failed assertion, so a test left on the old backend cannot
        // affect the next one.
        LocalAuthenticationLib.setUseNewBackend(true)
    }

    private fun call(name: String, vararg args: Any?) = lib.execute(name, arrayOf(*args))

    private fun table(vararg list: Any?, keys: Map<String, Any?> = emptyMap()) = LuaTable().apply {
        this.list.addAll(list)
        keys.forEach { (key, value) -> setTable(key, value) }
    }

    private fun biometrics(): ShadowBiometricManager =
        Shadow.extract(context.getSystemService(BiometricManager::class.java))

    private fun keyguard() = shadowOf(context.getSystemService(KeyguardManager::class.java))

    /**
     * Runs the main looper until its queue is empty, advancing the clock for delayed tasks as
     * well.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).runToEndOfTasks()

    private fun openPrompt(options: Map<String, Any?> = prompt) {
        call("authenticate", 0.0, callback, table(keys = options))
        // Drained so the prompt is showing before a test fails, accepts or cancels it.
        idle()
    }

    private fun status(vararg args: Any?) = call("getStatusForAuthenticationMode", *args)!![0]

    /**
     * For example, enroll(4.0) passes {authenticators = {4.0}, callback = callback}.
     */
    private fun enroll(vararg authenticators: Double) =
        call("requestBiometricsEnroll", table(keys = mapOf("authenticators" to table(*authenticators.toTypedArray()), "callback" to callback)))

    /** The statusCode of the single callback received. */
    private fun statusCode() = (received.single()[0] as LuaTable).getTable("statusCode")

    /** The device accepts the finger: the framework reports a biometric (type 2) result. */
    private fun acceptFinger() {
        // Reaches the shadow's open session so that its framework callback can be handed a result
        // built here.
        val session = ReflectionHelpers.getStaticField<Any>(ShadowBiometricPrompt::class.java, "currentAuthenticateSession")
        // The result carries a null crypto object and type 2; the authenticate test sees that type
        // come back as authenticationType 5013.
        ReflectionHelpers.getField<FrameworkPrompt.AuthenticationCallback>(session, "callback").onAuthenticationSucceeded(
            ReflectionHelpers.callConstructor(
                FrameworkPrompt.AuthenticationResult::class.java,
                ClassParameter.from(FrameworkPrompt.CryptoObject::class.java, null),
                ClassParameter.from(Int::class.javaPrimitiveType, 2)
            )
        )
        idle()
    }

    /** Two more authenticate calls while the prompt is open get 5004 alone; the open prompt reports to the first. */
    private fun openPromptRefusesAnother() {
        val refused = mutableListOf<Any?>()
        repeat(2) { call("authenticate", 0.0, Function { args -> refused += args[0]; null }, table(keys = prompt)) }
        idle()
        // Completes the prompt the caller opened. The caller must clear received first, since
        // single() expects that prompt's 5000 to be the only entry.
        acceptFinger()
        assertEquals(listOf(5004, 5004), refused)
        assertEquals(5000, received.single()[0])
    }

    @Test
    fun getStatusForAuthenticationMode() {
        biometrics().setCanAuthenticate(true)
        keyguard().setIsDeviceSecure(true)
        // With biometrics available and a secure device, both modes report 5000.
        assertEquals(5000, status(0.0))
        assertEquals(5000, status(1.0))

        biometrics().setCanAuthenticate(false)
        keyguard().setIsDeviceSecure(false)
        // With both switched off, mode 0 reports 5008 with or without an authenticators list, and
        // mode 1 reports 5005.
        assertEquals(5008, status(0.0))
        assertEquals(5008, status(0.0, table(keys = mapOf("authenticators" to table(4.0)))))
        assertEquals(5005, status(1.0))
    }

    @Test
    fun authenticate() {
        biometrics().setCanAuthenticate(true)
        openPrompt()
        // A failed attempt reports 5001 but leaves the prompt open, so the accepted finger then
        // reports 5000 to the same callback.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        idle()
        acceptFinger()
        assertEquals(listOf(5001, "Authentication Failed"), received[0].take(2))
        assertEquals(listOf(5000, "Authentication Success"), received[1].take(2))
        assertEquals(5013, (received[1][2] as LuaTable).getTable("authenticationType"))

        received.clear()
        openPrompt()
        // Error 10, the framework's user-cancel code, comes back as 5002.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled by user")
        idle()
        assertEquals(5002, received.single()[0])

        received.clear()
        openPrompt()
        openPromptRefusesAnother()

        received.clear()
        // With KonyMain destroyed there is no current activity, and authenticate answers with a
        // table whose statusCode is 5022 rather than with a bare code.
        activity.pause().stop().destroy()
        openPrompt()
        assertEquals(5022, statusCode())
    }

    @Test
    fun cancelAuthentication() {
        biometrics().setCanAuthenticate(true)
        openPrompt()
        // Cancelling reports 5004 to the open prompt's callback and leaves the shadow with no
        // current prompt.
        call("cancelAuthentication")
        idle()
        assertEquals(5004, received.single()[0])
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test
    fun checkFeatureAvailability() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_FACE, false)
        // retina is dropped; fingerprint maps to 1.0 because its feature is present, and face maps
        // to 2.0 because it is absent.
        val result = call("checkFeatureAvailability", table("fingerprint", "face", "retina"))!![0] as LuaTable
        assertEquals("{fingerprint = 1.0, face = 2.0}", result.toString())
    }

    @Test
    fun requestBiometricsEnrollOpensEnrollmentScreen() {
        biometrics().setCanAuthenticate(true)
        biometrics().setAuthenticatorType(11)
        enroll(4.0)
        val started = shadowOf(activity.get()).nextStartedActivityForResult
        assertEquals(Settings.ACTION_BIOMETRIC_ENROLL, started.intent.action)
        // For authenticators {4.0}, the enrol intent carries 15, the framework's BIOMETRIC_STRONG
        // value.
        assertEquals(15, started.intent.getIntExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, 0))
        // The result reaches the library through KonyMain.onActivityResult and its lifecycle
        // listeners. RESULT_FIRST_USER gives 5020, and RESULT_CANCELED below gives 5021.
        shadowOf(activity.get()).receiveResult(started.intent, Activity.RESULT_FIRST_USER, Intent())
        assertEquals(5020, statusCode())

        received.clear()
        enroll(4.0)
        shadowOf(activity.get()).receiveResult(shadowOf(activity.get()).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, Intent())
        assertEquals(5021, statusCode())
    }

    @Test
    fun olderBackendAnswersWithCodeAndMessage() {
        LocalAuthenticationLib.setUseNewBackend(false)
        biometrics().setCanAuthenticate(true)
        biometrics().setAuthenticatorType(11)
        // With authenticator type 11, the old backend reports 5007 for mode 0.
        assertEquals(5007, status(0.0))

        biometrics().setAuthenticatorType(0)
        openPrompt()
        acceptFinger()
        // The old backend passes only the code and the message, with no third table.
        assertEquals(listOf(5000, "Authentication Success"), received.single())

        received.clear()
        openPrompt()
        openPromptRefusesAnother()

        received.clear()
        openPrompt()
        call("cancelAuthentication")
        idle()
        assertEquals(listOf(5004, "Authentication canceled"), received.single())

        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, false)
        assertEquals("{fingerprint = 2.0}", call("checkFeatureAvailability", table("fingerprint", "retina"))!![0].toString())

        // Switching back takes effect on the same lib object: the next success passes three
        // values.
        LocalAuthenticationLib.setUseNewBackend(true)
        received.clear()
        openPrompt()
        acceptFinger()
        assertEquals(3, received.single().size)
    }

    @Test
    fun badArgumentsThrow() {
        for (backend in listOf(true, false)) {
            LocalAuthenticationLib.setUseNewBackend(backend)
            assertThrows(LuaError::class.java) { call("authenticate", 0.0, callback, table()) }
            // Mode 1 is refused by authenticate even with a valid prompt, and mode 2 is refused by
            // getStatusForAuthenticationMode.
            assertThrows(LuaError::class.java) { call("authenticate", 1.0, callback, table(keys = prompt)) }
            assertThrows(LuaError::class.java) { call("getStatusForAuthenticationMode", 2.0) }
            assertThrows(LuaError::class.java) { call("checkFeatureAvailability", "fingerprint") }
        }
        LocalAuthenticationLib.setUseNewBackend(true)
        // Only the new backend is checked from here: authenticators {7.0}, an empty authenticators
        // list, an enrolment without a callback and an unknown method name all throw.
        assertThrows(LuaError::class.java) { status(0.0, table(keys = mapOf("authenticators" to table(7.0)))) }
        assertThrows(LuaError::class.java) {
            call("authenticate", 0.0, callback, table(keys = prompt + ("authenticators" to table())))
        }
        assertThrows(LuaError::class.java) {
            call("requestBiometricsEnroll", table(keys = mapOf("authenticators" to table(4.0))))
        }
        assertThrows(LuaError::class.java) { call("unknownApi") }
        // The errors are thrown rather than reported, so no callback ran for any of them.
        assertEquals(emptyList<Any>(), received)
    }

    @Test
    fun deviceCredentialPromptHasNoNegativeButton() {
        biometrics().setCanAuthenticate(true)
        keyguard().setIsDeviceSecure(true)
        // On a secure device, either authenticators {4.0, 6.0} or deviceCredentialAllowed opens a
        // prompt without a negative button.
        for (options in listOf(prompt + ("authenticators" to table(4.0, 6.0)), prompt + ("deviceCredentialAllowed" to true))) {
            openPrompt(options)
            assertNull(ShadowBiometricPrompt.getCurrentPrompt()!!.negativeButtonText)
            // The prompt is cancelled and the looper drained, so the next openPrompt does not meet
            // an open prompt and get 5004.
            call("cancelAuthentication")
            idle()
        }
        keyguard().setIsDeviceSecure(false)
        openPrompt(prompt + ("deviceCredentialAllowed" to true))
        // Without a screen lock, deviceCredentialAllowed still leaves a negative button, labelled
        // Negative Button.
        assertEquals("Negative Button", ShadowBiometricPrompt.getCurrentPrompt()!!.negativeButtonText)
        call("cancelAuthentication")
        idle()
    }

    @Test
    fun requestBiometricsEnrollAnswersWithoutScreen() {
        biometrics().setCanAuthenticate(true)
        // For authenticators {5.0} no screen opens: the answer is 5018 when biometrics can
        // authenticate and 5019 when they cannot.
        enroll(5.0)
        assertEquals(5018, statusCode())

        received.clear()
        biometrics().setCanAuthenticate(false)
        enroll(5.0)
        assertEquals(5019, statusCode())

        received.clear()
        activity.pause().stop().destroy()
        enroll(5.0)
        // After destroy, enrolment answers 5022 and starts no activity.
        assertEquals(5022, statusCode())
        assertNull(shadowOf(activity.get()).nextStartedActivityForResult)
    }

    @Test
    fun promptOpenedAfterRecreateReports() {
        biometrics().setCanAuthenticate(true)
        // recreate replaces the KonyMain instance; a prompt opened afterwards must still report to
        // its callback.
        activity.recreate()
        openPrompt()
        acceptFinger()
        assertEquals(5000, received.single()[0])
    }
}
