/*
 * Sets up a local database helper whose `file` table holds name and data text columns, and
 * provides plain HTTP helpers built on URLConnection. The network calls each open one connection
 * and read the response in fixed-size chunks. They report failure by printing the stack trace and
 * returning null; only getBytes lets IOException escape. Upload and download progress goes to
 * caller lambdas as whole percentages. setUp stores its helper in SqlClass.controlInstance, which
 * the storage extensions read, so it must run before them.
 */
package com.synovia.electronic.jzutil

import android.content.Context

import com.zalrotia.lib.mmySql.ZalroTiaHelper

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

object JzUtil {
    fun setUp(context: Context){
        // The database file name is fixed, so every call opens the same store; name is the primary
        // key, so a later insert or replace overwrites the row with that name.
        SqlClass.controlInstance.item_File= ZalroTiaHelper(context,"JzutilFiles.db")
        SqlClass.controlInstance.item_File.exsql("CREATE TABLE IF NOT EXISTS `file` (\n" +
                "    name VARCHAR PRIMARY KEY,\n" +
                "    data      VARCHAR\n" +
                ");\n")
    }
    fun  getHex(url:String,timeout:Int):String?{
        return try{
            var str=""
            val conn= URL(url).openConnection()
            // Here timeout is taken in seconds and converted to milliseconds, and only the connect
            // phase gets it; reads keep the connection's default.
            conn.connectTimeout=timeout*1000
            val input=conn.getInputStream()
            val buffer=ByteArray(8192)
            var length:Int
            input.use {
                while (true){
                    length=input.read(buffer)
                    if(length==-1){
                        break
                    }
                    // Only the first length bytes are read in this pass, so leftover bytes from an
                    // earlier, longer read are never appended.
                    str +=buffer.copyOfRange(0,length).toHex()
                }
            }

            str
        }catch (e:Exception){
            e.printStackTrace()
            null
        }
    }
    fun postRequest(
        url: String,
        timeout: Int,
        dataArray: ByteArray,
        uploadProgress: (Int) -> Unit = {},
        downloadProgress: (Int) -> Unit = {}
    ):String?{
        return try{
            var str=""
            val conn = URL(url).openConnection() as HttpURLConnection
            // Unlike getHex, timeout is used as milliseconds and applies both to connecting and to
            // each read.
            conn.connectTimeout=timeout
            conn.readTimeout=timeout
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.doInput = true
            // The whole request body is written and the output closed before conn.inputStream is
            // read, since reading the response is what completes the exchange.
            ByteArrayInputStream(dataArray).use {
                val ds=DataOutputStream(conn.outputStream)
                val bt=ByteArray(1024)
                val size=it.available()
                var length=it.read(bt)
                var sent=0L
                while (length!=-1){
                    sent+=length
                    ds.write(bt,0,length)
                    // Long arithmetic keeps 100*sent from overflowing; a 2500-byte body in
                    // 1024-byte chunks reports 40, 81 and 100. An empty body never enters the
                    // loop, so size is never zero here.
                    val progress=((100L*sent)/size).toInt()
                    uploadProgress(progress)
                    ds.flush()
                    length=it.read(bt)
                }
                ds.close()
                
            }


            DataInputStream(conn.inputStream).use {
                val bt =ByteArray(1024)
                // The text is decoded once all bytes are in, so no character is split.
                val body=ByteArrayOutputStream()
                var received=0L
                var length=it.read(bt)
                while (length!=-1){
                    received+=length
                    body.write(bt,0,length)
                    // Progress is of the length the server gives; without one none is reported.
                    if(conn.contentLength>0){
                        // received is Long, so the product is Long; with contentLength 3000,
                        // chunks of 1024 give 34, 68, then 100.
                        val progress=((100*received)/conn.contentLength).toInt()
                        downloadProgress(progress)
                    }
                    length=it.read(bt)
                }
                // String(ByteArray) decodes with the platform default charset, which is UTF-8 on
                // Android.
                str=String(body.toByteArray())
            }

            str
        }catch (e: Exception){
            e.printStackTrace()
            null
        }


    }
    fun getRequest(
        url: String,
        timeout: Int,
        downloadProgress: (Int) -> Unit={}
    ):String?{
        return try{
            val conn = URL(url).openConnection() as HttpURLConnection

            conn.connectTimeout=timeout
            conn.readTimeout=timeout

            conn.requestMethod = "GET"

            conn.doInput = true
            val dataArray=ByteArray(1024)
            var str=""
            var received=0L
            DataInputStream(conn.inputStream).use {
                // The text is decoded once all bytes are in, so no character is split.
                val body=ByteArrayOutputStream()
                var length=it.read(dataArray)
                while (length!=-1){

                    received+=length
                    body.write(dataArray,0,length)

                    // Progress is of the length the server gives; without one none is reported.
                    if(conn.contentLength>0){
                        val progress= ((received*100)/conn.contentLength).toInt()
                        downloadProgress(progress)
                    }

                    length=it.read(dataArray)
                }
                str=String(body.toByteArray())
            }
            str
        }catch (e:Exception){
            e.printStackTrace()
            null
        }
    }
    @Throws(IOException::class)
    fun getBytes(inputStream: InputStream):ByteArray {
        val outputStream= ByteArrayOutputStream()
        val dataArray=ByteArray(1024)
        var length=inputStream.read(dataArray)
        while (length!=-1){
            outputStream.write(dataArray,0,length)
            length=inputStream.read(dataArray)
        }
        return  outputStream.toByteArray()
    }
}
