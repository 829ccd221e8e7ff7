package com.quavalio.glitter

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Shows the page given to setUp in a WebView and hands the page's calls to the registered
 * JavaScriptInterFace of the same name, through GlitterInterFace.
 */
class GlitterActivity : AppCompatActivity() {
    lateinit var webRoot: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        running = this
        webRoot = WebView(this)
        setContentView(webRoot)
        webRoot.settings.javaScriptEnabled = true
        webRoot.addJavascriptInterface(GlitterInterFace(), "GlitterInterFace")
        webRoot.loadUrl("$url/${homePage ?: "index.html"}")
    }

    companion object {
        /** The page opened last; it stays after closing, so frames that still arrive have a page. */
        private lateinit var running: GlitterActivity

        /** The folder of the page. */
        var url = ""

        /** The page in that folder; null is index.html. */
        var homePage: String? = null

        /** The name of the page's database (Service_DataBase). */
        var appData = ""

        /** The page's functions by name; a name added again replaces the older one. */
        val javaScriptInterFace = CopyOnWriteArrayList<JavaScriptInterFace>()

        fun setUp(url: String, homePage: String? = null, appData: String) {
            this.url = url
            this.homePage = homePage
            this.appData = appData
        }

        fun instance(): GlitterActivity = running

        fun addJavacScriptInterFace(function: JavaScriptInterFace) {
            javaScriptInterFace.removeAll { it.functionName == function.functionName }
            javaScriptInterFace.add(function)
        }
    }
}
