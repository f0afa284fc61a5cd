/*
 * Exposes biometric and device-credential authentication to script code through one shared object.
 * Script calls arrive as argument arrays and are checked first; authenticate turns its arguments
 * into a BiometricPrompt.PromptInfo and shows it on the current activity. The outcome comes back
 * through AuthCallback, which turns it into a library status code and message and hands both to
 * sendResult. sendResult packs them into a Message together with the stored script callback. The
 * callback and the authInProgress flag are shared between script calls and prompt results, and the
 * methods that change them are synchronized on the object.
 */
package biometric

import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Message
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.solvavo.android.KonyApplication
import com.solvavo.android.KonyMain
import com.solvavo.api.util.CommonUtil
import com.solvavo.ffi.KonyActivityLifeCycleListener
import com.solvavo.vm.Function
import com.solvavo.vm.LuaError
import com.solvavo.vm.LuaNil
import com.solvavo.vm.LuaTable
import java.util.concurrent.Executor

/**
 * Extends the lifecycle listener so the prompt can be rebuilt whenever the host activity is
 * created again.
 */
object FingerPrintManager : KonyActivityLifeCycleListener() {
    /**
     * Bundle keys under which sendResult stores the status code and the message.
     */
    private val KEY_RESULT_CODE = "key0"
    private val KEY_RESULT_MSG = "key1"

    private val keyguardManager = KonyMain.getAppContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    private val biometricManager: BiometricManager = BiometricManager.from(KonyMain.getAppContext())

    /**
     * Rebuilt in init and in each onCreate from the current activity context, so prompt results
     * run on that context's main executor.
     */
    private var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    /**
     * Script function stored by the last accepted authenticate. It is not cleared after a result,
     * so every later result from the prompt is also sent to it.
     */
    private var callback: Function? = null
    /**
     * True from an accepted authenticate until sendResult or cancelAuthentication clears it; a
     * second authenticate made while it is true is refused.
     */
    private var authInProgress: Boolean = false

    /**
     * Runs on first use of the object. The activity context must be a FragmentActivity, or the
     * cast throws.
     */
    init {
        executor = ContextCompat.getMainExecutor(KonyMain.getActContext())
        biometricPrompt = BiometricPrompt(KonyMain.getActContext() as FragmentActivity, executor, AuthCallback)

        // Registering here makes onCreate below run for new activity instances, which replaces the
        // prompt bound to the old activity.
        KonyMain.addActivityLifeCycleListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        executor = ContextCompat.getMainExecutor(KonyMain.getActContext())
        biometricPrompt = BiometricPrompt(KonyMain.getActContext() as FragmentActivity, executor, AuthCallback)
    }

    /**
     * One shared callback object. Each result reads the callback stored by the most recent
     * authenticate at the moment the result arrives.
     */
    object AuthCallback: BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            KonyApplication.getKonyLoggerInstance().c(0, "KonyFingerPrintManager", " onAuthenticationSucceeded() ")
            dispatchResult(FingerPrintManager, 5000, "Authentication Success", getCallback())
        }

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            KonyApplication.getKonyLoggerInstance().c(0, "KonyFingerPrintManager", " onAuthenticationError() $errorCode -- $errString")
            // The prompt's error code is converted through the mapper, so ERROR_USER_CANCELED
            // becomes 5002 and ERROR_LOCKOUT becomes 5009. The platform's message is passed
            // through as text.
            dispatchResult(FingerPrintManager, getErrorCodeMapper().invoke(errorCode), errString.toString(), getCallback())
        }

        /**
         * Called when a biometric was read but not recognised; it is reported as 5001.
         */
        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            dispatchResult(FingerPrintManager, 5001, "Authentication Failed", getCallback())
        }
    }

    // Maps BiometricManager/BiometricPrompt codes to the library's status codes
    private val errorCodeMapper: (Int) -> Int = {
        when(it) {
            // Codes with no entry pass through unchanged, so 2 stays 2. 11 (none enrolled) becomes
            // 5007 and 14 (no device credential) 5005. The keys never reach 5000, so mapping an
            // already mapped code leaves it as it is.
            BiometricManager.BIOMETRIC_SUCCESS -> 5000
            BiometricPrompt.ERROR_HW_UNAVAILABLE -> 5006
            BiometricPrompt.ERROR_TIMEOUT -> 5010
            BiometricPrompt.ERROR_CANCELED -> 5004
            BiometricPrompt.ERROR_LOCKOUT -> 5009
            BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> 5011
            BiometricPrompt.ERROR_USER_CANCELED -> 5002
            BiometricPrompt.ERROR_NO_BIOMETRICS -> 5007
            BiometricPrompt.ERROR_HW_NOT_PRESENT -> 5008
            BiometricPrompt.ERROR_NEGATIVE_BUTTON -> 5003
            BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> 5005
            else -> it
        }
    }

    /**
     * isDeviceSecure needs API 23, so older versions fall back to isKeyguardSecure, which also
     * returns true while the SIM is locked.
     */
    private fun isDeviceSecure(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return keyguardManager.isDeviceSecure
        } else {
            return keyguardManager.isKeyguardSecure
        }
    }

    fun getErrorCodeMapper(): (Int) -> Int {
        return errorCodeMapper
    }

    /**
     * params[0] selects the mode: 0 asks BiometricManager.canAuthenticate, and 1 asks whether a
     * screen lock is set. Both results pass through errorCodeMapper, so a canAuthenticate success
     * of 0 becomes 5000 and an already mapped 5005 stays 5005. Any other mode throws.
     */
    fun getAuthenticationStatus(params: Array<Any?>?): Array<Any?> {
        if(params == null || params.isEmpty()) {
            throw LuaError(0, "KonyFingerPrintManager", "Invalid arguments for getStatusForAuthenticationMode()")
        }

        var code: Int = 5000

        when((params[0] as Double).toInt()) {
            0 -> code = biometricManager.canAuthenticate()
            1 -> code = if(isDeviceSecure()) 5000 else 5005
            else -> {
                throw LuaError(0, "KonyFingerPrintManager", "Invalid param for getStatusForAuthenticationMode()")
            }
        }

        // BiometricManager's codes for unavailable hardware, nothing enrolled and no hardware
        // share their values with the prompt's error constants, so one table maps both.
        code = errorCodeMapper.invoke(code)

        return arrayOf<Any?>(code)
    }

    /**
     * Expects a number mode, a script function and a config table, and accepts only mode 0. A call
     * made while a prompt is open answers the new function at once with 5004 and leaves the open
     * prompt as it is.
     */
    @Synchronized
    fun authenticate(params: Array<Any?>?) {
        if(params == null || params.size < 3) {
            throw LuaError(0, "KonyFingerPrintManager", "Invalid arguments for authenticate()")
        }

        if((params[0] is Double) && (params[1] is Function) && (params[2] is LuaTable)) {
            val authenticationMode = (params[0] as Double).toInt()

            if(!(authenticationMode == 0)) {
                throw LuaError(0, "KonyFingerPrintManager", "Invalid authenticationMode")
            }

            if(authInProgress) {
                sendResult(5004, "", params[1] as Function)
                // sendResult cleared the flag, but the open prompt still reports to its own callback.
                authInProgress = true
                return
            }

            val promptInfoBuilder = BiometricPrompt.PromptInfo.Builder()
            var tempVal: Any? = null

            val promptConfig = params[2] as LuaTable

            // promptMessage is the only required field and becomes the prompt title.
            tempVal = promptConfig.getTable("promptMessage")
            if(tempVal is String) {
                promptInfoBuilder.setTitle(tempVal)
            } else {
                throw LuaError(0, "KonyFingerPrintManager", "Invalid prompt Message")
            }

            tempVal = promptConfig.getTable("subTitle")
            if(!(tempVal == null || tempVal == LuaNil.nil) && tempVal is String) {
                promptInfoBuilder.setSubtitle(tempVal)
            }

            tempVal = promptConfig.getTable("description")
            if(!(tempVal == null || tempVal == LuaNil.nil) && tempVal is String) {
                promptInfoBuilder.setDescription(tempVal)
            }

            // PromptInfo.Builder.build requires a negative button exactly when device credentials
            // are not allowed. The button text is therefore set only if the credential mode was
            // not applied.
            var isModeSet = false
            tempVal = promptConfig.getTable("deviceCredentialAllowed")
            if(!(tempVal == null || tempVal == LuaNil.nil)) {
                tempVal = CommonUtil.bj(tempVal)
                // The credential option is ignored when no screen lock is set. The request then
                // falls back to a biometric-only prompt with a negative button.
                if((tempVal is Boolean) && tempVal && isDeviceSecure()) {
                    isModeSet = true
                    promptInfoBuilder.setDeviceCredentialAllowed(tempVal)
                }
            }

            if(!isModeSet) {
                var cancelText: CharSequence = "Negative Button";
                tempVal = promptConfig.getTable("negativeButtonText")
                if(!(tempVal == null || tempVal == LuaNil.nil) && tempVal is String) {
                    cancelText = tempVal
                }
                promptInfoBuilder.setNegativeButtonText(cancelText)
            }

            // Applied only when the value converts to a Boolean; otherwise the builder's default
            // stays.
            tempVal = promptConfig.getTable("confirmationRequired")
            if(!(tempVal == null || tempVal == LuaNil.nil)) {
                tempVal = CommonUtil.bj(tempVal)
                if(tempVal is Boolean) {
                    promptInfoBuilder.setConfirmationRequired(tempVal)
                }
            }

            // Stored before the prompt is shown so that any result that comes back is delivered to
            // this function.
            callback = params[1] as Function

            val promptInfo = promptInfoBuilder.build()
            showPrompt(promptInfo)

            // Set within the same synchronized call as showPrompt, so no other synchronized method
            // sees the flag before the request is fully set up.
            authInProgress = true;
        } else {
            throw LuaError(0, "KonyFingerPrintManager", "Invalid arguments for authenticate()")
        }
    }

    /**
     * Clears the flag at once, so a following authenticate opens a new prompt instead of being
     * answered with 5004.
     */
    @Synchronized
    fun cancelAuthentication() {
        biometricPrompt.cancelAuthentication()
        authInProgress = false
    }

    /**
     * Entry point for AuthCallback, which as a nested object passes FingerPrintManager explicitly.
     */
    fun dispatchResult(fingerPrintManager: FingerPrintManager, code: Int, message: String, onCompletion: Function?) {
        fingerPrintManager.sendResult(code, message, onCompletion)
    }

    /**
     * Always clears authInProgress, and does nothing else when onCompletion is null. Otherwise the
     * code and message go into a Bundle under key0 and key1. That Bundle goes into a Message with
     * what set to 1 and the function as obj, which is passed to KonyMain.aB().c.
     */
    @Synchronized
    private fun sendResult(code: Int, message: String, onCompletion: Function?) {
        authInProgress = false
        if(onCompletion != null) {
            val bundle = Bundle(2)
            bundle.putSerializable(KEY_RESULT_CODE, code)
            bundle.putSerializable(KEY_RESULT_MSG, message)
            val onCompletionMsg = Message.obtain()
            onCompletionMsg.what = 1
            onCompletionMsg.obj = onCompletion
            onCompletionMsg.data = bundle
            KonyMain.aB().c(onCompletionMsg)
        }
    }

    /**
     * Takes a table whose list holds feature names and returns a table that maps each recognised
     * name to 1.0, 2.0 or 3.0. For example, {"fingerprint", "face", "palm"} on API 28 gives
     * fingerprint 1.0 or 2.0 and face 3.0, because face needs API 29. It gives no palm entry,
     * because unknown names are skipped. A repeated name just writes its key again.
     */
    fun checkFeatureAvailability(params: Array<Any?>?): LuaTable {
        if(params == null || params.isEmpty() || params[0] !is LuaTable) {
            throw LuaError(0, "KonyFingerPrintManager", "Invalid arguments for checkFeatureAvailability()")
        }
        val info = LuaTable()

        val list = (params[0] as LuaTable).list
        val iterator = list.iterator()

        while(iterator.hasNext()) {
            val ele = iterator.next()
            // 1.0: feature present, 2.0: feature absent, 3.0: not determinable on this Android version
            var value = 3.0

            when(ele) {
                "fingerprint" -> {
                    // Fingerprint is checked from API 23 on; face and iris below are checked from
                    // API 29 on.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if(KonyMain.getAppContext().packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                            value = 1.0
                        } else {
                            value = 2.0
                        }
                    }
                }
                "face" -> {
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        if(KonyMain.getAppContext().packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)) {
                            value = 1.0
                        } else {
                            value = 2.0
                        }
                    }
                }
                "iris" -> {
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        if(KonyMain.getAppContext().packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS)) {
                            value = 1.0
                        } else {
                            value = 2.0
                        }
                    }
                }
                else -> continue
            }

            info.setTable((ele), value)
        }

        return info
    }

    /**
     * Builds a fresh prompt on the activity that is current at call time. It then hands the
     * authenticate call to KonyMain.a as a Runnable instead of calling it here.
     */
    @Synchronized
    private fun showPrompt(promptInfo: BiometricPrompt.PromptInfo) {
        // An activity's results go to the prompt built on it last, which may be the other backend's.
        biometricPrompt = BiometricPrompt(KonyMain.getActContext() as FragmentActivity, executor, AuthCallback)
        KonyMain.a(Runnable() { runAuthenticate( promptInfo) })
    }

    private fun runAuthenticate(promptInfo: BiometricPrompt.PromptInfo) { biometricPrompt.authenticate(promptInfo) }

    /**
     * Read by AuthCallback when each result arrives, not when the prompt was opened.
     */
    fun getCallback(): Function? { return callback }
}
