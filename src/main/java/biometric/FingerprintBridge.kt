/*
 * Bridges Lua scripts to the AndroidX biometric library: it checks which authenticators and
 * hardware features are usable, sends the user to system enrollment or lock-screen settings, and
 * shows a BiometricPrompt. Calls from Lua arrive as arrays of Lua values, and results go back
 * asynchronously as Messages carrying the Lua callback and a Bundle of status codes, which the
 * lookup maps translate from library constants. Enrollment takes two steps: enrollBiometrics
 * stores enrollCallback and may launch a settings activity, and onActivityResult later reports to
 * that same callback. Authentication stores authenticateCallback, AuthCallback reports to it, and
 * the authenticating flag blocks overlapping prompts.
 */
package biometric

import android.app.Activity
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.provider.Settings
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.solvavo.android.KonyApplication
import com.solvavo.android.KonyMain
import com.solvavo.android.f
import com.solvavo.api.util.CommonUtil
import com.solvavo.ffi.KonyActivityLifeCycleListener
import com.solvavo.vm.Function
import com.solvavo.vm.LuaError
import com.solvavo.vm.LuaNil
import com.solvavo.vm.LuaTable

/**
 * A single shared instance, so the prompt, both callbacks and the authenticating flag are shared
 * by every Lua caller.
 */
object FingerprintBridge : KonyActivityLifeCycleListener() {

    private const val Tag = "KonyFingerPrintManager"

    /**
     * Both system services are fetched once in init from the application context, so they do not
     * depend on the current activity.
     */
    private val keyguardManager: KeyguardManager
    private val biometricManager: BiometricManager
    /**
     * Null until an activity exists, and rebuilt in onCreate and before each prompt so it is bound
     * to the current FragmentActivity.
     */
    private var biometricPrompt: BiometricPrompt? = null
    /**
     * True from a successful prompt start until sendResult or cancelAuthentication clears it;
     * authenticate uses it to refuse a second prompt.
     */
    private var authenticating = false

    /**
     * Set by authenticate just before the prompt starts; AuthCallback reads it.
     */
    private lateinit var authenticateCallback: Function
    /**
     * Set by enrollBiometrics before any settings activity is launched; onActivityResult reports
     * enrollment outcomes to it.
     */
    private lateinit var enrollCallback: Function

    // Authenticator ids passed from Lua to BiometricManager authenticator flags
    private val modeToAuthenticatorFlags = mapOf(
        4.0 to BiometricManager.Authenticators.BIOMETRIC_STRONG,
        5.0 to BiometricManager.Authenticators.BIOMETRIC_WEAK,
        6.0 to BiometricManager.Authenticators.DEVICE_CREDENTIAL
    )

    // Authentication result types to the status codes reported to Lua
    private val authenticationTypeCodes = mapOf(
        BiometricPrompt.AUTHENTICATION_RESULT_TYPE_UNKNOWN to 5012,
        BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC to 5013,
        BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL to 5014
    )

    // Biometric error and availability codes to the status codes reported to Lua
    private val statusCodes = mapOf(
        BiometricPrompt.ERROR_USER_CANCELED to 5002,
        BiometricPrompt.ERROR_NEGATIVE_BUTTON to 5003,
        BiometricPrompt.ERROR_CANCELED to 5004,
        BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL to 5005,
        BiometricPrompt.ERROR_HW_UNAVAILABLE to 5006,
        BiometricPrompt.ERROR_NO_BIOMETRICS to 5007,
        BiometricPrompt.ERROR_HW_NOT_PRESENT to 5008,
        BiometricPrompt.ERROR_LOCKOUT to 5009,
        BiometricPrompt.ERROR_TIMEOUT to 5010,
        BiometricPrompt.ERROR_LOCKOUT_PERMANENT to 5011,
        BiometricManager.BIOMETRIC_SUCCESS to 5000,
        BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED to 5015,
        BiometricManager.BIOMETRIC_STATUS_UNKNOWN to 5016
    )

    /**
     * Runs on first access to the object; the prompt is built here only when an activity context
     * already exists, otherwise onCreate or startPrompt builds it later.
     */
    init {
        keyguardManager = KonyMain.getAppContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        biometricManager = BiometricManager.from(KonyMain.getAppContext())

        if (KonyMain.getActContext() != null)
            biometricPrompt = BiometricPrompt(KonyMain.getActContext() as FragmentActivity, AuthCallback)

        f.addActivityLifeCycleListener(this)
    }

    /**
     * Each new activity gets a fresh prompt bound to it; the cast assumes the current activity is
     * a FragmentActivity.
     */
    override fun onCreate(bundle: Bundle?) {
        biometricPrompt = BiometricPrompt(KonyMain.getActContext() as FragmentActivity, AuthCallback)
    }

    /**
     * From API 23 (M) isDeviceSecure counts a PIN, pattern or password; older releases fall back
     * to isKeyguardSecure.
     */
    private fun isDeviceSecure(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return keyguardManager.isDeviceSecure
        return keyguardManager.isKeyguardSecure
    }

    /**
     * Expects one Lua table with authenticators and callback. It picks a route by API level and
     * either reports at once through sendStatus or launches a settings screen whose outcome
     * arrives in onActivityResult. Example: authenticators [5.0] on API 30 with nothing enrolled
     * launches ACTION_BIOMETRIC_ENROLL with BIOMETRIC_WEAK.
     */
    fun enrollBiometrics(params: Array<Any?>?) {

        if (params.isNullOrEmpty() || params[0] !is LuaTable)
            throw LuaError(0, Tag, "Invalid params for ${LuaMethods.ENROLL}()")

        // Either key missing (LuaNil.nil) raises error 101 before anything is stored.
        if (((params[0] as LuaTable).getTable("authenticators") == LuaNil.nil) or ((params[0] as LuaTable).getTable("callback") == LuaNil.nil))
            throw LuaError(101, "Error","Null or invalid object passed")

        // This default is kept only when authenticators is present but is not a non-empty table,
        // such as a number or an empty table.
        var flags = BiometricManager.Authenticators.DEVICE_CREDENTIAL
        val table = (params[0] as LuaTable).getTable("authenticators")

        if ((table is LuaTable) && (table.size() > 0))
            flags = toAuthenticatorFlags(table)

        // Stored before the activity check, so every later status of this call goes to it; a
        // non-Function value fails the cast.
        enrollCallback = (params[0] as LuaTable).getTable("callback") as Function

        // Without an activity there is nothing to launch settings from, so 5022 is reported and
        // nothing else happens.
        if (KonyMain.getActContext() == null) {
            sendStatus(enrollCallback, 5022)
            return
        }

        // In the library the bits of BIOMETRIC_WEAK include those of BIOMETRIC_STRONG, so a weak
        // request also sets hasStrong; [4.0] alone gives hasStrong true and hasWeak false.
        val hasWeak = (flags and BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.Authenticators.BIOMETRIC_WEAK
        val hasStrong = (flags and BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.Authenticators.BIOMETRIC_STRONG
        val hasDevice = (flags and BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.Authenticators.DEVICE_CREDENTIAL

        // From API 30 (R) the requested flags are checked together in one canAuthenticate call,
        // and a throwing check is logged and reported as 5015.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            val canAuthenticateResult =
                try {
                    biometricManager.canAuthenticate(flags)
                } catch (err: Exception) {
                    sendStatus(enrollCallback, 5015)
                    KonyApplication.getKonyLoggerInstance().c(2, Tag, err.message)
                    return
                }

            // Unsupported or missing hardware gives 5019 and success gives 5018; other results
            // pass through statusCodes, and unmapped values are sent as the raw library code.
            when (canAuthenticateResult) {
                BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED, BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                    sendStatus(enrollCallback, 5019)
                    return
                }
                BiometricManager.BIOMETRIC_SUCCESS -> {
                    sendStatus(enrollCallback, 5018)
                    return
                }
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                    // The allowed authenticators go to the enroll screen so it enrolls a matching
                    // kind; the result comes back under BIOMETRIC_ENROLLMENT.
                    KonyMain.getActContext().startActivityForResult(Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                        .putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, flags), Request.BIOMETRIC_ENROLLMENT)
                    return
                }
                else -> {
                    sendStatus(enrollCallback, statusCodes[canAuthenticateResult] ?: canAuthenticateResult)
                    return
                }
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and 29 a request for strong biometrics alone is reported as 5019 rather
            // than checked.
            if (!hasDevice && !hasWeak && hasStrong) {
                sendStatus(enrollCallback, 5019)
                return
            }
            startEnrollment(hasDevice, hasWeak)

        } else if (hasDevice) {

            // Below API 28 only a device credential can be set up; a request without it gets 5019.
            startEnrollment(hasDevice = true, hasWeak = false)
        } else
            sendStatus(enrollCallback, 5019)
    }

    /**
     * Handles enrollment below API 30. With hasWeak it checks weak biometrics and may open
     * fingerprint enrollment; without it only the lock screen is considered. Example: hasDevice
     * and hasWeak on a device with no secure lock screen retries as weak only, so biometrics are
     * tried before a credential is asked for.
     */
    private fun startEnrollment(hasDevice: Boolean, hasWeak: Boolean) {
        var canAuthenticateResult = -1
        if (hasWeak) {
            try {
                // When both are allowed, an already secure lock screen satisfies the request, so
                // 5018 is sent without checking biometrics.
                if (hasDevice && hasWeak) {
                    if (!isDeviceSecure()) {
                        startEnrollment(false, true)
                        return
                    }
                    sendStatus(enrollCallback, 5018)
                    return
                }
                canAuthenticateResult = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            } catch (error: Exception) {
                if (!(hasDevice && hasWeak)) {
                    KonyApplication.getKonyLoggerInstance().c(2, Tag, error.message)
                    sendStatus(enrollCallback, 5019)
                    return
                }
                startEnrollment(true, false)
            }
            if (canAuthenticateResult == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                // Below API 30 the older fingerprint enroll action is used, answered under
                // FP_ENROLLMENT.
                KonyMain.getActContext().startActivityForResult(Intent(Settings.ACTION_FINGERPRINT_ENROLL), Request.FP_ENROLLMENT)
                return
            }
            if (canAuthenticateResult == BiometricManager.BIOMETRIC_SUCCESS) {
                sendStatus(enrollCallback, 5018)
                return
            }
            // Any other result is mapped through statusCodes; unsupported or missing hardware
            // falls through to 5019.
            if (canAuthenticateResult != BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED && canAuthenticateResult != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
                sendStatus(enrollCallback, statusCodes[canAuthenticateResult] ?: canAuthenticateResult)
                return
            }
            sendStatus(enrollCallback, 5019)

        } else if (!isDeviceSecure()) {
            // Without weak biometrics, an insecure device is sent to the password setup screen,
            // while a secure one already satisfies the request.
            val intent = Intent()
            intent.action = DevicePolicyManager.ACTION_SET_NEW_PASSWORD
            KonyMain.getActContext().startActivityForResult(intent, Request.LOCK_SCREEN_SETUP)
        } else
            sendStatus(enrollCallback, 5018)
    }

    /**
     * Only the three enrollment request codes are handled, each answered on enrollCallback, which
     * enrollBiometrics set before launching.
     */
    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resultCode, data)

        when (reqCode) {
            Request.BIOMETRIC_ENROLLMENT, Request.FP_ENROLLMENT, Request.LOCK_SCREEN_SETUP -> {

                // From API 30 the settings result code alone decides: RESULT_FIRST_USER or 3 gives
                // 5020, RESULT_CANCELED or 2 gives 5021, and any other code, such as RESULT_OK,
                // sends nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    when (resultCode) {
                        Activity.RESULT_FIRST_USER, 3 -> sendStatus(enrollCallback, 5020)
                        Activity.RESULT_CANCELED, 2 -> sendStatus(enrollCallback, 5021)
                    }

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                    // On API 28 and 29 the outcome is checked again instead; lock screen setup
                    // counts as done if the device is now secure.
                    if (reqCode == Request.LOCK_SCREEN_SETUP) {
                        if (isDeviceSecure())
                            sendStatus(enrollCallback, 5020)
                        else
                            sendStatus(enrollCallback, 5021)
                        return
                    }

                    // For fingerprint enrollment, success means weak biometrics are now usable; a
                    // check that throws gives 5019.
                    val canAuthenticateResult =
                    try {
                        biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                    } catch (err: Exception) {
                        sendStatus(enrollCallback, 5019)
                        KonyApplication.getKonyLoggerInstance().c(2, Tag, err.message)
                        return
                    }

                    if (canAuthenticateResult == BiometricManager.BIOMETRIC_SUCCESS)
                        sendStatus(enrollCallback, 5020)
                    else
                        sendStatus(enrollCallback, 5021)
                } else {
                    // Below API 28 only lock screen setup is launched, so device security alone
                    // decides.
                    if (isDeviceSecure())
                        sendStatus(enrollCallback, 5020)
                    else
                        sendStatus(enrollCallback, 5021)
                }
                return
            }
        }
    }

    /**
     * Wraps the code in a Lua table under statusCode, sent as the single bundle entry key0 with
     * the callback as the message object; unlike sendResult it leaves the authenticating flag
     * alone.
     */
    private fun sendStatus(callback: Any?, code: Int) {
        val statusTable = LuaTable()
        statusTable.setTable("statusCode", code)
        val data = Bundle(2)
        data.putSerializable("key0", statusTable)
        val message = Message.obtain()
        message.what = 1
        message.obj = callback
        message.data = data
        KonyMain.aB().c(message)
    }

    /**
     * params[0] picks the mode as a Lua number: 0 checks biometric authenticators, 1 checks the
     * device lock screen, and anything else raises a LuaError.
     */
    fun getStatusForAuthenticationMode(params: Array<Any?>?): Array<Any?> {

        if (params.isNullOrEmpty() || params[0] !is Double)
            throw LuaError(0, Tag, "Invalid params for ${LuaMethods.AUTHMODE_STATUS}()")

        var result = 0
        when ((params[0] as Double).toInt()) {

            // A given authenticators list is checked as one combined flag, for example [4.0, 6.0]
            // checks BIOMETRIC_STRONG | DEVICE_CREDENTIAL; a missing or empty list is an error,
            // and a throwing check yields 5015.
            0 ->
                if (params.size >= 2 && params[1] is LuaTable) {
                    val table  = (params[1] as LuaTable).getTable("authenticators")
                    if ((table is LuaTable) && (table.size() > 0)) {
                        try {
                            result = biometricManager.canAuthenticate(toAuthenticatorFlags(table))
                        } catch (err: Exception) {
                            result = 5015
                            KonyApplication.getKonyLoggerInstance().c(2, Tag, err.message)
                        }
                    } else
                        throw LuaError(0, Tag, "Invalid values for authenticators")
                } else {
                    // Without a second table the check falls back to weak biometrics, and a
                    // throwing check becomes BIOMETRIC_ERROR_UNSUPPORTED, which the final mapping
                    // turns into 5015.
                    KonyApplication.getKonyLoggerInstance().c(0, Tag, "${LuaMethods.AUTHMODE_STATUS}() invoked with default Weak Authenticator")
                    try {
                        result = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                    } catch (err: Exception) {
                        result = BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED
                        KonyApplication.getKonyLoggerInstance().c(2, Tag, err.message)
                    }
                }

            // 5000 and 5005 are not keys of statusCodes, so the final mapping returns them
            // unchanged.
            1 ->
                result = if (isDeviceSecure()) 5000 else 5005

            else -> throw LuaError(0, Tag, "Invalid param for ${LuaMethods.AUTHMODE_STATUS}()")

        }

        // Example: BIOMETRIC_SUCCESS becomes 5000 and BIOMETRIC_STATUS_UNKNOWN becomes 5016; a
        // value with no entry is returned as it is.
        return arrayOf(statusCodes[result] ?: result)
    }

    /**
     * ORs the flags of every list entry, so order and duplicates do not matter: [4.0, 6.0] gives
     * BIOMETRIC_STRONG | DEVICE_CREDENTIAL. A non-Double entry fails the cast and an unknown
     * number fails the !!, and both become a LuaError naming the entry.
     */
    private fun toAuthenticatorFlags(table: LuaTable): Int {
        var result = 0
        table.list.forEach {
            try {
                result = (result or modeToAuthenticatorFlags[it as Double]!!)
            } catch (err: Exception) {
                throw LuaError(0, Tag, "Invalid value for authenticators : " + it.toString())
            }
        }
        return result
    }

    /**
     * Synchronized with startPrompt, sendResult and cancelAuthentication, so checking and setting
     * authenticating cannot interleave between callers. Expects mode, callback and options table,
     * and accepts only mode 0.
     */
    @Synchronized
    fun authenticate(params: Array<Any?>?) {

        if ((params == null) || (params.size < 3) || (params[0] !is Double) || (params[1] !is Function) || (params[2] !is LuaTable))
            throw LuaError(0, Tag, "Invalid arguments for ${LuaMethods.AUTHENTICATE}()")

        val authenticationMode = (params[0] as Double).toInt()
        if (authenticationMode != 0)
            throw LuaError(0, Tag, "Invalid authenticationMode")

        // This case goes through sendStatus, so the authenticating flag keeps its value.
        if (KonyMain.getActContext() == null) {
            sendStatus(params[1], 5022)
            return
        }

        // 5004 is the code statusCodes gives ERROR_CANCELED.
        if (authenticating) {
            sendResult(5004, "", params[1] as Function, null)
            // sendResult cleared the flag, but the open prompt still reports to its own callback.
            authenticating = true
            return
        }

        val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder()
        val input = params[2] as LuaTable

        val promptMessage = input.getTable("promptMessage")

        // A missing or non-string promptMessage is an error, while subTitle and description are
        // optional and ignored when they are not strings.
        if (promptMessage !is String)
            throw LuaError(0, Tag, "Invalid prompt Message")

        promptInfoBuilder.setTitle(promptMessage)

        input.getTable("subTitle")?.takeIf { it != LuaNil.nil }?.also {
            if (it is String)
                promptInfoBuilder.setSubtitle(it)
        }

        input.getTable("description")?.takeIf { it != LuaNil.nil }?.also {
            if (it is String)
                promptInfoBuilder.setDescription(it)
        }

        var deviceCredentialSet = false

        // A given authenticators list takes the place of deviceCredentialAllowed;
        // deviceCredentialSet records whether DEVICE_CREDENTIAL is among the flags.
        val authenticators = input.getTable("authenticators")
        if (authenticators != LuaNil.nil) {

            if (authenticators !is LuaTable || authenticators.size() <= 0)
                throw LuaError(0, Tag, "Invalid values for authenticators")

            val authenticatorsFlag = toAuthenticatorFlags(authenticators)
            promptInfoBuilder.setAllowedAuthenticators(authenticatorsFlag)

            deviceCredentialSet = ((authenticatorsFlag and BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.Authenticators.DEVICE_CREDENTIAL)

        } else {
            // deviceCredentialAllowed is honoured only on a secure device, so an insecure one gets
            // a biometric-only prompt with a negative button.
            CommonUtil.bj(input.getTable("deviceCredentialAllowed")?.takeIf { it != LuaNil.nil })?.also {
                if ((it as Boolean) && isDeviceSecure()) {
                    deviceCredentialSet = true
                    promptInfoBuilder.setDeviceCredentialAllowed(true)
                }
            }
        }

        // The prompt builder rejects a build without negative text unless device credential is
        // allowed, so a default label fills the gap.
        if (!deviceCredentialSet) {
            var negativeButton = "Negative Button"
            input.getTable("negativeButtonText")?.takeIf { it != LuaNil.nil }?.also {
                if (it is String)
                    negativeButton = it
            }
            promptInfoBuilder.setNegativeButtonText(negativeButton)
        }

        // Applied only when the converted value is a Boolean; otherwise the library default stays.
        input.getTable("confirmationRequired")?.takeIf { it != LuaNil.nil }?.also {
            CommonUtil.bj(it)?.also { v ->
                if (v is Boolean)
                    promptInfoBuilder.setConfirmationRequired(v)
            }
        }

        authenticateCallback = (params[1] as Function)

        // authenticating is set only if startPrompt returns; a throw is logged and reported as
        // 5015 with the exception message.
        try {
            startPrompt(promptInfoBuilder.build())
            authenticating = true
        } catch (error: Exception) {
            KonyApplication.getKonyLoggerInstance().c(2, Tag, error.message)
            sendResult(5015, error.message, authenticateCallback, null)
        }
    }

    @Synchronized
    fun cancelAuthentication() {
        if (KonyMain.getActContext() == null)
            return
        biometricPrompt?.let {
            it.cancelAuthentication()
            authenticating = false
        }
    }

    @Synchronized
    private fun startPrompt(promptInfo: BiometricPrompt.PromptInfo) {
        // Rebuilt here: an activity's results go to the prompt built on it last, which may be the
        // other backend's, and init may have run before any activity existed.
        biometricPrompt = BiometricPrompt(KonyMain.getActContext() as FragmentActivity, AuthCallback)
        // The prompt is shown from this Runnable rather than directly in this call.
        KonyMain.a(Runnable { runAuthenticate(promptInfo) })
    }

    /**
     * Clears authenticating first, then sends code, message and data as key0, key1 and key2; data
     * is null for early failures and a table holding authenticationType for prompt outcomes.
     */
    @Synchronized
    private fun sendResult(code: Int, message: String?, callback: Function, data: LuaTable?) {
        authenticating = false
        val bundle = Bundle(3)
        bundle.putSerializable("key0", code)
        bundle.putSerializable("key1", message)
        bundle.putSerializable("key2", data)
        val message = Message.obtain()
        message.what = 1
        message.obj = callback
        message.data = bundle
        KonyMain.aB().c(message)
    }

    /**
     * Gives each recognised name 1.0 when the system reports the feature, 2.0 when it does not,
     * and 3.0 when the API level is too low to ask; other entries are left out. Example: ["face",
     * "pin"] on API 30 with a face sensor gives {face = 1.0}.
     */
    @JvmStatic
    fun checkFeatureAvailability(params: Array<Any?>?): LuaTable {

        if ((params == null) || params.isEmpty() || (params[0] !is LuaTable))
            throw LuaError(0, Tag, "Invalid arguments for ${LuaMethods.CHECK_FEATURE_AVAILABILITY}()")

        val result = LuaTable()
        val list = (params[0] as LuaTable).list
        var value = 3.0

        list.forEach {
            when (it) {
                "fingerprint" -> value = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (KonyMain.getAppContext().packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT))
                        1.0
                    else
                        2.0
                } else 3.0
                "face" -> value = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    if (KonyMain.getAppContext().packageManager.hasSystemFeature(PackageManager.FEATURE_FACE))
                        1.0
                    else
                        2.0
                } else 3.0

                "iris" -> value = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    if (KonyMain.getAppContext().packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS))
                        1.0
                    else
                        2.0
                } else 3.0

                else -> return@forEach
            }
            result.setTable(it, value)
        }
        return result
    }

    /**
     * Does nothing when no prompt has been built.
     */
    private fun runAuthenticate(promptInfo: BiometricPrompt.PromptInfo) {
        biometricPrompt?.authenticate(promptInfo)
    }

    /**
     * Each outcome goes through sendResult to authenticateCallback, which also clears
     * authenticating.
     */
    object AuthCallback : BiometricPrompt.AuthenticationCallback() {

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            KonyApplication.getKonyLoggerInstance().c(0, Tag, " onAuthenticationSucceeded() ")
            val authInfo = LuaTable()
            // The result type maps to 5012, 5013 or 5014; a type not in the map gives null.
            authInfo.setTable("authenticationType", authenticationTypeCodes[result.authenticationType])
            sendResult(5000, "Authentication Success", authenticateCallback, authInfo)
        }

        override fun onAuthenticationError(errorCode: Int, errorMsg : CharSequence) {
            KonyApplication.getKonyLoggerInstance().c(0, Tag, " onAuthenticationError() " + errorCode + " -- " + errorMsg)
            val authInfo = LuaTable()
            authInfo.setTable("authenticationType", null)
            // Mapped errors become 50xx codes, for example ERROR_USER_CANCELED gives 5002; others
            // are sent as the raw library code, with the library message.
            sendResult(statusCodes[errorCode] ?: errorCode, errorMsg.toString(), authenticateCallback, authInfo)
        }

        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            val authInfo = LuaTable()
            authInfo.setTable("authenticationType", null)
            // A rejected attempt reports 5001 with a null authenticationType.
            sendResult(5001, "Authentication Failed", authenticateCallback, authInfo)
        }
    }

    /**
     * Method names used only in LuaError messages.
     */
    private object LuaMethods {
        const val ENROLL = "enrollBiometrics"
        const val AUTHMODE_STATUS = "getStatusForAuthenticationMode"
        const val AUTHENTICATE = "authenticate"
        const val CHECK_FEATURE_AVAILABILITY = "checkFeatureAvailability"
    }

    /**
     * Request codes passed to startActivityForResult; onActivityResult matches on them to tell
     * that an enrollment flow is returning.
     */
    private object Request {
        const val BIOMETRIC_ENROLLMENT = 7111
        const val FP_ENROLLMENT = 7112               //Fingerprint Enrollment
        const val LOCK_SCREEN_SETUP = 7113           //Device Lock - PIN/PWD
    }
}
