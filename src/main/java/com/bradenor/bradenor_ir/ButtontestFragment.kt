/*
 * Steps through the IR signals for one brand, sending one signal each time Next is pressed. After
 * the view is posted, it loads the remote control image and installs an RciDelegate on the host's
 * rci. On a background thread it then downloads the brand's base64 signal list and sends the first
 * signal. Next sends the following signal until the list runs out, then moves to the feedback
 * screen, while Ok asks for an in-app review, resets the state and moves to the done screen.
 * irIndex is copied into the host, and a Bluetooth disconnect returns to the search screen.
 */
package com.bradenor.bradenor_ir

import android.bluetooth.BluetoothGatt
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ahmadrosid.svgloader.SvgLoader
import com.google.android.play.core.review.ReviewManagerFactory
import com.bradenor.rapilibrary.RciDelegate
import com.bradenor.rapilibrary.RciHelper
import org.xml.sax.InputSource
import java.net.URL
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory
import org.w3c.dom.Node
import org.w3c.dom.NodeList


class ButtontestFragment : BaseFragment() {

    /**
     * Set once the view is posted, and handed to the host's rci as its delegate.
     */
    var rciDelegate: RciDelegate? = null;
    /**
     * Filled by loadSignalBlobs in document order, created just before the download starts and set
     * to null by reset.
     */
    private var irSignals: ArrayList<String>? = null;
    /**
     * Number of base64 nodes found by the last download; together with irIndex it decides when the
     * last signal has been reached.
     */
    var numIrSignals:Int = 0;

    /**
     * The setter copies each value to the host's irIndex, so every assignment here, including the
     * zeroing in reset, overwrites the host's copy.
     */
    var irIndex : Int = 0
    set(value) {
        field = value
        mainActivity?.irIndex = value
    }

    /**
     * Builds the list URL from the host's API key and the brand id, keeping only lowercase letters
     * and digits of the id ("ab-12" gives "ab12"). It then appends the text of each base64 element
     * to irSignals. It blocks on the network, so it must run off the main thread, and irSignals
     * must be non-null first.
     */
    private fun loadSignalBlobs(brandId:String) {
        // s must be an absolutely valid URL
        val s = getString(R.string.urlIrDatabaseList,mainActivity!!.apiKey) +   brandId.replace("""[^a-z0-9]""".toRegex(), "") + "//signal?output=base64_blob" //TODO a příp check na http(s), (příp i www)
        val url = URL(s)
        val source =  InputSource(url.openStream());

        val xpath = XPathFactory.newInstance().newXPath()
        // use closes the response stream once the XPath query has read it; "//base64" matches
        // base64 elements at any depth.
        val keyElements = source.byteStream.use { xpath.evaluate("//base64", source, XPathConstants.NODESET) } as NodeList
        numIrSignals = keyElements.length

        for (i in 0 until keyElements.length) {
            val node = keyElements.item(i)
            if (node.nodeType == Node.ELEMENT_NODE) {
                irSignals!!.add(node.textContent)
            }
        }
    }

    /**
     * This runs off the main thread, so view changes are posted to the UI thread. Both buttons
     * stay disabled while the blob is sent. An empty blob is not sent, and they are re-enabled.
     */
    private fun sendSignalBlob(blob: String){
        //disable buttons!
        mainActivity?.runOnUiThread(Runnable {
            // Buttons are looked up through view on each run, so nothing changes if the view is
            // already gone.
            run{
                val btnNext = view?.findViewById<Button>(R.id.btnNext)
                btnNext?.isEnabled = false
                val btnOk = view?.findViewById<Button>(R.id.btnOk)
                btnOk?.isEnabled = false

            }

        })



        if (blob.isEmpty()) {
            Log.i(TAG,"------> BLOB IS EMPTY");
        } else {
            // A null host or rci skips the send through the safe calls.
            mainActivity?.rci?.setSignalBlobBase64(blob) //todo check if base64 blob was converted from blob successfully!
        }

        mainActivity?.runOnUiThread {
            run {
                // With 3 signals, index 2 gives 2 >= 2, so the Next label is switched to the
                // last-signal text before the buttons are enabled again.
                if (irIndex >= numIrSignals - 1) {
                    val textBtn = view?.findViewById<TextView?>(R.id.textBtnNext)
                    textBtn?.text = resources.getString(R.string.last)
                }
                val btnNext = view?.findViewById<Button>(R.id.btnNext)
                btnNext?.isEnabled = true
                val btnOk = view?.findViewById<Button>(R.id.btnOk)
                btnOk?.isEnabled = true
            }
        }


    }

    companion object {
        /**
         * Log tag used by every log call in this class except the two review messages.
         */
        internal var TAG:String = "com.bradenor.bradenor_ir"

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val v: View = inflater.inflate(R.layout.fragment_buttontest, container, false)
        // Zeroed through the setter, so the host's index also starts at 0 for each new view.
        irIndex = 0
        // Posted so that it runs after onCreateView has returned, when view and requireView()
        // resolve to v.
        v.post(Runnable {
            SvgLoader.pluck()
                .with(activity)
                .load(getString(R.string.urlImg,mainActivity?.rcuModelNumber),view?.findViewById<ImageView>(R.id.imgView));


            // delegate to handle call backs from RciHelper events
            rciDelegate = object : RciDelegate {
                // number of all ir functions on device
                var numIrFkts = 0
                // Anzahl übertragener Ir Signale
                var doneFkts = 0

                // numIrFkts and doneFkts live in this delegate object, so each new view starts
                // both at 0; getNumFkts returns whatever setNumFkts last stored.
                override fun getNumFkts(): Int {
                    return numIrFkts
                }

                override fun setNumFkts(num: Int) {
                    numIrFkts = num
                }

                override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
                    when (newState) {
                        BluetoothGatt.STATE_CONNECTED -> {
                        }
                        // Navigation back to search is run on the UI thread, and an exception from
                        // navigating after the fragment has left is caught and only logged.
                        BluetoothGatt.STATE_DISCONNECTED -> {
                            Log.d(TAG, "Bluetooth connection State Disconnected!")
                            mainActivity?.runOnUiThread {
                                try{
                                    mainActivity?.navController?.let {
                                        navigate(it,
                                            R.id.buttontestFragment,
                                            R.id.action_buttontestFragment_to_searchFragment,null)
                                    }
                                }catch (e:Exception){
                                    Log.d(
                                        TAG,
                                        "fragment already left, ... : " + e.toString()
                                    )
                                }
                            }
                        }
                        BluetoothGatt.STATE_CONNECTING -> {
                        }
                        BluetoothGatt.STATE_DISCONNECTING -> {
                        }
                        else -> {}
                    }
                }

                // Adds one per callback, whatever the layerId.
                override fun onSignalSet(layerId: Int) {
                    doneFkts++
                }

                override fun onSetupBleCallback() {
                    RciHelper.disconnect(this)
                }
            }
            // Installed on the host's rci before any signal is sent, so callbacks from the first
            // send reach this delegate.
            mainActivity?.rci?.delegate = rciDelegate
            //filling views BrandLabel
            if (mainActivity != null) {
                val brandName = requireView().findViewById<TextView>(R.id.brandName)
                brandName.text = mainActivity!!.brandName
            }
            // A fresh list is created here, after any earlier reset, so loadSignalBlobs has a list
            // to fill.
            irSignals = ArrayList<String>()
            // Download and first send run on a background thread because loadSignalBlobs opens a
            // network stream; any failure, such as no signals at index 0, is only printed.
            AsyncTask.execute(Runnable {
                try {
                    //download IR-Signals
                    if (mainActivity != null) {
                        loadSignalBlobs(mainActivity!!.brandId)
                        sendSignalBlob(irSignals!!.get(irIndex))
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            })
        })

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host reference is set again here with a non-null cast, in addition to onAttach.
        mainActivity = activity as MainActivity

        irIndex = 0
        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // send ir signal to tv
                irIndex ++;
                // With 3 signals, pressing Next at index 2 makes it 3; since 3 > 2, the feedback
                // screen opens instead of a send.
                if (irIndex  > numIrSignals-1){
                    //navigate here
                    mainActivity?.navController?.let {
                        navigate(it,R.id.buttontestFragment,R.id.action_buttontestFragment_to_feedbackFragment,null)
                    }
                }else{
                    // irIndex is read when the task runs, so the signal sent is the one at the
                    // index at that moment.
                    AsyncTask.execute(Runnable {
                        try {
                            sendSignalBlob(irSignals!!.get(irIndex))
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    })
                }
            }
        })

        requireView().findViewById<Button>(R.id.btnOk).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The review flow completes asynchronously; the navigation below does not wait for
                // its result.
                val manager = ReviewManagerFactory.create(requireContext())
                val request = manager.requestReviewFlow()
                request.addOnCompleteListener { request ->
                    if (request.isSuccessful) {
                        // We got the ReviewInfo object
                        val reviewInfo = request.result
                        Log.e("ButtonTestFragment","request successfull")
                        manager.launchReviewFlow(mainActivity!!, reviewInfo)
                    } else {
                        Log.e("ButtonTestFragment", " review request NOT successfull")

                        // There was some problem, continue regardless of the result.
                       }
                }
                // Signals and index are cleared before leaving, so the list is null afterwards. The
                // host keeps the working index for the done screen's report.
                val workingIndex = irIndex
                // reset zeroes irIndex through the setter, which also zeroes the host's copy, so
                // the saved value is written back afterwards.
                reset();
                mainActivity?.irIndex = workingIndex
                mainActivity?.navController?.let {
                    navigate(it,R.id.buttontestFragment,R.id.action_buttontestFragment_to_doneFragment,null)
                }
            }
        })


    }
    /**
     * Clears the download state, shows the Ok, Next and working views again, blanks the brand
     * label and closes SvgLoader. Because it uses requireView, it must only be called while the
     * view exists.
     */
    override fun reset(){
        numIrSignals = 0;
        irSignals = null
        irIndex = 0;
        requireView().findViewById<LinearLayout>(R.id.layoutBtnOk).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.layoutBtnNext).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.qu_working).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.brandName).text = ""
        SvgLoader.pluck().close();

    }
    override fun onDestroyView() {
        super.onDestroyView()
    }


}
