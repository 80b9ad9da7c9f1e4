// Stand-in for EasyValidation's view_ktx: the validator() extension on EditText.
package com.wajahatkarim3.easyvalidation.core.view_ktx

import android.widget.EditText
import com.wajahatkarim3.easyvalidation.core.Validator

fun EditText.validator() = Validator(text.toString())
