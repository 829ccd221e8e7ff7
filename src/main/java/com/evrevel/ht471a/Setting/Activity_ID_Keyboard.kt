/*
 * Collects a fixed-length string from keys 0 to 9 and A to F and returns it to the calling
 * activity. The length comes from the "id_length" intent extra read in onCreate. onClickKey
 * appends one character per key until that length is reached and shows the buffer in the text
 * view. onClickAction clears the buffer, cancels, or, once the buffer is full, returns it under
 * the ID extra with GET_ID as the result code.
 */
package com.evrevel.ht471a.Setting

import android.content.Intent
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.evrevel.ht471a.R

class Activity_ID_Keyboard : AppCompatActivity() {
    companion object {
        const val ID = "ID"
        /**
         * Passed to setResult as the result code itself, so the caller checks resultCode against
         * this value and not against RESULT_OK.
         */
        const val  GET_ID =0x100
    }
    private lateinit var ID_Text: TextView
    private var id_length = 0
    private  val id = StringBuffer()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_id_keyboard)
        ID_Text = findViewById(R.id.id_text)
        // A missing extra gives 0. Then onClickKey returns at once on every key, so nothing can be
        // typed, and OK returns an empty string.
        id_length = intent.getIntExtra("id_length", 0)
    }

    //    Touch
    fun onTouchSetting() {
        val keyboard = intArrayOf(
            R.id.key_1
        )
        keyboard.forEach {
            val key = findViewById<ImageView>(it)
            // Returning false leaves the event unconsumed, so the key's click handling still runs
            // after the tint changes. Saturation is 5 while the key is pressed or moved and 1
            // again on release or cancel.
            key.setOnTouchListener { view, event ->
                Log.e("mEnter", event.action.toString() )
                if (event.action == MotionEvent.ACTION_MOVE || event.action == MotionEvent.ACTION_DOWN) {
                    val matrix = ColorMatrix()
                    matrix.setSaturation(5F)
                    key.colorFilter = ColorMatrixColorFilter(matrix)
                }
                if(event.action == MotionEvent.ACTION_UP||event.action == MotionEvent.ACTION_CANCEL){
                    val matrix = ColorMatrix()
                    matrix.setSaturation(1F)
                    key.colorFilter = ColorMatrixColorFilter(matrix)
                }
                false
            }
        }
    }

     fun onClickKey(v:View) {
         // With id_length 4, the fourth key fills the buffer and later keys are dropped until
         // Clear is pressed.
         if(id.length==id_length)return
         when (v.id) {
             R.id.key_0 -> {
                 id.append('0')
             }
             R.id.key_1 -> {
                 id.append('1')
             }
             R.id.key_2 -> {
                 id.append('2')
             }
             R.id.key_3 -> {
                 id.append('3')
             }
             R.id.key_4 -> {
                 id.append('4')
             }
             R.id.key_5 -> {
                 id.append('5')
             }
             R.id.key_6 -> {
                 id.append('6')
             }
             R.id.key_7 -> {
                 id.append('7')
             }
             R.id.key_8 -> {
                 id.append('8')
             }
             R.id.key_9 -> {
                 id.append('9')
             }
             R.id.key_A -> {
                 id.append('A')
             }
             R.id.key_B -> {
                 id.append('B')
             }
             R.id.key_C -> {
                 id.append('C')
             }
             R.id.key_D -> {
                 id.append('D')
             }
             R.id.key_E -> {
                 id.append('E')
             }
             R.id.key_F -> {
                 id.append('F')
             }
         }
         // Also runs for an unmatched view id, which only shows the unchanged buffer again.
         ID_Text.text =id
    }
    fun onClickAction(v:View) {
        when(v.id){
            R.id.clear->{
                ID_Text.text=""
                id.setLength(0)
            }
            R.id.ok->{
                // OK is ignored until the buffer is full. Because onClickKey never goes past
                // id_length, a full buffer holds exactly id_length characters.
                if(id.length<id_length)return
                val intent = Intent()
                intent.putExtra(ID,id.toString())
                setResult(GET_ID,intent)
                finish()
            }
            // Finishes without setResult, so the caller gets the default canceled result and no ID
            // extra.
            R.id.cancel->{
                finish()
            }
        }
    }

}
