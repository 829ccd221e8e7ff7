package com.synovia.electronic.jzutil

/** Two upper-case hex digits a byte. */
fun ByteArray.toHex(): String = joinToString("") { String.format("%02X", it) }

/** Hex text, two digits a byte, back to bytes. */
fun String.hexToByte(): ByteArray = ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }

/** The UTF-8 bytes of text as hex. */
fun toHex(text: String): String = text.toByteArray(Charsets.UTF_8).toHex()
