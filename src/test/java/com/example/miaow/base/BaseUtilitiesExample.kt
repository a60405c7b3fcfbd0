/*
 * Runs the base utilities end to end and prints what they do. First, the key-value store, backed
 * by the content provider that Robolectric creates, is written, overwritten and read, including a
 * key never set, and then closed. Then a RecyclerView laid out by RepeatLayoutManager over three
 * items is scrolled row by row to show the list wrapping around.
 */
package com.example.miaow.base

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.miaow.base.database.KVDatabase
import com.example.miaow.base.provider.BaseContentProvider
import com.example.miaow.base.utils.RepeatLayoutManager
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The README's example: the base utilities as an app uses them, in the Robolectric host. */
@RunWith(RobolectricTestRunner::class)
class BaseUtilitiesExample {
    @Test
    fun run() = runBlocking {
        // The host's part: Android creates the manifest's providers before the app runs.
        Robolectric.setupContentProvider(BaseContentProvider::class.java)
        KVDatabase.setValue("greeting", "hello")
        println("greeting = " + KVDatabase.getValue("greeting"))
        // Writing the same key again replaces its value. The key never set prints as empty quotes,
        // since getValue gives an empty string for it, as BaseUtilitiesTest checks.
        KVDatabase.setValue("greeting", "hello again")
        println("greeting = " + KVDatabase.getValue("greeting") + ", missing = '" + KVDatabase.getValue("missing") + "'")
        KVDatabase.closeDatabase()

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(activity)
        // Three 100px rows in a 200px-high list, so the rows repeat every 300px of scrolling.
        list.layoutManager = RepeatLayoutManager(activity)
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = 3
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(TextView(parent.context).apply {
                    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100)
                }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder.itemView as TextView).text = "item $position"
            }
        }
        // The list is never added to the activity's window, so it is given an exact 200×200 size
        // and laid out by hand before it can scroll. Two 100px rows fill it.
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 200, 200)
        for (step in 1..4) {
            // Each step moves exactly one row. After 300px the repeating layout has brought item 0
            // back to the top, where a plain list would stop at its end.
            list.scrollBy(0, 100)
            val top = (0 until list.childCount).map { list.getChildAt(it) }.first { it.bottom > 0 }
            println("scrolled ${step * 100}px: top item is " + (top as TextView).text)
        }
    }
}
