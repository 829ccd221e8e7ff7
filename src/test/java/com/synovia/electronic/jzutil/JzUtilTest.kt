/*
 * Exercises JzUtil's object store and its HTTP helpers under Robolectric. JzUtil.setUp must run
 * first with the application. Objects are stored as JSON under a name, either in the default group
 * (listed as "file") or in a named group such as "rear", and can be read back, listed, deleted one
 * by one or removed as a whole group. The HTTP test runs a local server on a free port and calls
 * the helpers against it.
 */
package com.synovia.electronic.jzutil

import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class JzUtilTest {
    data class Tire(val id: String, val pressure: Int)

    @Test
    fun objectsAreStoredListedAndDeleted() {
        JzUtil.setUp(RuntimeEnvironment.getApplication())
        /**
         * The name holds an apostrophe and a space, so the store has to cope with characters
         * beyond letters and digits.
         */
        assertTrue(Tire("1A2B03", 850).storeObject("tire's 3"))
        assertTrue(Tire("1A2B04", 600).storeObject("4", "rear"))
        assertEquals(Tire("1A2B03", 850), "tire's 3".getObject<Tire>())
        assertEquals(Tire("1A2B04", 600), "4".getObject<Tire>("rear"))
        assertEquals(listOf("tire's 3"), "file".listObject().map { it.name })
        /**
         * The listed entry's data is the object's JSON text, with fields in declaration order.
         */
        assertEquals("{\"id\":\"1A2B04\",\"pressure\":600}", "rear".listObject()[0].data)
        assertEquals(true, "tire's 3".deleteObject())
        assertNull("tire's 3".getObject<Tire>())
        assertTrue(listOf(Tire("1A2B05", 700)).storeObject("tires"))
        /**
         * The reified type argument lets a generic list be read back as List<Tire>.
         */
        assertEquals(listOf(Tire("1A2B05", 700)), "tires".getObject<List<Tire>>())
        /**
         * Removes the whole "rear" group, which leaves its listing empty.
         */
        assertTrue("rear".deleteSerialRout())
        assertTrue("rear".listObject().isEmpty())
    }

    @Test
    fun httpHelpersPostAndGet() {
        val long = "a" + "é".repeat(1000)  // two bytes a character, split at 1024
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = if (ex.requestMethod == "POST") String(ex.requestBody.readBytes()).uppercase().toByteArray() else if (ex.requestURI.path == "/long") long.toByteArray() else "hi".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}/"
        try {
            assertEquals("SUCCESS", JzUtil.postRequest(url, 2000, "success".toByteArray()))
            assertEquals("hi", JzUtil.getRequest(url, 2000))
            assertEquals(long.uppercase(), JzUtil.postRequest(url, 2000, long.toByteArray()))
            assertEquals(long, JzUtil.getRequest(url + "long", 2000))
            // Reads 2 bytes and returns them as hex: "hi" is 0x68 0x69, giving "6869".
            assertEquals("6869", JzUtil.getHex(url, 2))
            // Nothing listens on port 1, and a request that fails is expected to return null.
            assertNull(JzUtil.postRequest("http://127.0.0.1:1/", 2000, ByteArray(1)))
        } finally {
            // Runs even when an assertion fails, so the server does not stay bound to its port.
            server.stop(0)
        }
    }
}
