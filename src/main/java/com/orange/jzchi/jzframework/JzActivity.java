package com.orange.jzchi.jzframework;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The framework's base activity: the one created or resumed last is the running one, which the
 * framework's helpers reach through getControlInstance().getRootActivity().
 */
public class JzActivity extends AppCompatActivity {
    private static JzActivity running;

    public static JzActivity getControlInstance() {
        return running;
    }

    public Activity getRootActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        running = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = this;
    }
}
