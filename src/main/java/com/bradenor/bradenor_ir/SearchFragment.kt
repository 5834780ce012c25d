/*
 * Runs a Bluetooth LE search screen that finds a remote control, connects to it and then decides
 * where to navigate. onResume checks location services and location permission, and startScanning
 * checks that Bluetooth is on before starting scanRcuAdvertiser. The first device it reports goes
 * to connectToDevice, which starts a timed connection attempt; rciDelegate turns the result into
 * onRcuConnected or a reload of this screen. After connecting, a checkmark animation ends in
 * onAnimationFinished, which fetches the latest software version and opens either the firmware
 * upgrade or the brand list. The flags scanning, connecting and connected are shared by all these
 * paths, and showStatus is the one place that stops a running scan.
 */
package com.bradenor.bradenor_ir

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bradenor.ble.ScanRcuAdvertise
import com.bradenor.rapilibrary.RciDelegate
import kotlinx.android.synthetic.main.fragment_search.*
import org.jetbrains.anko.alert
import org.json.JSONObject
import java.net.URL

class SearchFragment : BaseFragment() {
    companion object {
        internal val TAG = "com.bradenor.bradenor_ir"
    }

    /**
     * Set by rciDelegate on STATE_CONNECTED and cleared on disconnect. onResume resets this flag
     * and connecting before each new search.
     */
    private var connected: Boolean = false
    private var scanning = false
    private var connecting: Boolean = false
    /**
     * Non-null while a Bluetooth-off dialog has been created. ensureBluetoothEnabled uses it to
     * avoid stacking dialogs, and stateReceiver clears it when the adapter turns on.
     */
    private var bleOffPopup : DialogInterface? = null
    private var locationOffPopup : DialogInterface? = null
    /**
     * Holds only the connection timeout posted by connectToDevice, so onPause can drop everything
     * queued here at once.
     */
    private val handler: Handler = Handler()
    /**
     * Starts true and gates startScanning. checkLocationPermission and onRequestPermissionsResult
     * update it.
     */
    private var permissionGranted = true
    private var bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    /**
     * Registered in onCreateView and unregistered in onDestroy, so it can fire while another
     * screen is shown.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                try {
                    Log.d(TAG, "Bluetooth state changed to: ${bluetoothAdapter?.state}")

                    if (BluetoothAdapter.STATE_ON == bluetoothAdapter?.state) {
                        // A scan restarts only when this fragment is the activity's current
                        // screen; otherwise the dialog is left as it is.
                        if (mainActivity != null && mainActivity?.currentFragment == this@SearchFragment) {
                            bleOffPopup?.dismiss()
                            bleOffPopup = null
                            startScanning()
                        }
                    } else if (BluetoothAdapter.STATE_OFF == bluetoothAdapter?.state) {
                        // still WAIT , but show please go to settings and enable BLE
                        ensureBluetoothEnabled(bluetoothAdapter)
                    }
                }
                catch (e: Exception) {
                    Log.e(TAG,"error receiving bluetooth adapter state: " + e)
                }
            }
        }
    }

    /**
     * Every device found is passed to connectToDevice, whose flags turn repeat reports into
     * no-ops. The model and version fields read later in onRcuConnected come from this object.
     */
    private val scanRcuAdvertiser =  object : ScanRcuAdvertise() {
        override fun onScanningFound(device: BluetoothDevice) {
            this@SearchFragment.connectToDevice(device)
        }

        override fun onScanningFailed(errorCode: Int) {
            // An already-running scan is not a failure, so scanning stays true and the UI
            // animation keeps going.
            if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                Log.d(TAG, "Scan already started!")
            }
            else {
                Log.d(TAG, "Scan Failed: $errorCode")
                mainActivity?.runOnUiThread{
                    statusLabel
                        .text = resources.getString(R.string.statusScanFailed, errorCode.toString())
                    gfxView?.cancelArc()
                }
                // Clearing the flag lets the next startScanning call start a new scan.
                scanning = false
            }
        }
    }

    /**
     * Installed in connectToDevice just before connect, so only connection attempts made here
     * reach these callbacks.
     */
    private val rciDelegate = object : RciDelegate {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {    // we have been disconnect after successful connection
                mainActivity?.runOnUiThread{
                    try {
                        mainActivity?.navController?.apply{
                            // Any disconnect, including one during a failed attempt, reloads this
                            // screen through its self action so the search starts over. The catch
                            // covers the case where the fragment is already gone.
                            navigate(this, R.id.searchFragment, R.id.action_searchFragment_self, null)
                        }
                    }
                    catch (e: Exception) {
                        Log.d(TAG, "fragment already left, ... : " + e)
                    }
                }
                connected = false
            }
            else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Called before connected is set, because onRcuConnected returns early once
                // connected is true.
                onRcuConnected()
                connected = true
            }
        }
    }

    private fun connectToDevice(device: BluetoothDevice) {
        // Allows one attempt at a time and only while the fragment is attached, since resources
        // are read below.
        if (!connecting && !connected && isAdded) {
            // showStatus also stops the running scan, so scanning ends before the connection
            // starts.
            showStatus(resources.getString(R.string.statusConnecting))
            mainActivity?.rci?.delegate = rciDelegate

            connecting = true

            // start timeout
            val timeout = Runnable{
                if (!connected) {
                    Log.d(TAG, "Timeout: Connection could not be established!")
                    mainActivity?.runOnUiThread{
                        startScanning()
                    }
                    connecting = false
                }
            }
            // If no STATE_CONNECTED arrives within 7000 ms, the timeout restarts scanning and
            // clears connecting. It is removed in onPause. After a successful connection it still
            // runs but does nothing, because connected is true.
            handler.postDelayed(timeout, 7000)  // give up connecting after 7 secs

            // trigger connection
            mainActivity?.rci?.connect(device)
        }
    }

       /*
        * We need to check if bluetooth adapter exists
        * and is enabled
        */
    private fun ensureBluetoothEnabled(adapter: BluetoothAdapter?): Boolean {
        // Returns false with no UI when the device has no adapter. When the adapter is disabled it
        // shows a status, which also stops the scan, and a settings dialog, then returns false.
        if (adapter == null) {
            return false
        }
        if (adapter.isEnabled) {
            return true
        }
        showStatus(resources.getString(R.string.turnOnBle))
        if (bleOffPopup == null) {
            mainActivity?.runOnUiThread{
                bleOffPopup = requireActivity().alert(R.string.turnOnBleExplanation, R.string.turnOnBle) {
                    setIconResource(android.R.drawable.ic_dialog_alert)
                    positiveButton(getString(R.string.settings)) {
                        try {
                            // Failing to open the settings screen is ignored, so the dialog simply
                            // closes.
                            startActivityForResult(Intent(Settings.ACTION_BLUETOOTH_SETTINGS), 0)
                        } catch (ignored: Exception) {
                        }
                    }
                    negativeButton(getString(R.string.cancel)) {
                    }
                }.show()
            }
        }

        return false
    }

    private val permissionRequestCode = 8
    /**
     * Below Android M no runtime grant is needed. On denial, the dialog's OK button requests the
     * permission with permissionRequestCode, and onRequestPermissionsResult handles the answer.
     */
    private fun checkLocationPermission(permission: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val hasPermission = activity?.checkSelfPermission(permission)
            if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true
            }
            else {
                Log.d("PERMISSION: ", "NOT GRANTED")
                showStatus(resources.getString(R.string.notScanning))
                permissionGranted = false
                mainActivity?.runOnUiThread {
                    requireActivity().alert(R.string.locationPermExplanation, R.string.locationPermTitle) {
                        setIconResource(android.R.drawable.ic_dialog_alert)
                        positiveButton(getString(R.string.ok)) {
                            requestPermissions(arrayOf(permission), permissionRequestCode)
                        }
                        negativeButton(getString(R.string.cancel)) {
                        }
                    }.show()
                }

            }
        }
        else {
            permissionGranted = true
        }
    }

    private fun onRcuConnected() {
        // A connection this screen did not start is dropped instead of accepted.
        if (!connecting) {
            Log.e(TAG, "trying to connect despite not inConnecting")
            mainActivity?.rci?.disconnect()
            return
        }
        if (connected) {
            return
        }
        // Copies the advertised model and version into the activity, where onAnimationFinished
        // reads rcuModelNumber and rcuVersion.
        mainActivity?.rcuModelNumber = scanRcuAdvertiser.rcuModelNumber
        mainActivity?.rcuVersionString = scanRcuAdvertiser.rcuVersionString // major.minor.build in plain text
        mainActivity?.rcuVersion = scanRcuAdvertiser.rcuVersion
        // start animation for checkmark
        mainActivity?.runOnUiThread{
            statusLabel?.text = ""
            // Chained callbacks: the hand fades out, then the checkmark animates, then
            // onAnimationFinished runs.
            gfxView?.fadeOutHand(resources.getInteger(R.integer.durationMoveHandOut).toLong()) {animateCheckMark()}
        }
    }

    /*
        @brief shows a text status message and stops a running scan
     */
    private fun showStatus(text: String) {
        // Only the UI update is posted to the UI thread; the scan is stopped on the calling thread
        // right away.
        mainActivity?.runOnUiThread{
            gfxView?.cancelArc()
            statusLabel?.text = text
        }
        if (!scanning) {
            return
        }
        scanning = false
        Log.i(TAG, "++++++++++++ stopScanning")
        scanRcuAdvertiser.stopScanning()
    }

    fun animateCheckMark() {
        gfxView?.animateCheckMark{onAnimationFinished()}
    }

    /**
     * Returns true if either the GPS or the network provider is enabled. A null activity or any
     * exception gives false.
     */
    fun checkLocationServicesEnabled(context: Activity?): Boolean {
        if (context == null) {
            return false
        }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            if ((locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    fun getLatestSoftwareVersion(modelNumber: String): String? {
        // The URL is built from the urlFirmware string resource with the model number and "check".
        val url = URL(getString(R.string.urlFirmware, modelNumber, "check"))

        try {
            // Any failure, including a bad URL response or a missing software_version key, ends in
            // the catch and returns null.
            val jsonStr = ReadJsonFromHttpHelper(url)
                .execute()

            val json = JSONObject(jsonStr)
            return json.getString("software_version")

        } catch (e: Exception) {
            Log.e(TAG, "ERROR getting latest software verison from server: $url ${e.toString()}")
        }
        return null
    }

    fun onAnimationFinished() {
        // This runs after an animation, so the fragment may already be detached or the activity
        // gone.
        if (!isAdded) {
            return
        }
        if (mainActivity == null) {
            return
        }
        // With no internet connection the screen stays here. The status label is handed to the
        // activity's check.
        if (!mainActivity!!.checkInternetConnection(statusLabel)) {
            return
        }

        val latestSoftwareVersion = getLatestSoftwareVersion(mainActivity!!.rcuModelNumber)
        if (latestSoftwareVersion != null) {
            // parse latest firmware version
            // if it is newer than the version of the RCU goto firmware upgrade, else goto brandlist
            val parts = latestSoftwareVersion.split(".")
            // Packs the dotted version as major shl 24, minor shl 16, build, then compares it
            // numerically with the connected device's rcuVersion. For example, "2.3.15" gives
            // 33554432 + 196608 + 15 = 33751055.
            val version = (Integer.parseInt(parts[0]) shl 24) or (Integer.parseInt(parts[1]) shl 16) or (Integer.parseInt(parts[2]) shl 0)
            mainActivity?.runOnUiThread {
                mainActivity?.navController?.apply {
                    // If the navigator has moved away from this screen in the meantime, it goes
                    // back here instead of moving on.
                    if (currentDestination?.id != R.id.searchFragment) {
                        navigate(R.id.searchFragment);
                    }
                    else if (version > mainActivity!!.rcuVersion) {
                        val args = Bundle()
                        args.putString("latestAvailableSoftware", latestSoftwareVersion)
                        mainActivity?.navController?.apply {
                            navigate(
                                this,
                                R.id.searchFragment,
                                R.id.action_searchFragment_to_firmwareUpgrade,
                                args
                            )
                        }
                    } else {
                        mainActivity?.navController?.apply{
                            navigate(
                                this,
                                R.id.searchFragment,
                                R.id.action_searchFragment_to_brandlistFragment,
                                null
                            );
                        }
                    }
                }
            }
        }
        else {
            // When no version could be fetched, the update check is skipped and the brand list
            // opens.
            mainActivity?.runOnUiThread{
                mainActivity?.navController?.apply{
                    navigate(this, R.id.searchFragment, R.id.action_searchFragment_to_brandlistFragment, null)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        mainActivity?.rci?.delegate = object : RciDelegate {}

        // Registering here pairs with the unregister in onDestroy.
        mainActivity?.registerReceiver(stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))

        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onDestroy() {
        try {
            // Unregistering a receiver that is not registered throws, so the error is logged and
            // destruction goes on.
            mainActivity?.unregisterReceiver(stateReceiver)
        }
        catch (e: Exception) {
            Log.d(TAG, "Exception: " + e)
        }
        gfxView?.recycleBitmaps()

        super.onDestroy()
    }


    override fun onDestroyView() {
        // Bitmaps are also recycled here, because the view can be destroyed while the fragment
        // instance lives on.
        gfxView?.recycleBitmaps()
        super.onDestroyView()
    }

    override fun onPause() {
        // Leaving the screen stops scanning and drops a pending connection timeout; onResume
        // starts the search again.
        handler.removeCallbacksAndMessages(null)
        // An empty status clears the label, cancels the arc and stops any scan.
        this.showStatus("")
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Runtime permission results only exist from Android M on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }

        Log.d(TAG, "onRequestPermissionsResult: $requestCode $permissions $grantResults")

        if (requestCode == permissionRequestCode) {
            // An empty result array counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "PERMISSION GRANTED :)")
                // startScanning returns early while permissionGranted is false, so the flag is set
                // first.
                permissionGranted = true
                startScanning()
            } else {
                Log.d(TAG, "PERMISSION DENIED")
                showStatus(resources.getString(R.string.notScanning))
                permissionGranted = false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Clearing both flags lets connectToDevice accept a device again after returning to this
        // screen.
        connected = false
        connecting = false

        if (mainActivity == null) {
            return
        }
        // The checks are queued on the view, so they run after onResume has returned and the view
        // exists.
        view?.post {
            val locationServiceEnabled = checkLocationServicesEnabled(mainActivity)
            if (!locationServiceEnabled) {
                showPopUpLocationOff()
            }
            // Sets permissionGranted synchronously, and may show a dialog, before the test below
            // reads the flag.
            checkLocationPermission("android.permission.ACCESS_FINE_LOCATION")
            // Both conditions met starts the scan. A missing permission takes priority in the
            // status text, even when location is also off and its dialog was already shown.
            if (permissionGranted && locationServiceEnabled) {
                startScanning()
            } else if (!permissionGranted) {
                showStatus(resources.getString(R.string.noPermission))
            } else if (!locationServiceEnabled) {
                showStatus(resources.getString(R.string.notScanningLocation))
            }

        }
    }

    /**
     * Stops any scan and offers the system location settings. The dialog is kept in
     * locationOffPopup.
     */
    fun showPopUpLocationOff() {
        showStatus(resources.getString(R.string.notScanningLocation))
        mainActivity?.runOnUiThread{
            locationOffPopup = requireActivity().alert(R.string.turnOnLocationExplanation, R.string.turnOnLocation) {
                setIconResource(android.R.drawable.ic_dialog_alert)
                positiveButton(getString(R.string.settings)) {
                    try {
                        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0)
                    } catch (ignored: Exception) {
                    }
                }
                negativeButton(getString(R.string.cancel)) {
                }
            }.show()
        }
    }

    fun startScanning() {
        // The permission check comes first, so no Bluetooth dialog appears while location
        // permission is missing.
        if (!permissionGranted) {
            return
        }
        if (!ensureBluetoothEnabled(bluetoothAdapter)) {
            return
        }

        mainActivity?.runOnUiThread {
            // The disconnect is posted before the scanning guard, so even a repeated call drops an
            // existing link.
            mainActivity?.rci?.disconnect()
        }

        if (scanning) {
            return
        }

        // Checked before scanning is set, so a detached fragment leaves the flag false.
        if (!isAdded) {
            return
        }

        scanning = true

        // Also disconnects directly on this thread before the scan starts.
        mainActivity?.rci?.disconnect()

        Log.i(TAG, "++++++++++++ startScanning")
        // The non-null assertion holds because ensureBluetoothEnabled returned true only for a
        // non-null adapter.
        scanRcuAdvertiser.startScanning(bluetoothAdapter!!)

        mainActivity?.runOnUiThread {
            // The arc runs until showStatus or a scan failure cancels it.
            gfxView?.fadeInHand(resources.getInteger(R.integer.durationMoveHandOut).toLong())
            gfxView?.animateArc(0, 360, 4000)
            gfxView?.bringToFront()
            statusLabel?.text = resources.getString(R.string.statusScan)
        }
    }
}
