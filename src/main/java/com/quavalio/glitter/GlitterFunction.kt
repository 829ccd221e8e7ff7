/*
 * Defines two bridge handlers that read and write string values in the private "Setting"
 * preferences; each registers itself when constructed and finishes its own request.
 */
package com.quavalio.glitter

import android.content.Context

object GlitterFunction {

    val getPro = JavaScriptInterFace("getPro") {
        val activity = GlitterActivity.instance()

        // A missing name is looked up as the string "null".
        val name = it.receiveValue["name"].toString()
        // If nothing is stored under the name, the response carries no data key.
        activity.getSharedPreferences("Setting", Context.MODE_PRIVATE)
            .getString(name, null)?.let { value ->
                it.responseValue["data"] = value
            }

        it.finish()
    }

    val setPro = JavaScriptInterFace("setPro") {
        val activity = GlitterActivity.instance()
        activity.getSharedPreferences("Setting", Context.MODE_PRIVATE)
            .edit()
            .putString(it.receiveValue["name"].toString(), it.receiveValue["data"].toString())
            .commit()

        it.responseValue["result"] = true
        it.finish()

    }


}
