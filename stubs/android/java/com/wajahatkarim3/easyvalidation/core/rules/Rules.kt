// Stand-in for EasyValidation's rules: BaseRule, NonEmptyRule, EmailRule and MinLengthRule.
package com.wajahatkarim3.easyvalidation.core.rules

import android.util.Patterns

interface BaseRule {
    fun validate(text: String): Boolean
    fun getErrorMessage(): String
}

class NonEmptyRule : BaseRule {
    override fun validate(text: String) = text.isNotEmpty()
    override fun getErrorMessage() = "Can't be empty!"
}

class EmailRule : BaseRule {
    override fun validate(text: String) = Patterns.EMAIL_ADDRESS.matcher(text).matches()
    override fun getErrorMessage() = "Invalid Email Address!"
}

class MinLengthRule(val minLength: Int) : BaseRule {
    override fun validate(text: String) = text.length >= minLength
    override fun getErrorMessage() = "Length should be at least $minLength characters!"
}
