package com.evrevel.ht471a.callback

/** Receives the command traffic of the home screen: frames in, frames out, texts and times. */
interface C_Command {
    fun rx(textMsg: String)

    fun tx(textMsg: String)

    fun text(textMsg: String)

    fun times(date_times: String)
}
