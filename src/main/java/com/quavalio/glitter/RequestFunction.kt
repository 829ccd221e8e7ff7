/*
 * Carries a request's input map, its response map, and a completion hook that finish calls.
 */
package com.quavalio.glitter

class RequestFunction(
    val receiveValue: MutableMap<String, Any>,
    var responseValue: MutableMap<String, Any> = mutableMapOf(),
    var fin: () -> Unit = {},
) {

    fun finish() {
        fin()
    }


}
