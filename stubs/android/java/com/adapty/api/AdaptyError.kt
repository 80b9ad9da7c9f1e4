// Stand-in for Adapty 1.x's AdaptyError: the error handed to Adapty callbacks.
package com.adapty.api

class AdaptyError(val message: String)
