/*
 * Hosts the app's navigation graph and holds state shared with its fragments: an RciSync
 * connection plus remote-control and brand fields that start as "unknown", "undefined" or 0.
 * Fragments reach navigation through navController and currentFragment. Hardware back and the
 * action-bar home button are both offered first to the current BaseFragment's back().
 * checkInternetConnection reports connectivity and, when offline, shows a single alert whose
 * buttons lead back to searchFragment.
 */
package com.bradenor.bradenor_ir

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.NavigationUI
import com.bradenor.rapilibrary.RciSync
import org.jetbrains.anko.alert

/**
 * Navigates by actionId only while the current destination is startFragmentId; from any other
 * destination, or with none, the call does nothing, so a repeated trigger after navigation has
 * left startFragmentId is dropped.
 */
fun NavController.navigate(startFragmentId: Int, actionId: Int, args: Bundle?) {
    if (this.currentDestination?.id == startFragmentId) {
        this.navigate(actionId, args)
    }
}

/**
 * Top-level wrapper exposed to Java as navigateFrom, delegating to the extension above.
 */
@JvmName("navigateFrom")
fun navigate(navController: NavController, startFragmentId: Int, actionId: Int, args: Bundle?) =
    navController.navigate(startFragmentId, actionId, args)

class MainActivity : AppCompatActivity() {
    companion object {
        private const val logTag: String = "com.bradenor.bradenor_ir"
        internal val TAG get() = logTag
    }

    val rci = RciSync()
    var rcuModelNumber = "unknown"
    var rcuVersionString = "unknown"
    var rcuVersion: Int = 0
    var apiKey = "undefined"
    var brandId = "undefined"
    var brandName: String = "undefined"
    var irIndex: Int = 0

    private var popupNoInternet: DialogInterface? = null
    // Returns true only when the active network reports itself connected; otherwise it sets
    // statusView's text and, if no alert is open, shows one. UI work is posted with runOnUiThread,
    // so the result is returned before those updates run.
    fun checkInternetConnection(statusView: TextView?): Boolean {
        var internetConnected = false
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        val connected = networkInfo?.isConnected
        // internetConnected is still false here, so this branch runs only when connected is true;
        // no active network gives null and falls to the else branch, as does a network that is
        // present but not connected.
        if (connected != null && connected != internetConnected && networkInfo != null) {
            // Being online again closes any alert still open.
            popupNoInternet?.dismiss()
            popupNoInternet = null
            internetConnected = connected
        } else {
            Log.e(TAG, "no internet connection")
            runOnUiThread {
                statusView?.text = this.resources.getString(R.string.internetProblem)
            }
            // Only one dialog is kept at a time; both buttons and cancelling it reset popupNoInternet
            // to null so a later failed check can show it again.
            if (popupNoInternet == null)
                runOnUiThread {
                    // clear the back stack up to and including searchFragment
                    navController?.popBackStack(R.id.searchFragment, true)

                    popupNoInternet = alert(
                        R.string.internetProblemExplanation,
                        R.string.internetProblem
                    ) {
                        iconResource = android.R.drawable.ic_dialog_alert
                        positiveButton(this@MainActivity.getString(R.string.settings)) { _->
                            val intent = Intent(Settings.ACTION_SETTINGS)
                            startActivityForResult(intent, 0)
                            popupNoInternet = null
                            navController?.navigate(R.id.searchFragment)
                        }
                        negativeButton(this@MainActivity.getString(R.string.cancel)) { _ ->
                            popupNoInternet = null
                            navController?.navigate(R.id.searchFragment)
                        }
                        // Back or a tap outside the dialog counts as cancel.
                        onCancelled { _ ->
                            popupNoInternet = null
                            navController?.navigate(R.id.searchFragment)
                        }
                    }.show()
                }
        }
        return internetConnected
    }

    val currentFragment : Fragment?
    get() {
        // Finds the navigation host fragment, then its child at the same id, which is the fragment
        // currently shown; the !! throws if the host is absent.
        return supportFragmentManager.findFragmentById(R.id.navigationHostFragment)!!
            .childFragmentManager
            .findFragmentById(R.id.navigationHostFragment)
    }
    val navController: NavController? get () = this@MainActivity.findNavController(R.id.navigationHostFragment)

    override fun onSupportNavigateUp() =
        this@MainActivity.findNavController(R.id.navigationHostFragment).navigateUp()
    override fun onBackPressed() {
        // The current fragment must be a BaseFragment; when its back() returns false the default
        // back handling runs.
        if (!(currentFragment as BaseFragment).back()) super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        NavigationUI.setupActionBarWithNavController(this, navController!!)
    }

    override fun onDestroy() {
        rci.disconnect()
        super.onDestroy()
    }

    // rci is disconnected on pause as well as on destroy, and nothing in this class reconnects it
    // on resume.
    override fun onPause() {
        rci.disconnect()
        super.onPause()
    }

    /**
     * Event fired if an option menu entry has been selected
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val result = if (item == null) false else when (item.itemId) {
            // if back button on action bar pressed, we are doing here same as normal back button
            android.R.id.home -> (currentFragment as BaseFragment).back()
            else -> false
        }
        // Only a true result from the fragment counts as handled; false or a null item passes to
        // the superclass.
        return if (result) result else super.onOptionsItemSelected(item)
    }
}
