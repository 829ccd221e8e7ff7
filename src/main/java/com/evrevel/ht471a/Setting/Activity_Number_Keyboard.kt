/*
 * Collects up to a set number of characters from keys 0 to 9 and A to F. It returns them only when
 * they form a decimal number from 30 to 90. The cap comes from the "number_length" intent extra
 * read in onCreate. onClickKey appends one character per key up to the cap and shows the buffer.
 * onClickAction clears the buffer, cancels, or checks the buffer and returns it under the NUMBER
 * extra with GET_NUMBER as the result code. Unlike the ID keyboard, OK here does not need a full
 * buffer.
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

class Activity_Number_Keyboard : AppCompatActivity() {
    companion object {
        const val NUMBER = "NUMBER"
        /**
         * Used as the result code itself in setResult, so the caller compares resultCode with this
         * value and not with RESULT_OK.
         */
        const val  GET_NUMBER =0x200
    }
    private lateinit var ID_Text: TextView
    private val digits = StringBuffer()
    private var number_length =0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_number_keyboard)
        ID_Text = findViewById(R.id.id_text)
        // Without the extra the cap is 0. Every key press then returns at once, and OK always
        // meets an empty buffer.
        number_length = intent.getIntExtra("number_length", 0)
    }

    //    Touch
    fun onTouchSetting() {
        val keyboard = intArrayOf(
            R.id.key_1
        )
        keyboard.forEach {
            val key = findViewById<ImageView>(it)
            // Returns false, so the key's click still fires after the tint. Saturation is 5 while
            // the key is pressed or moved and 1 on release or cancel.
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
         // With number_length 2, "4" and then "5" fill the buffer, and a third key is ignored.
         // With a cap of 1, a single digit is at most 9, below 30, so OK never closes the screen.
         if(digits.length==number_length)return
         when (v.id) {
             R.id.key_0 -> {
                 digits.append('0')
             }
             R.id.key_1 -> {
                 digits.append('1')
             }
             R.id.key_2 -> {
                 digits.append('2')
             }
             R.id.key_3 -> {
                 digits.append('3')
             }
             R.id.key_4 -> {
                 digits.append('4')
             }
             R.id.key_5 -> {
                 digits.append('5')
             }
             R.id.key_6 -> {
                 digits.append('6')
             }
             R.id.key_7 -> {
                 digits.append('7')
             }
             R.id.key_8 -> {
                 digits.append('8')
             }
             R.id.key_9 -> {
                 digits.append('9')
             }
             R.id.key_A -> {
                 digits.append('A')
             }
             R.id.key_B -> {
                 digits.append('B')
             }
             R.id.key_C -> {
                 digits.append('C')
             }
             R.id.key_D -> {
                 digits.append('D')
             }
             R.id.key_E -> {
                 digits.append('E')
             }
             R.id.key_F -> {
                 digits.append('F')
             }
         }
         // Also runs for an unmatched view id, which shows the buffer again unchanged.
         ID_Text.text =digits
    }
    fun onClickAction(v:View) {
        when(v.id){
            R.id.clear->{
                ID_Text.text=""
                digits.setLength(0)
            }
            R.id.ok->{
                if(digits.toString()=="")return
                // The bounds are inclusive: 30 and 90 pass, while 29 and 91 keep the screen open, as
                // does input that is no decimal number, such as letters or too many digits.
                // Leading zeros count only toward the range, so "045" passes as 45 and is returned
                // as "045".
                val number = digits.toString().toIntOrNull() ?: return
                if(number>90||number<30)return
                val intent = Intent()
                intent.putExtra(NUMBER,digits.toString())
                setResult(GET_NUMBER,intent)
                finish()
            }
            // Leaves without setResult, so the caller gets the default canceled result and no
            // NUMBER extra.
            R.id.cancel->{
                finish()
            }
        }
    }

}
