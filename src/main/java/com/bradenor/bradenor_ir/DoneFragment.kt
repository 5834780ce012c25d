/*
 * Tells a feedback service that the chosen code set worked, once this screen starts while visible.
 * onStart takes the activity, puts in a delegate that overrides nothing, disconnects rci, and then
 * calls sendPositiveFeedback with the activity's irIndex as the model. That method builds a URL
 * from the apiKey, brandId and model, ending in result=OK, and sends it off the main thread. Back
 * goes to the search screen.
 */
package com.bradenor.bradenor_ir

import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bradenor.rapilibrary.RciDelegate
import java.net.HttpURLConnection
import java.net.URL

class DoneFragment : BaseFragment() {

    companion object {
        internal val TAG = "com.bradenor.bradenor_ir"
    }

    private fun sendPositiveFeedback(model: String) {

        // With no activity set, nothing is sent.
        mainActivity ?: return

        // The request runs on AsyncTask's shared executor, so no network I/O happens on the main
        // thread.
        AsyncTask.execute( fun() {
            var urlConnection: HttpURLConnection? = null


            try {
                val url = URL(getString(
                    R.string.urlIrDatabaseFeedback, mainActivity?.apiKey
                ) + mainActivity?.brandId + "/" + model + "/?result=OK")
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.setRequestProperty("Accept", "application/xml")
                urlConnection.connectTimeout = 10000 // in milliseconds
                urlConnection.readTimeout = 10000 // in milliseconds
                urlConnection.connect()
                // Only the headers are read; the response body is never used.
                Log.i("DoneFragment", "Response Header: ${urlConnection.headerFields}")

            } catch (e: Exception) {
                // Every failure is logged and not rethrown, including URL building, timeouts and
                // connection errors.
                Log.e(TAG, "Error sending positive feedback: $e")
            } finally {
                // Runs on success and on failure, so the connection is always released.
                urlConnection?.disconnect()
            }
        })
    }

    override fun back(): Boolean {
        mainActivity?.navController?.navigate(
            R.id.doneFragment, R.id.action_doneFragment_to_searchFragment, null
        )
        // Returns true in every case after asking for navigation.
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_done, container, false)

    override fun onStart() {
        super.onStart()
        // Only when userVisibleHint is true does it take the activity, change rci and send
        // feedback.
        if (userVisibleHint) {
            // Throws if the host activity is not a MainActivity.
            mainActivity = activity as MainActivity
            val rciDelegate = object : RciDelegate {}
            mainActivity?.rci?.delegate = rciDelegate
            mainActivity?.rci?.disconnect()
            sendPositiveFeedback(mainActivity?.irIndex.toString())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
