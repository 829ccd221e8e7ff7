/*
 * Receives JSON requests from the web page, parses each on a new thread, and runs the first
 * registered handler whose name matches. When that handler calls finish, a script is posted back
 * through the handler that invokes the request's callback in glitter.callBackList and then deletes
 * it. Construction registers the preference handlers and calls Service_DataBase.create.
 */
package com.quavalio.glitter

import android.os.Handler
import android.webkit.JavascriptInterface
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quavalio.glitter.service.Service_DataBase

/**
 * 接收js端方法的调用，并且分发请求到不同的方法上
 * */
class GlitterInterFace {
    /**
     * Handler() binds to the looper of the constructing thread, so evaluateJavascript in fin runs
     * on that thread, which must be the UI thread.
     */
    var handler = Handler()

    init {
        create()
    }

    @JavascriptInterface
    fun runJsInterFace(data: String) {

        Thread {

            //解析发送user发送的数据
            val gson = Gson()
            val representingData: Map<String, Any> = gson.fromJson(
                data,
                object : TypeToken<Map<String, Any>>() {}.type
            )


            //获取各种用户需要的数据
            val function: String = representingData["functionName"] as String
            // Gson reads untyped JSON numbers as Double, so an id of 3 arrives as 3.0 and is
            // converted back to 3.
            val id = (representingData["callBackId"] as Double).toInt()
            val requestData: MutableMap<String, Any> = (
                    if (representingData["data"] == null) mutableMapOf()
                    else representingData["data"]
                            as MutableMap<String, Any>)


            //找到需要执行的方法
            val list = GlitterActivity.javaScriptInterFace.filter { it.functionName == function }


            //构造请求
            val request = RequestFunction(requestData)
            request.fin = {
                handler.post {
                    //用户方法执行完成后 回调数据
                    val callBackScript = """
                glitter.callBackList.get($id)(${gson.toJson(request.responseValue)});
                glitter.callBackList.delete($id);
                """.trimIndent()
                    val activity = GlitterActivity.instance()

                    activity.webRoot.evaluateJavascript(callBackScript, null)
                }
            }


            // Without a match, finish still runs, so the page receives an empty object and its
            // callback is removed.
            if (list.isNotEmpty()) {
                list[0].function(request)
            } else {
                request.finish()
            }


        }.start()


    }

    private fun create() {

        GlitterActivity.addJavacScriptInterFace(GlitterFunction.getPro)
        GlitterActivity.addJavacScriptInterFace(GlitterFunction.setPro)

        Service_DataBase.create()

    }

}
