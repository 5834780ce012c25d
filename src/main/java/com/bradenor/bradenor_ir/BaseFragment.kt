/*
 * Base class for fragments hosted by MainActivity. It stores the host when attached and provides
 * reset and back hooks that subclasses may override.
 */
package com.bradenor.bradenor_ir

import android.content.Context
import androidx.fragment.app.Fragment

open class BaseFragment:Fragment() {
    /**
     * The renamed getter avoids a JVM signature clash with getMainActivity().
     */
    @get:JvmName("mainActivityField")
    protected var mainActivity: MainActivity? = null;

    protected fun getMainActivity(): MainActivity? = mainActivity

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mainActivity = activity as MainActivity?;

    }

    open fun reset(){
    }

    open fun back():Boolean{
        return false
    }


}
