/*
 * Pairs a bridge name with its handler and registers the pair on construction.
 */
package com.quavalio.glitter

class JavaScriptInterFace(val functionName: String, val function: (RequestFunction) -> Unit) {
    init {
        GlitterActivity.addJavacScriptInterFace(this)
    }
}
