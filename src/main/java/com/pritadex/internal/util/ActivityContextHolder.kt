/*
 * Keeps the last FragmentActivity passed to setActivity, replacing any earlier one. getActivity
 * yields null before the first set or once the activity is collected.
 */
package com.pritadex.internal.util

import androidx.fragment.app.FragmentActivity
import java.lang.ref.WeakReference

/**
 * Holds the host app's current FragmentActivity weakly, so a finished one is not kept alive.
 */
object ActivityContextHolder {

    private var activity = WeakReference<FragmentActivity>(null)

    fun setActivity(activity: FragmentActivity) {
        this.activity = WeakReference(activity)
    }

    fun getActivity(): FragmentActivity? = activity.get()
}
