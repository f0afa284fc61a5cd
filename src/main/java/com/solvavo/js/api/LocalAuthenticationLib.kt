/*
 * Routes calls in the voltmx.localAuthentication namespace to one of two backends,
 * FingerprintBridge or FingerPrintManager, chosen by a flag that every instance shares. Status
 * queries return a one-element array holding the code, and feature checks return a one-element
 * array holding the result table. The other methods return null.
 */
package com.solvavo.js.api

import biometric.FingerPrintManager
import biometric.FingerprintBridge
import com.solvavo.android.KonyApplication
import com.solvavo.libintf.JSLibrary
import com.solvavo.vm.LuaError

class LocalAuthenticationLib : JSLibrary() {
    private val logTag = "JSFingerPrintLib"
    override fun getNameSpace(): String {
        return "voltmx.localAuthentication"
    }

    /**
     * Unknown method names throw LuaError before the exit log line is written.
     * requestBiometricsEnroll exists only in FingerprintBridge, so with the old backend it does
     * nothing and returns null.
     */
    override fun execute(methodName: String, args: Array<Any?>): Array<Any?>? {
        KonyApplication.getKonyLoggerInstance().c(
            1,
            logTag,
            " ENTER voltmx.localAuthentication.$methodName"
        )
        var retArray: Array<Any?>? = null
        when (methodName) {
            "getStatusForAuthenticationMode" -> if (useNewBackend) {
                retArray = FingerprintBridge.getStatusForAuthenticationMode(
                    args
                )
            } else {
                retArray = FingerPrintManager.getAuthenticationStatus(args)
            }

            "authenticate" -> if (useNewBackend) {
                FingerprintBridge.authenticate(args)
            } else {
                FingerPrintManager.authenticate(args)
            }

            "cancelAuthentication" -> if (useNewBackend) {
                FingerprintBridge.cancelAuthentication()
            } else {
                FingerPrintManager.cancelAuthentication()
            }

            "checkFeatureAvailability" -> if (useNewBackend) {
                retArray = arrayOf<Any?>(
                    FingerprintBridge.checkFeatureAvailability(
                        args
                    )
                )
            } else {
                retArray = arrayOf<Any?>(
                    FingerPrintManager.checkFeatureAvailability(
                        args
                    )
                )
            }

            "requestBiometricsEnroll" -> if (useNewBackend) {
                FingerprintBridge.enrollBiometrics(args)
            }

            else -> throw LuaError(0, logTag, "Invalid API $methodName")
        }
        KonyApplication.getKonyLoggerInstance().c(
            1,
            logTag,
            " EXIT voltmx.localAuthentication."
        )
        return retArray
    }

    companion object {
        /**
         * Kept in the companion object, so setUseNewBackend switches the backend for all instances
         * and for every call that follows. It defaults to FingerprintBridge.
         */
        private var useNewBackend: Boolean = true

        @JvmStatic
        fun setUseNewBackend(value: Boolean) {
            useNewBackend = value
        }
    }
}
