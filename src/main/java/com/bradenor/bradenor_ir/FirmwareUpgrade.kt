/*
 * Runs the remote control's firmware update screen: it shows the installed and newest firmware
 * versions, and on Update it downloads the firmware and uploads it to the connected remote on a
 * background thread, with progress shown in a progress bar. onViewCreated marks the connection as
 * connected and registers a delegate that records later state changes. onResume reads that state
 * and wires up the buttons. Progress and status reach the views through uiHandler and
 * runOnUiThread. Whenever the connection drops or an upload ends, goBackToSearchFragment returns
 * to the search screen after one second.
 */
package com.bradenor.bradenor_ir

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.ahmadrosid.svgloader.SvgLoader
import com.bradenor.rapilibrary.RapiException
import com.bradenor.rapilibrary.RciDelegate
import com.bradenor.rapilibrary.RubinException
import com.bradenor.rapilibrary.RubinUpload
import java.io.IOException
import kotlin.math.roundToInt

class FirmwareUpgrade : BaseFragment() {

    /**
     * Progress updates are posted here, so that onDetach can drop any still pending.
     */
    private val uiHandler = Handler()
    /**
     * Holds the upload body that the Update button starts on a new Thread.
     */
    private var updateRunnable: Runnable? = null
    private var rciDelegate: RciDelegate? = null
    /**
     * Starts as disconnected. onViewCreated sets it to connected before onResume reads it, and
     * after that only the delegate's callbacks change it.
     */
    private var connectionState = BluetoothProfile.STATE_DISCONNECTED
    /**
     * Replaced in onResume by the "latestAvailableSoftware" argument, which may be null if the
     * argument is absent.
     */
    private var latestSoftware: String? = "0.0.0"


    /**
     * A separate handler from uiHandler, so onDetach's clearing does not cancel a navigation that
     * has already been scheduled.
     */
    private val navigationHandler = Handler()
    /**
     * Waits 1000 ms, then navigates on the UI thread. Any exception from navigate, for example
     * when the fragment has already left the graph, is caught and only logged. It is called from
     * the UI thread as well as from the upload thread and the Bluetooth callback.
     */
    fun goBackToSearchFragment() {
        navigationHandler.postDelayed({
            getMainActivity()?.runOnUiThread {
                try {
                    this.run {
                        getMainActivity()?.navController?.let {
                            it.navigate(R.id.firmwareUpgrade, R.id.action_firmwareUpgrade_to_searchFragment, null)
                        }
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "fragment already left, ... : $e")
                }
            }
        }, 1000)
    }

    companion object {
        /**
         * Log tag shared by every log call in this class except the progress log.
         */
        internal val TAG = "com.bradenor.bradenor_ir"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_firmware_upgrade, container, false)
    }


    override fun onDetach() {
        // This removes every pending uiHandler message. A running upload thread keeps going.
        uiHandler.removeCallbacksAndMessages(null)
        // Closes the SVG loader used for the remote's picture in onResume.
        SvgLoader.pluck().close()
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()

        // Clears the success or failure text left from an earlier upload.
        getMainActivity()?.runOnUiThread {
            val statusTextView: TextView? = this.view?.findViewById(R.id.statusLabel)
            statusTextView?.text = ""
        }

        // Leaves at once if the delegate reported any state other than connected. The rest of the
        // setup is then skipped.
        if (connectionState != BluetoothProfile.STATE_CONNECTED) {
            goBackToSearchFragment()
            return
        }

        // show the remote control's picture above the progress bar
        this.view?.post(Runnable {
            // The fragment may have been removed before this posted block runs.
            if (!isAdded) {
                return@Runnable
            }
            if (getMainActivity() != null && this.view
                    ?.findViewById<ProgressBar>(R.id.updateProgress) != null
            ) {
                val params = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.addRule(RelativeLayout.CENTER_HORIZONTAL)

                val imageView = ImageView(context).apply {
                    layoutParams = params
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    bringToFront()
                }

                // Both layout values are WRAP_CONTENT (-2) at this point, so integer division
                // gives -2 / -2 = 1. The width then equals the height, which makes the image a
                // square whose side is the progress bar's top offset.
                val aspectRatio = (imageView.layoutParams.height / imageView.layoutParams.width)
                imageView.layoutParams.height =
                    this.requireView().findViewById<ProgressBar>(R.id.updateProgress).y.roundToInt()
                imageView.layoutParams.width = aspectRatio * imageView.layoutParams.height

                this.requireView().findViewById<RelativeLayout>(R.id.fragmentFirmwareUpdate)
                    .addView(imageView)

                val url =
                    "https://android.api.remote-vendor.example/img/svg/${getMainActivity()?.rcuModelNumber}.svg"
                // Loads the picture for the connected remote's model number into the new
                // ImageView.
                SvgLoader.pluck().with(this.activity).load(url, imageView)

            }
        }) // end this.view?.post

        latestSoftware = arguments?.getString("latestAvailableSoftware");
        // Re-enables both buttons, which the Update click disables, each time the fragment
        // resumes.
        this.requireView().findViewById<Button>(R.id.btnUpdate).isEnabled = true
        this.requireView().findViewById<Button>(R.id.btnSkip).isEnabled = true

        Log.i(
            TAG,
            "RUBINVERISON: $latestSoftware RCUVersion: ${getMainActivity()?.rcuVersionString}"
        )
        getMainActivity()?.runOnUiThread {

            // Fills the string resource with the installed version and the newest version.
            this.requireView().findViewById<TextView>(R.id.textView_firmwareVersions).text = getString(
                R.string.firmwareVersions,
                getMainActivity()?.rcuVersionString,
                latestSoftware
            )
        }

        this.requireView().findViewById<Button>(R.id.btnUpdate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.i(TAG, "performing remote control software update...")

                // Disabling both buttons keeps a second upload, or a skip, from starting while
                // this one runs.
                this@FirmwareUpgrade.requireView().findViewById<Button>(R.id.btnUpdate).isEnabled = false
                this@FirmwareUpgrade.requireView().findViewById<Button>(R.id.btnSkip).isEnabled = false

                // Without an initialized rci there is nothing to upload to, so the screen returns
                // to search. If getMainActivity() is null, this check is passed and the upload
                // still starts.
                if (getMainActivity() != null && !getMainActivity()!!.rci.initialized) {
                    goBackToSearchFragment()
                    return
                }


                if (this@FirmwareUpgrade.view?.findViewById<ProgressBar>(R.id.updateProgress) != null) {
                    this@FirmwareUpgrade.requireView().findViewById<ProgressBar>(R.id.updateProgress).visibility =
                        View.VISIBLE // show the ProgressBar in the Fragment
                    this@FirmwareUpgrade.requireView().findViewById<TextView>(R.id.textView_firmwareVersions).visibility =
                        View.INVISIBLE
                }


                // the upload runs on its own thread
                updateRunnable = Runnable {
                    val rubinUpload = object : RubinUpload(getMainActivity()?.rci) {
                        // Called from the upload thread, so every view change is sent to the UI
                        // thread.
                        override fun uploadProgress(percentage: Int) {
                            Log.i("Upload Progress ", " --------------> $percentage")

                            // Reaching 100 percent is the only point that sets the success text.
                            if (percentage == 100) {
                                getMainActivity()?.runOnUiThread {
                                    val statusTextView: TextView? =
                                        this@FirmwareUpgrade.view?.findViewById(R.id.statusLabel)
                                    statusTextView?.text = getString(R.string.statusUpdateSuccess)
                                }
                            }

                            // Goes through uiHandler, so progress posts still waiting when
                            // onDetach runs are dropped. The null check skips the update once the
                            // view is gone.
                            uiHandler.post(Runnable {
                                if (this@FirmwareUpgrade.view
                                        ?.findViewById<ProgressBar>(R.id.updateProgress) != null
                                ) {
                                    this@FirmwareUpgrade.requireView().findViewById<ProgressBar>(R.id.updateProgress).progress =
                                        percentage
                                }
                            })
                        }
                    }


                    try {

                        // Falls back to "0.0.0" when rci or its revision string is null.
                        val hardwareVersionString =
                            getMainActivity()?.rci?.hardwareRevisionString ?: "0.0.0"

                        // The version and the hardware revision are joined into one format
                        // argument, giving text of the form "<version>&hw=<revision>".
                        val fwURL = this@FirmwareUpgrade.getString(
                            R.string.urlFirmware,
                            getMainActivity()?.rcuModelNumber,
                            (latestSoftware + "&hw=" + hardwareVersionString)
                        )

                        Log.d(TAG, "download software version from: $fwURL")
                        // Opens the firmware from the built URL; this call and upload may throw
                        // the exceptions caught below.
                        rubinUpload.open(fwURL)
                        rubinUpload.softwareVersion
                        rubinUpload.rubinVersion

                        rubinUpload.upload(1)


                        // After a finished upload the bar stays visible and is reset to 0.
                        getMainActivity()?.runOnUiThread {
                            uiHandler.post(Runnable {
                                this@FirmwareUpgrade.view
                                    ?.findViewById<ProgressBar>(R.id.updateProgress)?.visibility =
                                    View.VISIBLE
                                this@FirmwareUpgrade.view
                                    ?.findViewById<ProgressBar>(R.id.updateProgress)?.progress =
                                    0
                            })
                        }

                    } catch (e: RapiException) {
                        Log.e(TAG, "firmware update: ${e}")
                        e.printStackTrace()
                        getMainActivity()?.runOnUiThread {
                            val statusTextView: TextView? =
                                this@FirmwareUpgrade.view?.findViewById(R.id.statusLabel)
                            statusTextView?.text = getString(R.string.statusUpdateFailed)
                        }
                    } catch (e: IOException) {
                        Log.e(TAG, "firmware update: ${e}")
                        e.printStackTrace()
                        getMainActivity()?.runOnUiThread {
                            val statusTextView: TextView? =
                                this@FirmwareUpgrade.view?.findViewById(R.id.statusLabel)
                            statusTextView?.text = getString(R.string.statusUpdateFailed)
                        }
                    } catch (e: RubinException) {
                        Log.e(TAG, "firmware update: ${e}")
                        getMainActivity()?.runOnUiThread {
                            val statusTextView: TextView? =
                                this@FirmwareUpgrade.view?.findViewById(R.id.statusLabel)
                            statusTextView?.text = getString(R.string.statusUpdateFailed)
                        }
                    } finally {
                        // Runs on success, on a caught failure and on any other exception. So
                        // every upload ends with a delayed return to the search screen.
                        goBackToSearchFragment()
                    }
                } // endRunnable

                Thread(updateRunnable).start()
            }
        })

        this.requireView().findViewById<Button>(R.id.btnSkip)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    // Pops back to the search fragment, keeping it on the stack, and then moves on
                    // from it to the brand list.
                    getMainActivity()?.navController?.popBackStack(R.id.searchFragment, false)

                    getMainActivity()?.navController?.let {
                        it.navigate(
                            R.id.searchFragment,
                            R.id.action_searchFragment_to_brandlistFragment,
                            null
                        )
                    }

                }
            })

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The connection is taken as up when the view is created. Only later delegate callbacks
        // can change it.
        connectionState = BluetoothProfile.STATE_CONNECTED

        this.rciDelegate = object : RciDelegate {
            override fun onConnectionStateChange(
                gatt: BluetoothGatt?,
                status: Int,
                newState: Int
            ) {
                // Any new state is stored, but only a disconnect triggers navigation here.
                connectionState = newState

                if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d(TAG, "Bluetooth connection State Disconnected!")
                    goBackToSearchFragment()
                    return
                }
            }
        }

        getMainActivity()?.rci?.let {
            // Replaces the rci delegate with this fragment's delegate. It is skipped when the
            // activity or its rci is null.
            getMainActivity()?.rci?.delegate = this.rciDelegate!!
        }


    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
