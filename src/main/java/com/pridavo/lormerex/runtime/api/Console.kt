package com.pridavo.lormerex.runtime.api

/** Where scripts' messages are printed, such as CustomToastView's logged toasts. */
interface Console {
    fun log(msg: String)
}
