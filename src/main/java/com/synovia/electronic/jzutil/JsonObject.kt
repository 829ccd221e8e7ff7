package com.synovia.electronic.jzutil

/** One stored object: its name and its JSON text. */
class JsonObject(var name: String, var data: String)
