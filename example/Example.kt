/*
 * Runs LocalAuthenticationLib through one script-like session on a Robolectric device, printing
 * each call, its return value and each callback it causes. Device features are set before KonyMain
 * is created. Every step goes through call, which drains the main looper so callback output
 * appears under the call that caused it. The shadow's success helper finishes the open prompt
 * before enrolment is requested.
 */
import android.app.KeyguardManager
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import com.solvavo.android.KonyMain
import com.solvavo.js.api.LocalAuthenticationLib
import com.solvavo.vm.Function
import com.solvavo.vm.LuaTable
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * Plays the runtime's part: starts KonyMain on a device with a fingerprint sensor, an enrolled finger
 * and a screen lock, and calls the library as scripts do. Robolectric's runner is only its host.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val lib = LocalAuthenticationLib()
    private val callback = object : Function {
        override fun execute(args: Array<Any?>): Array<Any?>? {
            println("  callback received (${args.joinToString()})")
            return null
        }

        // Makes the printed argument lists show a readable name instead of an object identity.
        override fun toString() = "callback"
    }

    private fun call(name: String, vararg args: Any?) {
        println("${lib.nameSpace}.$name(${args.joinToString()})")
        // A null return prints as null, because ?. skips joinToString.
        println("  returned ${lib.execute(name, arrayOf(*args))?.joinToString(prefix = "[", postfix = "]")}")
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
    }

    /**
     * Positional values fill the array part and keys fill the keyed part; a key mapped to null is
     * left out, since setTable removes it.
     */
    private fun table(vararg list: Any?, keys: Map<String, Any?> = emptyMap()) = LuaTable().apply {
        this.list.addAll(list)
        keys.forEach { (key, value) -> setTable(key, value) }
    }

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // setup runs create, start and resume, so KonyMain's onCreate has run before the first
        // call.
        Robolectric.buildActivity(KonyMain::class.java).setup()

        call("checkFeatureAvailability", table("fingerprint", "face"))
        call("getStatusForAuthenticationMode", 0.0)
        call("getStatusForAuthenticationMode", 1.0)
        call("authenticate", 0.0, callback, table(keys = mapOf("promptMessage" to "Touch the sensor")))
        // Robolectric's device reports no result type, so authenticationType stays out of the table.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        call("requestBiometricsEnroll", table(keys = mapOf("authenticators" to table(4.0), "callback" to callback)))
    }
}
