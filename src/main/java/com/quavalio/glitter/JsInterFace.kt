package com.quavalio.glitter

/**
 * 接口对象及其标签
 * */
data class JsInterFace(var interFace: Any, var tag: String)
