/*
 * Replaceable hook taking a string and a callback; the default does nothing.
 */
package com.quavalio.glitter

import android.webkit.ValueCallback

/**
 * 执行JS的入口，默认不做任何事
 * */
object GlitterExecute {


    var execute: (data: String, ValueCallback<String>) -> Unit = { data, valueCallback ->

    }

}
