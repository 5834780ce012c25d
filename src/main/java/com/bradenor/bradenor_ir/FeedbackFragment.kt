/*
 * Lets the user type a model name and reports it as a failed result to the feedback service, then
 * shows a thank-you message. onViewCreated looks up the views, sets the first visibility state and
 * wires the button. A click reads the text, hides the input and calls sendNegativeFeedback. That
 * method switches to the thank-you state, builds the URL on the main thread and passes it to
 * NegativeFeedbackTask on AsyncTask's executor. reset restores the state set in onViewCreated.
 */
package com.bradenor.bradenor_ir

import android.app.Activity
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.bradenor.rapilibrary.RciDelegate
import java.net.HttpURLConnection
import java.net.URL

class FeedbackFragment : BaseFragment() {

    companion object {
        internal val TAG = "com.bradenor.bradenor_ir"
    }

    private var btnSendFeedback: Button? = null
    private var input: EditText? = null
    private var thankYou: TextView? = null
    private var feedbackText1: TextView? = null
    private var feedbackText2: TextView? = null

    private fun sendNegativeFeedback(model: String) {

        // This returns before any visibility change, so with no activity the button and texts stay
        // as they were.
        mainActivity ?: return

        btnSendFeedback?.visibility = View.INVISIBLE
        thankYou?.visibility = View.VISIBLE
        feedbackText1?.visibility = View.INVISIBLE
        feedbackText2?.visibility = View.INVISIBLE

        // Typed text goes into the path encoded as one segment. Empty input yields brandId followed
        // by "//?result=FAILED".
        val urlIrDatabaseFeedback = getString(
            R.string.urlIrDatabaseFeedback, mainActivity?.apiKey
        ) + mainActivity?.brandId + "/" + Uri.encode(model) + "/?result=FAILED"
        // The URL is built here, outside the task's try block, so a MalformedURLException would
        // leave the click handler instead of being logged.
        val url = URL(urlIrDatabaseFeedback)

        AsyncTask.execute(NegativeFeedbackTask(url))
    }

    /**
     * The class is nested and not inner, so it holds only the URL and keeps no reference to the
     * fragment while the request runs.
     */
    private class NegativeFeedbackTask (val url : URL): Runnable {
        override fun run() {
            var urlConnection: HttpURLConnection? = null
            try {
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.setRequestProperty("Accept", "application/xml")
                urlConnection.connectTimeout = 10000 // in milliseconds
                urlConnection.readTimeout = 10000 // in milliseconds
                urlConnection.connect()
                // Only the headers are logged; the body is never read.
                Log.i("Feedback", "Response Header: ${urlConnection.headerFields}")
            } catch (e: Exception) {
                // Errors are only logged, and the thank-you state stays on screen.
                Log.e("FeedbackFragment", "Error sending negative feedback: $e")
            } finally {
                // The connection is released on success and on failure.
                urlConnection?.disconnect()
            }
        }
    }

    override fun back(): Boolean {
        mainActivity?.navController?.navigate(
            R.id.feedbackFragment, R.id.action_feedbackFragment_to_searchFragment, null
        )
        return true
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_feedback, container, false)

    override fun onStart() {
        super.onStart()
        // Unlike DoneFragment, this runs on every start without checking userVisibleHint, and it
        // does not set mainActivity.
        val rciDelegate = object : RciDelegate {}
        mainActivity?.rci?.delegate = rciDelegate
        mainActivity?.rci?.disconnect()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        input = requireView().findViewById(R.id.tvModelEditText)
        btnSendFeedback = requireView().findViewById(R.id.btnSendFeedback)
        thankYou = requireView().findViewById(R.id.thankYou)
        feedbackText1 = requireView().findViewById(R.id.feedbackText1)
        feedbackText2 = requireView().findViewById(R.id.feedbackText2)
        input?.visibility = View.VISIBLE
        btnSendFeedback?.visibility = View.VISIBLE
        thankYou?.visibility = View.INVISIBLE
        feedbackText1?.visibility = View.VISIBLE
        feedbackText2?.visibility = View.VISIBLE
        // setup button listener
        requireView().findViewById<Button>(R.id.btnSendFeedback)!!
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The text is read before the input is hidden. An empty field still sends a
                    // request.
                    val modelString = input!!.text.toString()
                    input!!.visibility = View.INVISIBLE
                    sendNegativeFeedback(modelString)
                }
            })
        // Returning false leaves the action unconsumed, so the default handling still runs after
        // the keyboard is hidden.
        input?.setOnEditorActionListener { view, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE)
                (activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(input!!.applicationWindowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            false
        }
        // The window pans, not resizes, when the keyboard opens, so the layout keeps its size.
        activity!!.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )
    }

    /**
     * This matches the visibility set in onViewCreated and undoes both the click's hiding of the
     * input and the thank-you state from sendNegativeFeedback.
     */
    override fun reset() {
        input?.visibility = View.VISIBLE
        btnSendFeedback?.visibility = View.VISIBLE
        thankYou?.visibility = View.INVISIBLE
        feedbackText1?.visibility = View.VISIBLE
        feedbackText2?.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
