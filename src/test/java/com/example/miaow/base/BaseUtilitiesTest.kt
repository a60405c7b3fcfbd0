/*
 * Checks the key-value store and RepeatLayoutManager under Robolectric. The store test writes and
 * overwrites a key, expects an empty string for a key never set, and reads again after closing the
 * database. The layout test builds a fresh five-item list for each case through scrolled, scrolls
 * it past either end in both orientations, and uses onScreen to read which adapter positions are
 * visible, in screen order.
 */
package com.example.miaow.base

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.miaow.base.database.KVDatabase
import com.example.miaow.base.provider.BaseContentProvider
import com.example.miaow.base.utils.RepeatLayoutManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaseUtilitiesTest {
    @Test
    fun keyValueStoreStoresOverwritesAndMisses() = runBlocking {
        Robolectric.setupContentProvider(BaseContentProvider::class.java)
        assertTrue(KVDatabase.setValue("name", "one"))
        assertEquals("one", KVDatabase.getValue("name"))
        assertTrue(KVDatabase.setValue("name", "two"))
        assertEquals("two", KVDatabase.getValue("name"))
        assertEquals("", KVDatabase.getValue("missing"))
        KVDatabase.closeDatabase()
        // A read after closeDatabase still finds "two", so the store reopens when used again and
        // the value outlives the close. The second close leaves the store closed.
        assertEquals("two", KVDatabase.getValue("name"))
        KVDatabase.closeDatabase()
    }

    @Test
    fun repeatLayoutWrapsBothWaysInBothOrientations() {
        for (orientation in intArrayOf(LinearLayoutManager.HORIZONTAL, LinearLayoutManager.VERTICAL)) {
            // The step is one item's extent along the scroll axis: the items are 100 wide and 50
            // tall. So the scrolls are 450 and −150 horizontally, and 225 and −75 vertically. Four
            // positions show because partial items sit at both edges.
            val step = if (orientation == LinearLayoutManager.HORIZONTAL) 100 else 50
            // items 0..4, three fit: scrolled 4.5 items on, item 4 is followed by item 0
            assertEquals(listOf(4, 0, 1, 2), onScreen(scrolled(orientation, step * 9 / 2), orientation))
            // scrolled 1.5 items back from the start, item 0 is preceded by item 4
            assertEquals(listOf(3, 4, 0, 1), onScreen(scrolled(orientation, -step * 3 / 2), orientation))
        }
    }

    /**
     * A new activity and list for every call, so no scroll state carries from one case to the
     * next.
     */
    private fun scrolled(orientation: Int, distance: Int): RecyclerView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(activity)
        list.layoutManager = RepeatLayoutManager(activity).apply { this.orientation = orientation }
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = 5
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(TextView(parent.context).apply {
                    layoutParams = RecyclerView.LayoutParams(100, 50)
                }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        }
        // The viewport holds exactly three items along the scroll axis (300/100 or 150/50) and one
        // across it.
        val (width, height) = if (orientation == LinearLayoutManager.HORIZONTAL) 300 to 50 else 100 to 150
        list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, width, height)
        if (orientation == LinearLayoutManager.HORIZONTAL) list.scrollBy(distance, 0) else list.scrollBy(0, distance)
        return list
    }

    /**
     * Keeps only the children that overlap the viewport. The strict comparisons drop a child that
     * merely touches an edge, as well as children still attached off screen. Example, horizontal
     * after 450: item 4 spans −50..50, item 0 50..150, item 1 150..250, and item 2 250..350,
     * giving [4, 0, 1, 2].
     */
    private fun onScreen(list: RecyclerView, orientation: Int): List<Int> {
        val horizontal = orientation == LinearLayoutManager.HORIZONTAL
        return (0 until list.childCount).map { list.getChildAt(it) }
            .filter { if (horizontal) it.right > 0 && it.left < list.width else it.bottom > 0 && it.top < list.height }
            .sortedBy { if (horizontal) it.left else it.top }
            .map { list.getChildAdapterPosition(it) }
    }
}
