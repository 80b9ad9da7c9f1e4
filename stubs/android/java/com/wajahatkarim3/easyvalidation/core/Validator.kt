// Stand-in for EasyValidation's Validator: runs its rules on a text and reports the first failure.
package com.wajahatkarim3.easyvalidation.core

import com.wajahatkarim3.easyvalidation.core.rules.BaseRule
import com.wajahatkarim3.easyvalidation.core.rules.NonEmptyRule

class Validator(val text: String) {
    private val rules = mutableListOf<BaseRule>()
    private var errorCallback: ((message: String) -> Unit)? = null
    private var successCallback: (() -> Unit)? = null

    fun nonEmpty() = addRule(NonEmptyRule())

    fun addRule(rule: BaseRule): Validator {
        rules.add(rule)
        return this
    }

    fun addErrorCallback(callback: (message: String) -> Unit): Validator {
        errorCallback = callback
        return this
    }

    fun addSuccessCallback(callback: () -> Unit): Validator {
        successCallback = callback
        return this
    }

    fun check(): Boolean {
        val failed = rules.firstOrNull { !it.validate(text) }
        if (failed != null) {
            errorCallback?.invoke(failed.getErrorMessage())
            return false
        }
        successCallback?.invoke()
        return true
    }
}
