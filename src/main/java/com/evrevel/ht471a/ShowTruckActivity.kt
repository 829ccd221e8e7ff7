/*
 * Lets the user pick a BLE device, connect to it, and open the home screen once the connection's
 * services are discovered. The first onResume only binds Service_BLE. After that, both
 * onServiceConnected and later onResume calls register mBleCallback and, if a device name was
 * saved, start ScanBindDevice; when that call returns false, they ask the system to turn Bluetooth
 * on. Tapping scan goes straight to the home screen in demo mode. Otherwise it checks runtime
 * permissions, and the scan permission (location below API 31) opens DeviceListActivity, whose
 * chosen device is passed to BleService.connect. mBleCallback then shows or hides the connecting
 * dialog, saves the device, and launches the home screen.
 */
package com.evrevel.ht471a

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.evrevel.bletriggertool.service_ble.DeviceListActivity
import com.evrevel.bletriggertool.service_ble.Service_BLE
import com.evrevel.ht471a.HomeScreen.Activity_HomeScreen
import com.evrevel.ht471a.Setting.Activity_Setting
import com.evrevel.languagesetting.ClassEvent
import com.evrevel.languagesetting.OrangeLanguage
import com.evrevel.languagesetting.util.ViewUtil
import com.evrevel.languagesetting.widget.AppButton
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ShowTruckActivity : AppCompatActivity() {

    companion object {
        private const val DISCOVERY_PROGRESS = 257
        private const val CONNECT_PROGRESS = 256
        /**
         * Result code that onActivityResult treats as a lost link when it comes back from the
         * activity started with LAUNCH_FUNCTION.
         */
        const val RESULT_REMOTE_DISCONNECT = 3
        private const val REQUEST_ENABLE_BT = 2
        /**
         * Same value as REQUEST_ENABLE_BT, so enable-Bluetooth prompts started with this code come
         * back to the REQUEST_ENABLE_BT branch of onActivityResult.
         */
        private const val ENABLE_BT_REQUEST = REQUEST_ENABLE_BT
        /**
         * Request code for the home screen started from onServicesDiscovered; onActivityResult
         * checks its result code.
         */
        private const val LAUNCH_FUNCTION = 257
        const val TAG = "ShowTruckActivity"
        private const val REQUEST_SELECT_DEVICE = 1
        /**
         * True when either the GPS or the network location provider is on; onPermissionGranted
         * only shows a toast, instead of the device list, when this is false.
         */
        fun getLocationEnable(context: Context): Boolean {
            val manager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            return gps || network
        }
    }

    private var scan_relative: RelativeLayout? = null
    private var imageView2: ImageView? = null
    private var scanbutton: AppButton? = null
    private var mConnectProgress: ProgressDialog? = null
    private var mDevice: BluetoothDevice? = null
    /**
     * Set only right after ScanBindDevice returns true, so onPause stops a bind scan once and
     * skips the stop when no scan began.
     */
    private var scanFlag = false
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; onResume falls
     * back to binding while it is null.
     */
    private var BleService: Service_BLE? = null
    /**
     * Holds what bindService returned; onDestroy unbinds only when this is true.
     */
    private var serviceBound = false
    private var mApp: Truck_App? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
        OrangeLanguage.setFontSizeDefaults(this)
        OrangeLanguage.LoadLanguage(this)
        setContentView(R.layout.activity_show_truck)
        // Registered before SetUI runs, so the ClassEvent that SetUI posts reaches this activity's
        // own onStringEvent.
        EventBus.getDefault().register(this)
        SetWindows()
        SetUI()
        touchView()
        // onResume runs after onCreate returns and dereferences this with !!.
        mApp = application as Truck_App
    }

    /**
     * Pressing or dragging on the scan area or the scan button raises imageView2's saturation to
     * 3. Lifting or cancelling resets it to 1, which leaves the colours unchanged.
     */
    fun touchView() {
        scan_relative = findViewById<View>(R.id.scan_relative) as RelativeLayout
        imageView2 = findViewById<View>(R.id.imageView2) as ImageView
        scanbutton = findViewById<View>(R.id.scanbutton) as AppButton
        val views = arrayOf<View?>(scan_relative, scanbutton)
        // Two passes, one for each entry in views.
        for (i in 0..<2) {
            val v = views[i]
            v!!.setOnTouchListener(View.OnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_MOVE || event.action == MotionEvent.ACTION_DOWN) {
                    Log.e("ACTION_MOVE", event.action.toString())
                    val mColorMatrix = ColorMatrix()
                    mColorMatrix.setSaturation(3f)
                    val mColorMatrixFilter = ColorMatrixColorFilter(mColorMatrix)
                    imageView2!!.colorFilter = mColorMatrixFilter
                }
                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    val mColorMatrix = ColorMatrix()
                    mColorMatrix.setSaturation(1f)
                    val mColorMatrixFilter = ColorMatrixColorFilter(mColorMatrix)
                    imageView2!!.colorFilter = mColorMatrixFilter
                }
                // The touch is reported as unhandled, so the views' normal click handling still
                // runs after the tint changes.
                false
            })
        }
    }

    /**
     * Lays the content out under a hidden navigation bar in sticky immersive mode; this is applied
     * only from API 21.
     */
    private fun SetWindows() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val flags: Int =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            window.decorView.systemUiVisibility = flags
        }
    }

    /**
     * Also runs after onConfigurationChanged. Posting the ClassEvent makes onStringEvent relabel
     * every view under the content view in the loaded language.
     */
    private fun SetUI() {
        val toolbar = findViewById<View>(R.id.toobar_show_truck) as Toolbar
        toolbar.setTitle(R.string.select_device)
        setSupportActionBar(toolbar)
        OrangeLanguage.LoadLanguage(this)
        val event = ClassEvent()
        event.msg = "do it"
        EventBus.getDefault().post(event)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // setContentView builds a new view tree, so SetUI has to install the toolbar as the action
        // bar again and relabel it.
        setContentView(R.layout.activity_show_truck)
        SetUI()
    }

    /**
     * On the first resume only the bind starts, and onServiceConnected does the scan setup. Later
     * resumes with a bound service register the callback again and restart the bind scan that
     * onPause stopped.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        if (BleService != null) {
            BleService!!.setScanCallback(mBleCallback)
            //scan bind device
            if (mApp!!.loadTruckBleName() != null) {
                mApp!!.CheckFileFolder()
                // A false return is treated as Bluetooth being off; the system prompt's answer
                // arrives in the REQUEST_ENABLE_BT branch of onActivityResult.
                if (!BleService!!.ScanBindDevice(mApp!!.loadTruckBleName())) {
                    // Start BT enable request
                    val enableBTIntent =
                        Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    startActivityForResult(enableBTIntent, ENABLE_BT_REQUEST)
                } else {
                    scanFlag = true
                }
            }
        } else {
            Service_init()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_home_screen, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val settings = menu.findItem(R.id.action_home_screen)
        // The item with id action_home_screen is always hidden on this screen.
        settings.isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId

        if (id == R.id.action_settings) {
            startActivity(Intent(this, Activity_Setting::class.java))
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        //stop scan bind device
        if (scanFlag) {
            // BleService is set here, because scanFlag only becomes true after a ScanBindDevice
            // call on it returned true.
            BleService!!.StopScanBindDevice()
            scanFlag = false
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy()")
        // The null-safe call covers a service that never connected.
        BleService?.StopScanBindDevice()
        // Unbinding is done whenever Service_init bound, connected or not.
        if (serviceBound) unbindService(mServiceConnection)
        EventBus.getDefault().unregister(this)
    }

    //gets called when we post the message
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStringEvent(event: ClassEvent) {
        Log.d("test", "LangeChangeActivity got message:$event")
        ViewUtil.updateViewLanguage(findViewById(android.R.id.content))
        val toolbar = findViewById<View>(R.id.toobar_show_truck) as Toolbar
        toolbar.setTitle(R.string.select_device)
    }

    /**
     * In demo mode this skips Bluetooth entirely and replaces this screen with the home screen.
     * Otherwise the permission checks lead to the device list.
     */
    fun onClickScan(v: View?) {
        if (PublicBeans.demo) {
            this.startActivity(
                Intent(
                    this,
                    Activity_HomeScreen::class.java
                )
            )
            finish()
        } else {
            checkPermissions()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 12 from checkPermissions is handled. Each granted entry is forwarded,
        // denied ones are ignored, and an empty result does nothing.
        if (requestCode == 12 && grantResults.size > 0) {
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permissions[i])
                }
            }
        }
    }

    /**
     * Permissions already granted are acted on at once, and the rest are requested in one batch,
     * so each grant reaches onPermissionGranted by one path or the other. Example on API 31 with
     * only location granted: location reaches onPermissionGranted but matches no branch there, and
     * the storage, scan and connect permissions are requested.
     */
    private fun checkPermissions() {
        var REQUEST_PERMISSIONS = arrayOf<String?>(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        // From API 31 the Bluetooth scan and connect permissions are checked as well.
        if (Build.VERSION.SDK_INT >= 31) {
            REQUEST_PERMISSIONS = arrayOf<String?>(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        }
        val permissionsNeeded: MutableList<String?> = ArrayList()
        for (permission in REQUEST_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    permission!!
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                onPermissionGranted(permission)
            } else {
                permissionsNeeded.add(permission)
            }
        }
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(
                this, permissionsNeeded
                    .toTypedArray<String?>(), 12
            )
        }
    }

    /**
     * Maps one granted permission to its action: the scan key opens the device list, storage
     * prepares the app's folders, and any other permission does nothing.
     */
    private fun onPermissionGranted(permission: String?) {
        when (permission) {
            // The list opens for BLUETOOTH_SCAN on API 31+ and for ACCESS_FINE_LOCATION below,
            // so once a pass. Nothing opens if the service is not bound yet.
            (if (Build.VERSION.SDK_INT >= 31) Manifest.permission.BLUETOOTH_SCAN else Manifest.permission.ACCESS_FINE_LOCATION) -> if (getLocationEnable(
                    this
                )
            ) {
                if (BleService != null) {
                    //start device choice list
                    val serverIntent = Intent(
                        this
                        , DeviceListActivity::class.java
                    )
                    startActivityForResult(serverIntent, REQUEST_SELECT_DEVICE)
                }
            } else {
                // With location off only this toast appears, and the user has to tap scan again
                // after turning location on.
                Toast.makeText(
                    this, resources.getString(R.string.enable_location_msg),
                    Toast.LENGTH_LONG
                ).show()
            }

            Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                mApp!!.CheckFileFolder()
            }

            else -> {}
        }
    }

    private fun Service_init() {
        val bindIntent =
            Intent(this, Service_BLE::class.java)
        // BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
        // mServiceConnection.onServiceConnected.
        serviceBound = bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE)
    }

    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(
            className: ComponentName,
            rawBinder: IBinder
        ) {
            // The binder is cast to Service_BLE's LocalBinder, which assumes the service runs in
            // this process.
            BleService = (rawBinder as Service_BLE.LocalBinder).getService()
            // Repeats the onResume setup, because on the first resume BleService was still null
            // and only the bind was started.
            BleService!!.setScanCallback(mBleCallback)
            Log.d(TAG, "onServiceConnected mService= $BleService")
            //scan bind device
            if (mApp!!.loadTruckBleName() != null) {
                mApp!!.CheckFileFolder()
                if (!BleService!!.ScanBindDevice(mApp!!.loadTruckBleName())) {
                    // Start BT enable request
                    val enableBTIntent =
                        Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    startActivityForResult(enableBTIntent, ENABLE_BT_REQUEST)
                } else {
                    scanFlag = true
                }
            }
        }

        override fun onServiceDisconnected(classname: ComponentName) {
            // Only the reference is cleared; serviceBound stays true, so onDestroy still unbinds.
            BleService = null
        }
    }

    /**
     * runOnUiThread lets the BLE callbacks call this from any thread. Showing always builds a new
     * dialog into mConnectProgress. Hiding dismisses the dialog stored last, and does nothing if
     * none was ever shown.
     */
    private fun ShowConnectProgress(show: Boolean) {
        runOnUiThread(Runnable {
            if (show) {
                mConnectProgress =
                    ProgressDialog(this@ShowTruckActivity, R.style.ProcessDialog)
                mConnectProgress!!.setMessage(getString(R.string.connecting))
                mConnectProgress!!.isIndeterminate = true
                mConnectProgress!!.setCancelable(false)
                mConnectProgress!!.show()
            } else if (mConnectProgress != null) mConnectProgress!!.dismiss()
        })
    }

    private val mBleCallback: Service_BLE.Callback =
        object : Service_BLE.Callback {
            override fun onConnecting() {
                ShowConnectProgress(true)
            }

            override fun onWriteSuccess(characteristic: BluetoothGattCharacteristic) {
                //do nothing
            }

            // Discovering services counts as a finished connection. The device address is passed
            // to saveTruckBleName (onResume hands loadTruckBleName to ScanBindDevice), the device
            // name becomes the serial number, a UID is created, and the home screen opens.
            override fun onServicesDiscovered() {
                mApp!!.saveTruckBleName(BleService!!.mBluetoothDeviceAddress)
                PublicBeans.serialNumber = BleService!!.mBluetoothDeviceName
                MysqDatabase.create_UID(Truck_App.getInstance)

                mApp!!.RecordBluetoothStatus(true)
                //start service ok
                val i = Intent(
                    this@ShowTruckActivity,
                    Activity_HomeScreen::class.java
                )
                // mDevice is only set when a device was picked from the list, so this extra is
                // null when the link came from a bind scan.
                i.putExtra("Chosen Device", mDevice)
                // Started for a result so that a RESULT_REMOTE_DISCONNECT from the home screen
                // comes back to onActivityResult.
                startActivityForResult(i, LAUNCH_FUNCTION)
                ShowConnectProgress(false)
            }

            override fun onNewRssi(rssi: Int) {
                //do nothing
            }


            override fun onNotify(characteristic: BluetoothGattCharacteristic) {
                //do nothing
            }

            override fun onConnectFail(fail: String) {
                ShowConnectProgress(false)
                // The service's failure text is appended after the localized disconnected message.
                showMessage(getString(R.string.disconnected) + "  " + fail)
            }

            override fun onDisConnected() {
                ShowConnectProgress(false)
                val message = getString(R.string.disconnected)
                showMessage(message)
            }
        }

    private fun showMessage(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_SELECT_DEVICE     //When the DeviceListActivity return, with the selected device address
            -> if (resultCode == Activity.RESULT_OK && data != null) {
                val device =
                    data.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // mDevice is fetched again from the default adapter by the chosen address, while
                // the parcelled object itself is passed to connect.
                mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device!!.address)
                Log.d(TAG, "... onActivityResultdevice.address==" + mDevice + "mserviceValue" + BleService)
                // Progress and the outcome of the connection come back through mBleCallback.
                BleService!!.connect(device)
            }

            REQUEST_ENABLE_BT                 // When the request to enable Bluetooth returns
            -> if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(this, "Bluetooth has turned on ", Toast.LENGTH_SHORT).show()
            } else {
                // User did not enable Bluetooth or an error occurred
                Log.d(TAG, "BT not enabled")
                Toast.makeText(this, "Problem in BT Turning ON ", Toast.LENGTH_SHORT)
                    .show()
                // Refusing the enable prompt, or a failure while enabling, closes this screen.
                finish()
            }

            // RESULT_REMOTE_DISCONNECT runs the same path as a dropped link, hiding the dialog and
            // showing the disconnected toast; any other result code is ignored.
            LAUNCH_FUNCTION -> when (resultCode) {
                RESULT_REMOTE_DISCONNECT -> {
                    this@ShowTruckActivity.mBleCallback.onDisConnected()
                }
            }

            else -> {}
        }
    }
}
