package com.bradenor.bradenor_ir

import android.app.Activity
import android.app.SearchManager
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.StrictMode
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView

import com.bradenor.rapilibrary.RciDelegate

import java.net.URL

import org.jetbrains.anko.support.v4.alert
import org.json.JSONArray
import org.json.JSONObject

class BrandlistFragment : BaseFragment() {

    companion object {
        internal val TAG = BrandlistFragment::class.java.`package`.name
    }

    private var apiKey = "undefined"

    /**
     * Returns "" on every failure, which fetchKeyAndBrands takes as the signal to go back to the
     * search screen. With no activity or no connection it returns early and shows no dialog here.
     */
    private fun fetchRemoteKey(modelNumber: String?, version: String?): String {
        val host = getMainActivity()
        if (host == null) {
            return ""
        }

        if (!host.checkInternetConnection(null)) {
            return ""
        }

        Log.d(TAG, "requesting key from ${getString(R.string.urlRemotecontrolKey, modelNumber, version)}")

        val url = URL(getString(R.string.urlRemotecontrolKey, modelNumber, version))

        var key = ""
        try {
            // A response without a "key" field throws here and gets the server-problem dialog; the
            // no-key dialog below is shown only when the server sends an empty key.
            key = JSONObject(ReadJsonFromHttpHelper(url).execute()).getString("key")
        } catch (e: Exception) {
            Log.d("BrandList", "ERROR receiving key for device: " + e.toString())
            var title = getString(R.string.keyProblem_serverProblem)
            var message = getString(R.string.keyProblemExplanation_serverProblem)
            showErrorDialog(message, title)
            return ""
        }

        // can happen if there is no key for this device
        if (key == "") {
            var title = getString(R.string.keyProblem_noKey)
            var message = getString(R.string.keyProblemExplanation_noKey)
            showErrorDialog(message, title)
        }

        return key
    }

    private fun loadBrands(searchableAdapter: SearchableAdapter, postfix: String, insertHeader: Boolean) {
        var jsonBrands = JSONArray()

        val url = URL("${getString(R.string.urlIrDatabaseList,apiKey)}${postfix}")
        try {
            // A failed fetch is passed on to setupBrandList, which shows the internet problem.
            jsonBrands = JSONArray(ReadJsonFromHttpHelper(url).execute())
        } catch (e: Exception) {
            Log.d("BrandList", "ERROR getting brandlist: " + e.toString())
            throw e
        }

        // brands popular to us may be listed at the top
        if (!insertHeader) {
            var popularBrands = resources.getString(R.string.popular_brands)
            searchableAdapter.add(SectionItem(popularBrands))
        }

        var lastChar = ""

        // create a List from the JSONArray
        for (i in 0 until jsonBrands.length()) {
            val brand = jsonBrands.getJSONObject(i)

            // An empty label throws here. This is not caught in this method, so setupBrandList
            // reports it as an internet problem.
            val currentChar = brand.getString("label")[0].toString().toLowerCase()
            // A letter header is added only when the first letter changes from the previous brand.
            // Labels "Acer", "Apple", "Bose" give the headers "a" and "b". The same letter seen
            // again later gets a second header.
            if (insertHeader && lastChar != currentChar) {
                searchableAdapter.add(SectionItem(currentChar))
                lastChar = currentChar
            }

            val id = brand.getString("id")
            val name = brand.getString("label").toLowerCase()
            searchableAdapter.add(ObjectItem(id, name))
        }
    }

    /*
     * called by catch(e) if the internet does not work
     * Show a dialog to explain what is needed
     * Go back to searchFragment
     */
    private fun showInternetProblem() {
        // Unlike showErrorDialog, this navigates back before the dialog is shown.
        getMainActivity()?.runOnUiThread {
            // The screen may have been left while the requests ran.
            if (!isAdded) return@runOnUiThread
            reset()
            getMainActivity()?.navController?.navigate(R.id.brandlistFragment,
                    R.id.action_brandlistFragment_to_searchFragment, null)
            alert(
                R.string.internetProblemExplanation,
                R.string.internetProblem) {
                iconResource = android.R.drawable.ic_dialog_alert
                positiveButton(getString(R.string.settings)) { startActivityForResult(Intent(Settings.ACTION_SETTINGS), 0) }
                negativeButton(getString(R.string.cancel), {})
            }.show()
        }
    }

    /*
     * Show a dialog to explain a problem
     * Go back to searchFragment
     */
    private fun showErrorDialog(message : String, title: String) {
        // The list is reset when the dialog opens, but the app goes back to the search screen only
        // when OK is pressed.
        getMainActivity()?.runOnUiThread {
            // The screen may have been left while the requests ran.
            if (!isAdded) return@runOnUiThread
            reset()
            alert(message, title) {
                iconResource = android.R.drawable.ic_dialog_alert
                negativeButton(getString(R.string.ok), {
                    getMainActivity()?.runOnUiThread {
                        getMainActivity()?.navController?.navigate(R.id.brandlistFragment,
                                R.id.action_brandlistFragment_to_searchFragment, null)
                    }
                })
            }.show()
        }

    }

    interface Item {
        fun isSection(): Boolean {
            return false
        }
    }

    // Generator (xml files) for the different types of items
    class SectionItem(var name: String) : Item {
        override fun isSection(): Boolean {
            return true
        }

        override fun toString(): String {
            return name
        }
    }

    class ObjectItem(var id: String, var name: String) : Item {
        override fun isSection(): Boolean {
            return false
        }

        override fun toString(): String {
            return name
        }
    }

    /*
     * Brandmanufacturer list
     * gets a string from an input box
     * searches as you type
     * has headlines
     * searchManager in Action Bar
     */
    inner class SearchableAdapter(context: Context, layoutId: Int,
                           data: ArrayList<Item>) : ArrayAdapter<Item>(context, layoutId, data), Filterable {
        /**
         * Both fields start as the same list that ArrayAdapter.add appends to. Once a non-empty
         * filter runs, filteredData becomes a separate list.
         */
        var originalData = data
        var filteredData = data
        // Made on first use, on the UI thread: a Filter needs a Looper, and the adapter is built
        // off the UI thread.
        private val itemFilter by lazy { ItemFilter() }
        private val mInflater: LayoutInflater = context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getCount(): Int {
            return filteredData.size
        }

        override fun getItem(position: Int): Item {
            return filteredData[position]
        }

        /**
         * The layout is chosen per item, so headers and brands use different views.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            val item = getItem(position)
            val view: View?
            if (item.isSection()) {
                view = mInflater.inflate(R.layout.list_header, null)
                view?.findViewById<TextView>(R.id.list_header_title)?.text = item.toString()
            } else {
                view = mInflater.inflate(R.layout.list_item, null)
                view?.findViewById<TextView>(R.id.list_item_text)?.text = item.toString()
            }
            return view
        }

        override fun getFilter(): ItemFilter {
            return itemFilter
        }

        inner class ItemFilter: Filter() {
            override fun performFiltering(constraint: CharSequence): FilterResults {

                val filterString = constraint.toString().toLowerCase()

                val results = FilterResults()

                val count = originalData.size
                val filteredList = ArrayList<Item>(count)

                // if there is no filter string, we don't filter
                if (filterString == "") {
                    results.values = originalData
                    results.count = originalData.size
                    return results
                }

                for (i in 0 until originalData.size) {
                    // we don't filter the section items
                    if (originalData[i].isSection()) {
                        continue
                    }
                    // only allow items that start with the filter string to pass
                    val filterableString = (originalData[i] as ObjectItem).name.toLowerCase()
                    // Both sides are already lowercase. The query "so" keeps "sony" and "sonos"
                    // but not "bose".
                    if (filterableString.startsWith(filterString, true)) {
                        filteredList.add(originalData[i] as ObjectItem)
                    }
                }
                results.values = filteredList
                results.count = filteredList.size

                return results
            }

            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // Filter delivers this on the UI thread, after performFiltering has run on a
                // worker thread.
                filteredData = results.values as ArrayList<Item>
                notifyDataSetChanged()
            }
        }
    }

    /*
     * load a list of brands which is possible with this device
     * create a list filling in the searchable adapter
     */
    private fun setupBrandList(searchstring: String) {
        var itemList = ArrayList<Item>()
        val searchableAdapter = SearchableAdapter(context!!, R.layout.list_item, itemList)

        try {
            // The popular brands are loaded first so their block stays above the alphabetical
            // list. A brand can appear in both.
            loadBrands(searchableAdapter, "?top=10", false)
            loadBrands(searchableAdapter, searchstring, true)
        } catch (e: Exception) {
            e.printStackTrace()
            showInternetProblem()
            return
         }

        // The lists were loaded off the main thread; the views are set up on it, while they exist.
        getMainActivity()?.runOnUiThread {
            val listView = view?.findViewById<ListView>(R.id.list) ?: return@runOnUiThread
            listView.adapter = searchableAdapter

            // add onClickListener
            // hide "processing ..." on screen
            val progressBar = view!!.findViewById<ProgressBar>(R.id.indeterminateProgress)
            // The progress bar is hidden only after both loads succeed. The failure path returns
            // above and leaves it visible.
            progressBar.visibility = View.INVISIBLE

            listView.setOnItemClickListener { _, _, position, _ ->
                if (view?.findViewById<ListView>(R.id.list) == null) {
                    // the list may already be gone
                    return@setOnItemClickListener
                }

                val host = getMainActivity()

                // check in which state the RCU is. If it is not connected, go back to the search
                // screen, and no brand is chosen
                if (host != null && !host.rci.initialized) {
                    host.runOnUiThread {
                        try {
                            getMainActivity()?.navController?.navigate(R.id.brandlistFragment,
                                    R.id.action_brandlistFragment_to_searchFragment, null)
                        } catch (e: Exception) {
                            Log.d(TAG, "fragment already left, ... : " +e.toString())
                        }
                    }
                    return@setOnItemClickListener
                }

                // if somebody touches the listview then we start the next fragment
                val element = view!!.findViewById<ListView>(R.id.list).getItemAtPosition(position)
                if (element is BrandlistFragment.ObjectItem) {
                    getMainActivity()?.brandId = element.id
                    getMainActivity()?.brandName = element.name
                    // hide keyboard
                    val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    imm?.hideSoftInputFromWindow(view!!.windowToken, 0)
                    getMainActivity()?.navController?.navigate(R.id.brandlistFragment,
                            R.id.action_brandlistFragment_to_buttontestFragment, null)
                }
            }
        }
    }

    private fun fetchKeyAndBrands() {
        // apiKey must be set before setupBrandList, because loadBrands builds its URL from it.
        apiKey = fetchRemoteKey(getMainActivity()?.rcuModelNumber, getMainActivity()?.rcuVersionString)

        // if apiKey is not available, we can't search brands
        if (apiKey == "") {
            getMainActivity()?.runOnUiThread {
                getMainActivity()?.navController?.navigate(R.id.brandlistFragment,
                        R.id.action_brandlistFragment_to_searchFragment, null)
            }
            return
        }

        try {
            getMainActivity()?.apiKey = apiKey
            setupBrandList("")
        } catch (e : Exception) {
            Log.i("BrandList", "ERROR Internet Problem: " + e)
            reset()
            getMainActivity()?.checkInternetConnection(null)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        activity!!.menuInflater.inflate(R.menu.options_menu, menu)
        val searchManager = activity!!.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val item = menu.findItem(R.id.search)

        val searchView = item.actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity!!.componentName))
        searchView.queryHint = resources.getString(R.string.hint_tvBrand)
        // start search on keyboard "enter" or "done"
        searchView.imeOptions = EditorInfo.IME_ACTION_DONE

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                val adapter = view?.findViewById<ListView>(R.id.list)?.adapter
                if (adapter is SearchableAdapter) {
                    // Typing filters the list in place. No new request goes to the server.
                    adapter?.filter?.filter(newText)
                }
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)

        return inflater.inflate(R.layout.fragment_brandlist, container, false)
    }

    override fun onResume() {
        super.onResume()

        var delegate : RciDelegate? = object: RciDelegate {
            override fun onConnectionStateChange(bluetoothGatt: BluetoothGatt?, status: Int, newState: Int) {
                Log.i(TAG, "onConnectionStateChange: " + newState)
                // called if the connection state changed to "unconnected"
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    getMainActivity()?.runOnUiThread {
                        try {
                            getMainActivity()?.navController?.navigate(R.id.brandlistFragment,
                                    R.id.action_brandlistFragment_to_searchFragment, null)
                        } catch (e: Exception) {
                            Log.d(TAG, "fragment already left, ... : " +e)
                        }
                    }
                }
            }
        }

        // The delegate is replaced on each resume, so a disconnect while this screen is shown
        // sends the user back to the search screen.
        getMainActivity()?.rci?.delegate=delegate

        // allow the android code to read from the internet on the main thread
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        // The key and list requests run off the main thread, so a slow server does not freeze the
        // screen.
        AsyncTask.execute(Runnable {
            try {
                fetchKeyAndBrands()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        })
    }

    override fun reset() {
        val listView = view?.findViewById<ListView>(R.id.list)
        if (listView != null) {
            if (listView.adapter != null) {
                val adapter : ListAdapter = listView.adapter
                if (adapter is SearchableAdapter) {
                    // This clears the list that the adapter was built on before the base reset
                    // runs.
                    adapter.clear()
                }
            }
        }
        super.reset()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
