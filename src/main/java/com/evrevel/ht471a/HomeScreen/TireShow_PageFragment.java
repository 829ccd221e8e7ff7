/*
 * Shows up to sixteen tire tiles, each a frame in the inflated layout, and refreshes their
 * pressure, temperature, signal-lost overlay and alarm styling from a Truck_Info. SetUi binds the
 * frames and reads the unit choices from the TPMS_Setting preferences into static fields that the
 * later updates read. The update methods take a tire number, shift it to a frame slot for truck
 * type 1, and post the view changes to the UI thread. They return early when the fragment has no
 * activity. onTireUnitChange re-reads one unit and, when given a truck, redraws every enabled
 * tire.
 */
package com.evrevel.ht471a.HomeScreen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evrevel.ht471a.R;
import com.evrevel.ht471a.SettingDialog;
import com.evrevel.ht471a.Truck_App;
import com.evrevel.orange_tpms_library.HT430BLE.Truck_Info;

public class TireShow_PageFragment extends Fragment{
    public static final String TAG = "TireShow_PageFragment";
    /**
     * Slots 1 to 16 hold the tire frames bound in SetUi, and slot 0 stays null so a tire number
     * can index the array directly. Every update method reads from it, so none may run before
     * onCreateView.
     */
    public FrameLayout [] mFrameLayout = new FrameLayout[17];
    public View view;
    public SharedPreferences pref;
    public static final String PRE_UNIT="pre_unit",TEM_UNIT="tem_unit";
    public final static String KPA_UNIT="kpa_unit",PSI_UNIT="psi_unit",BAR_UNIT="bar_unit";
    public final static String C_UNIT="c_unit",F_UNIT="f_unit";
    /**
     * Kilopascals per display unit. A pressure value is divided by the ratio, so 689 / 6.89 shows
     * as 100.0 psi and 250 / 100 shows as 2.5 bar.
     */
    public final static double kpa_unit_rat=1,psi_unit_rat=6.89,bar_unit_rat=100;
    /**
     * Static, so these unit choices are shared by every instance. onTireUnitChange sets them and
     * the display methods read them; the ids are string resources used as unit labels.
     */
    public static int pre_unit_id, tem_unit_id;
    public static double pre_unit_rat;
    public static String pre_unit,tem_unit;
    public LayoutInflater Inflater;
    /**
     * Captured once when the view is created. The alarm methods pick portrait or landscape
     * backgrounds from it and set none for any other value.
     */
    public int ScreenConfiguration;
    public SettingDialog mDialog=null;
    private Activity_HomeScreen Home_Screen;
    private Truck_App mApp;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView");
        Inflater=inflater;
        view = inflater.inflate(R.layout.fragment_slidescreen_trucktireshow_page,container,false);
        ScreenConfiguration = getResources().getConfiguration().orientation; //get layout orientation status
        // SetUi finds the tire frames inside view, so it must run after the inflate above.
        SetUi();
        mDialog=new SettingDialog(getActivity());
        return view;
    }
    /**
     * Relies on onCreateView having created mDialog; until then mDialog is null.
     */
    public void setShowProblemDialog(){
        mDialog.ShowProblemDialog(true);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate");
    }

    public void onSaveInstanceState(Bundle savedState) {
        Log.d(TAG,"onSaveInstanceState: ");
    }

    public void SetUi() {
        mFrameLayout[1] = view.findViewById(R.id.Tire_view1);
        mFrameLayout[2] = view.findViewById(R.id.Tire_view2);
        mFrameLayout[3] = view.findViewById(R.id.Tire_view3);
        mFrameLayout[4] = view.findViewById(R.id.Tire_view4);
        mFrameLayout[5] = view.findViewById(R.id.Tire_view5);
        mFrameLayout[6] = view.findViewById(R.id.Tire_view6);
        mFrameLayout[7] = view.findViewById(R.id.Tire_view7);
        mFrameLayout[8] = view.findViewById(R.id.Tire_view8);
        mFrameLayout[9] = view.findViewById(R.id.Tire_view9);
        mFrameLayout[10] = view.findViewById(R.id.Tire_view10);
        mFrameLayout[11] = view.findViewById(R.id.Tire_view11);
        mFrameLayout[12] = view.findViewById(R.id.Tire_view12);
        mFrameLayout[13] = view.findViewById(R.id.Tire_view13);
        mFrameLayout[14] = view.findViewById(R.id.Tire_view14);
        mFrameLayout[15] = view.findViewById(R.id.Tire_view15);
        mFrameLayout[16] = view.findViewById(R.id.Tire_view16);

        // Loaded before the two calls below because they read the stored units from pref.
        pref = getActivity().getSharedPreferences("TPMS_Setting", Context.MODE_PRIVATE);
        // A null truck makes onTireUnitChange update only the static unit fields and return
        // without redrawing any tile.
        onTireUnitChange(null,PRE_UNIT);
        onTireUnitChange(null,TEM_UNIT);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e(TAG,"onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG,"onDestroy");
    }

    public void onClickTire(View v) {

    }

    /**
     * Shows the frame of each enabled tire with the current unit labels and hides the rest.
     * INVISIBLE keeps a hidden frame's space in the layout.
     */
    public void onPositionChange(final Truck_Info mTruck) {
        // A detached fragment has no activity to post to, so the update is dropped.
        if(getActivity() == null)return;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                for (int i = 1; i < 17; i++) {
                    if (mTruck.Tire[i].enable) {
                        mFrameLayout[i].setVisibility(View.VISIBLE);
                        ((TextView)mFrameLayout[i].findViewById(R.id.tire_tpms_unit)).setText(pre_unit_id);
                        ((TextView)mFrameLayout[i].findViewById(R.id.tire_tem_unit)).setText(tem_unit_id);
                    } else {
                        mFrameLayout[i].setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Writes one tire's pressure and temperature into its frame after removing the signal-lost
     * overlay and any alarm styling the tire no longer has.
     */
    public void onTireChange(final Truck_Info mTruck, int i) {
        // For truck type 1, every tire number except 1 moves up two slots, so tire 2 goes to frame
        // 4. Type 2 and other types use the number unchanged.
        if(mTruck.ThisTruck==1){
            if(i!=1){i+=2;}
        }
        else if(mTruck.ThisTruck==2){

        }
        if(getActivity() == null){return;}

        final int position=i;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                double tem,pre;
                tem = mTruck.Tire[position].getTire_tem();
                pre = mTruck.Tire[position].getTire_pre();
                // This is the overlay that onTireOdd adds. It is removed only while shown, so
                // fresh data clears the signal-lost mark.
                View v=mFrameLayout[position].findViewById(R.id.Tire_odd);
                if(v!=null && v.isShown()){
                    mFrameLayout[position].removeView(v);
                }
                // This code already runs on the UI thread, so runOnUiThread runs the release step
                // at once, before the values are written.
                onTireAlarmReleased(mTruck, position);
                // kPa shows whole numbers, while psi and bar show one decimal: 250 kPa displays as
                // 250, or as 2.5 in bar.
                if (pre_unit.equals(KPA_UNIT))
                    ((TextView)mFrameLayout[position].findViewById(R.id.tire_tpms_text)).setText(String.format("%.0f",pre/ pre_unit_rat));
                else
                    ((TextView)mFrameLayout[position].findViewById(R.id.tire_tpms_text)).setText(String.format("%.1f",pre/ pre_unit_rat));
                ((TextView)mFrameLayout[position].findViewById(R.id.tire_tpms_unit)).setText(pre_unit_id);

                // Temperature is treated as Celsius, and for Fahrenheit 30 becomes 30*9/5+32 = 86.
                // An unknown unit leaves the old text in place.
                if (tem_unit.equals(C_UNIT))
                    ((TextView)mFrameLayout[position].findViewById(R.id.tire_tem_text)).setText(String.format("%.0f",tem));
                else if (tem_unit.equals(F_UNIT))
                    ((TextView)mFrameLayout[position].findViewById(R.id.tire_tem_text)).setText(String.format("%.0f",tem*9/5+32) );
                ((TextView)mFrameLayout[position].findViewById(R.id.tire_tem_unit)).setText(tem_unit_id);
            }
        });
    }
    /**
     * Re-reads the setting named by key, either PRE_UNIT or TEM_UNIT; any other key changes
     * nothing. A stored value that matches no case updates the unit string but keeps the previous
     * id and ratio.
     */
    public void onTireUnitChange(final Truck_Info mTruck, String key) {
        switch (key){
            case PRE_UNIT:
                // Falls back to kPa, and to Celsius below, when no choice has been stored.
                pre_unit = pref.getString(PRE_UNIT,KPA_UNIT);
                switch (pre_unit) {
                    case KPA_UNIT:
                        pre_unit_id = R.string.kpa;
                        pre_unit_rat = kpa_unit_rat;

                        break;
                    case PSI_UNIT:
                        pre_unit_id = R.string.psi;
                        pre_unit_rat = psi_unit_rat;
                        break;
                    case BAR_UNIT:
                        pre_unit_id = R.string.bar;
                        pre_unit_rat = bar_unit_rat;
                        break;
                }
                break;

            case TEM_UNIT:
                tem_unit = pref.getString(TEM_UNIT,C_UNIT);
                switch (tem_unit) {
                    case C_UNIT:
                        tem_unit_id = R.string.Celsius;
                        break;
                    case F_UNIT:
                        tem_unit_id = R.string.Fahrenheit;
                        break;
                }
                break;
        }
        if(mTruck==null){return;}
        onPositionChange(mTruck);
        // Walks frame slots 1 to 16 and passes each enabled tire on by tire number, undoing the
        // type 1 shift that onTireChange and onTireOdd apply: slot 5 gives j = 3, which they move
        // back to slot 5.
        for (int i = 1, j; i < 17; i++) {
            if(mTruck.ThisTruck==1){
                if(i>3){j=i-2;}
                else{j=i;}
            }
            else{
                j=i;
            }
            if (mTruck.Tire[i].enable) {
                // Tires flagged init go to onTireOdd, which blanks their values instead of showing
                // a reading.
                if(mTruck.Tire[i].init==false) {
                    onTireChange(mTruck, j);
                }
                else{
                    onTireOdd(mTruck,j);
                }
            }
        }
    }



    /**
     * Marks a tire as lacking data. It blanks the values while init is set and adds the
     * signal-lost overlay when the tire is enabled but has no signal.
     */
    public void onTireOdd(final Truck_Info mTruck, int i) {
        if(mTruck.ThisTruck==1){
            if(i!=1){i+=2;}
        }
        else if(mTruck.ThisTruck==2){

        }
        if(getActivity() == null){return;}

        final int position=i;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if(mTruck.Tire[position].init){
                    ((TextView)mFrameLayout[position].findViewById(R.id.tire_tpms_text)).setText("");
                    ((TextView)mFrameLayout[position].findViewById(R.id.tire_tem_text)).setText("");
                }
                if(mTruck.Tire[position].signal==false && mTruck.Tire[position].enable) {
                    // The overlay is added only when the frame has none, so repeated calls do not
                    // stack copies.
                    if(mFrameLayout[position].findViewById(R.id.Tire_odd)==null) {
                        FrameLayout layout = (FrameLayout)((LayoutInflater)getActivity().
                                getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                                inflate(R.layout.home_screen_tire_odd,null);
                        mFrameLayout[position].addView(layout);
                    }
                }
            }
        });
    }
    /**
     * Applies styling for each raised alarm flag: red text and alarm icons for pressure and
     * temperature, and the battery icon. It never clears styling; onTireAlarmReleased does that.
     */
    public void onTireAlarm(final Truck_Info mTruck, int i) {
        if(mTruck.ThisTruck==1){
            if(i!=1){i+=2;}
        }
        else if(mTruck.ThisTruck==2){

        }
        if(getActivity() == null){return;}
        final int position=i;
        getActivity().runOnUiThread(new Runnable()
        {
            public void run() {
                if (mTruck.Tire[position].pre_alarm || mTruck.Tire[position].tem_alarm
                || mTruck.Tire[position].battery_alarm) {
                    if(ScreenConfiguration==Configuration.ORIENTATION_PORTRAIT) {
                        mFrameLayout[position].setBackgroundResource(R.drawable.portrait_btn_001_h);
                    }
                    else if(ScreenConfiguration==Configuration.ORIENTATION_LANDSCAPE) {
                        mFrameLayout[position].setBackgroundResource(R.drawable.landscape_btn_001_h);
                    }
                }
                if (mTruck.Tire[position].pre_alarm) {
                    ((ImageView)mFrameLayout[position].findViewById(R.id.tire_tpms))
                            .setImageResource(R.drawable.portrait_icon_002_h);
                    ((TextView)mFrameLayout[position].findViewById(R.id.tire_tpms_text))
                            .setTextColor(Color.RED);
                    ((TextView)mFrameLayout[position].findViewById(R.id.tire_tpms_unit))
                            .setTextColor(Color.RED);
                }
                if (mTruck.Tire[position].tem_alarm) {
                    ((ImageView)mFrameLayout[position].findViewById(R.id.tire_tem))
                            .setImageResource(R.drawable.portrait_icon_003_h);
                    ((TextView)mFrameLayout[position].findViewById(R.id.tire_tem_text))
                            .setTextColor(Color.RED);
                    ((TextView)mFrameLayout[position].findViewById(R.id.tire_tem_unit))
                            .setTextColor(Color.RED);
                }
                if (mTruck.Tire[position].battery_alarm) {
                    mFrameLayout[position].findViewById(R.id.tire_battery)
                            .setVisibility(View.VISIBLE);
                }
            }
        });

    }
    /**
     * Unlike the other update methods, this takes an already mapped frame slot. It resets the
     * styling of each alarm that is clear, and the normal background returns only when all three
     * are clear.
     */
    public void onTireAlarmReleased(final Truck_Info mTruck, int i) {
        if(getActivity() == null){return;}
        final int position=i;
        getActivity().runOnUiThread(new Runnable()
        {
            public void run() {
                if (!mTruck.Tire[position].pre_alarm && !mTruck.Tire[position].tem_alarm
                        && !mTruck.Tire[position].battery_alarm) {
                    if(ScreenConfiguration==Configuration.ORIENTATION_PORTRAIT) {
                        mFrameLayout[position].setBackgroundResource(R.drawable.portrait_btn_001_n);
                    }
                    else if(ScreenConfiguration==Configuration.ORIENTATION_LANDSCAPE) {
                        mFrameLayout[position].setBackgroundResource(R.drawable.landscape_btn_001_n);
                    }
                }
                if (!mTruck.Tire[position].pre_alarm) {
                    ((ImageView)mFrameLayout[position].findViewById(R.id.tire_tpms))
                            .setImageResource(R.drawable.portrait_icon_002_n);
                    ((TextView)mFrameLayout[position].findViewById(R.id.tire_tpms_text))
                            .setTextColor(Color.WHITE);
                    ((TextView)mFrameLayout[position].findViewById(R.id.tire_tpms_unit))
                            .setTextColor(Color.WHITE);
                }
                if (!mTruck.Tire[position].tem_alarm) {
                    ((ImageView)mFrameLayout[position].findViewById(R.id.tire_tem))
                            .setImageResource(R.drawable.portrait_icon_003_n);
                    ((TextView)mFrameLayout[position].findViewById(R.id.tire_tem_text))
                            .setTextColor(Color.WHITE);
                    ((TextView)mFrameLayout[position].findViewById(R.id.tire_tem_unit))
                            .setTextColor(Color.WHITE);
                }
                if (!mTruck.Tire[position].battery_alarm) {
                    mFrameLayout[position].findViewById(R.id.tire_battery)
                            .setVisibility(View.INVISIBLE);
                }
            }
        });

    }


}
