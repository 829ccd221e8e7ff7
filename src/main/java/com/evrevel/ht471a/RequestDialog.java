/*
 * Yes/no prompt activity. It shows the string resource whose id arrives in the MSG extra. Either
 * button returns result code ANS with the answer as a boolean under KEY, then finishes.
 */
package com.evrevel.ht471a;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evrevel.languagesetting.OrangeLanguage;

public class RequestDialog extends AppCompatActivity {

    public static final String KEY = "key" ;
    public static final int ANS = 0x100 ;
    public static final String MSG = "Msg" ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Font size and language are applied before super.onCreate and before the layout is
        // inflated.
        OrangeLanguage.setFontSizeDefaults(this);
        OrangeLanguage.LoadLanguage(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_request);

        Intent intent = getIntent() ;
        int msgId = intent.getIntExtra(MSG,0) ;
        TextView textView = findViewById(R.id.msg);
        textView.setText(msgId) ;
    }

    public void onClickSelect(View view) {
        Intent intent = new Intent() ;

        // A view whose id is neither yes nor no leaves the activity open with no result set.
        switch(view.getId())
        {
            case R.id.yes:
                intent.putExtra(KEY, true);
                setResult(ANS,intent) ;
                finish();
                break;

            case R.id.no:
                intent.putExtra(KEY, false);
                setResult(ANS,intent) ;
                finish();
                break;
        }
    }

}
