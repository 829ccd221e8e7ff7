/*
 * Shows modal AlertDialogs in the SettingDialog style over an activity held through a weak
 * reference. The dialogs are a progress dialog (plain or with a one-second learning countdown), a
 * problem dialog, and failure or complete dialogs that close themselves after 2000 ms. mDialog,
 * handler and runnable are shared state. ShowFailureDialog and ShowCompleteDialog first dismiss
 * the current dialog and stop the countdown, then Delay reuses the same fields for the
 * auto-dismiss. Those two need an earlier Show call, since they read mDialog. ActivityFinish acts
 * on whichever dialog is current when it is called.
 */
package com.evrevel.ht471a;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.ref.WeakReference;

public class SettingDialog {
	/**
	 * The helper does not keep the activity from being collected; get() returns null once it is.
	 */
	private WeakReference<Activity> mActivity ;
	public AlertDialog mDialog ;
	private Handler handler = null;
	private Runnable runnable ;
	private int Count ;
	private View view ;
	private TextView Msg ;

	public SettingDialog(Activity activity){
		mActivity = new WeakReference<Activity>(activity) ;
	}
	
	public void ShowProcessDialog(boolean tag){
		// tag decides whether back or a touch outside can cancel the dialog.
		mDialog = new AlertDialog.Builder(mActivity.get(), R.style.SettingDialog)
					.setView(R.layout.dialog_process)
					.setCancelable(tag).show();
	}

	/**
	 * Example with times 5: the text shows 5, after 1 s shows 5 again, then 4, 3, and so on. It
	 * keeps ticking below zero until ShowFailureDialog or ShowCompleteDialog removes it, or its
	 * activity is destroyed.
	 */
	public void ShowProcessDialog(int times){
		Count = times ;
		LayoutInflater inflater = (LayoutInflater) mActivity.get().
				getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.dialog_process , null);
		Msg = view.findViewById(R.id.msg);

		String msg = mActivity.get().getResources().getString(R.string.learning) + String.valueOf(times) ;
		Msg.setText(msg);

		mDialog = new AlertDialog.Builder(mActivity.get(), R.style.SettingDialog)
				.setView(view)
				.setCancelable(false).show();

		handler = new Handler();
		runnable = new Runnable() {
			public void run() {
				// The countdown ends with its activity.
				if (mActivity.get() == null || mActivity.get().isDestroyed()) return;
				String msg = mActivity.get().getResources().getString(R.string.learning) + String.valueOf(Count--);
				Msg.setText(msg);
				handler.postDelayed(runnable, 1000);
			}
		};
		handler.postDelayed(runnable , 1000);
	}

	public void ShowProblemDialog(boolean tag){
		mDialog = new AlertDialog.Builder(mActivity.get(), R.style.SettingDialog)
					.setView(R.layout.dialog_problem)
					.setCancelable(tag).show();
	}
	
	public void ShowFailureDialog(){
		if(mDialog.isShowing()) mDialog.dismiss();
		if(handler != null) {
			handler.removeCallbacks(runnable);
			handler =null;
		}
		mDialog = new AlertDialog.Builder(mActivity.get(), R.style.SettingDialog)
		.setView(R.layout.dialog_failure).setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// If the user closes the dialog before 2000 ms, this removes the pending
				// auto-dismiss that Delay set up.
				if(handler != null) {
					handler.removeCallbacks(runnable);
					handler =null; 
				}
			}
		}).show();

		Delay();
	}
	
	public void ShowCompleteDialog(){
		if(mDialog.isShowing()) mDialog.dismiss();
		if(handler != null) {
			handler.removeCallbacks(runnable);
			handler =null;
		}
		mDialog = new AlertDialog.Builder(mActivity.get(), R.style.SettingDialog)
		.setView(R.layout.dialog_complete).setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if(handler != null) {
							handler.removeCallbacks(runnable); 
							handler =null; 
						}
					}
		}).show();
		
		Delay();
	}
	
	public void ActivityFinish(){
		// This replaces the current listener. On a failure or complete dialog, the pending
		// auto-dismiss is then no longer removed on close.
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				 mActivity.get().finish();
			}
		});
	}
	
	private void Delay(){
		handler = new Handler();
		runnable = new Runnable() {
		    public void run() {
	            // The check makes the auto-dismiss do nothing when the dialog is already closed.
	            if(mDialog.isShowing()) {
	            	mDialog.dismiss();
	            }
		    }
		};
		handler.postDelayed(runnable , 2000);
	}
}
