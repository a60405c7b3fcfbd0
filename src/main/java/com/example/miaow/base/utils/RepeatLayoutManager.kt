/*
 * Makes a RecyclerView loop endlessly by building on LinearLayoutManager's layout and taking over
 * scrolling. On each scroll, the fill step for the current orientation adds children whose adapter
 * positions wrap modulo itemCount. All children are then shifted by the scroll distance, and
 * children lying wholly outside the padded area are recycled. Fill must run before the shift,
 * since its thresholds add the scroll distance to the current edges. onLayoutChildren lets the
 * superclass place the first children, then fills one extra cycle ahead and may move a large first
 * item aside.
 */
package com.example.miaow.base.utils

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Both scroll methods report the whole requested distance as consumed, so scrolling never stops at
 * an edge.
 */
class RepeatLayoutManager(context: Context) : LinearLayoutManager(context) {
    val hostContext: Context = context
    /**
     * Adds children until the row covers the viewport as it will be after a shift of dx. Positive
     * dx extends the end; zero or negative dx extends the start. It returns at once when there are
     * no children, so it relies on an earlier layout.
     */
    private fun fillHorizontal(dx: Int, recycler: RecyclerView.Recycler) {
        if (getChildCount() == 0) return
        //向右滑动时
        if (dx > 0) {
            val lastChild = getChildAt(getChildCount() - 1)
            lastChild?.let {
                var lastView: View = it
                while (lastView.getRight() < width - paddingRight + dx) {
                    // Wraps to the next position: with 5 items, position 4 is followed by (4 + 1)
                    // % 5 = 0.
                    var offset: Int = (getPosition(lastView) + 1) % itemCount
                    if (offset < 0) {
                        offset += itemCount
                    }
                    //从缓存列表得到数据显示
                    val child = recycler.getViewForPosition(offset)
                    addView(child)
                    measureChildWithMargins(child, 0, 0)
                    val left = lastView.right
                    val right = left + getDecoratedMeasuredWidth(child)
                    layoutDecorated(child, left, paddingTop, right, paddingTop + getDecoratedMeasuredHeight(child))
                    lastView = child
                }
            }
        } else {
            // 向左滑动
            var firstChild = getChildAt(0)
            firstChild?.let {
                var firstView: View = it
                // dx is zero or negative here, so the start edge must reach paddingLeft + dx,
                // which lands at paddingLeft after the shift.
                while (firstView.left > paddingLeft + dx) {
                    // Kotlin's % keeps the dividend's sign, so before position 0 with 5 items it
                    // gives -1, which the next line turns into 4.
                    var offset = (getPosition(firstView) - 1) % itemCount //模  从最前面的view
                    if (offset < 0) offset += itemCount
                    val child = recycler.getViewForPosition(offset)
                    // Inserting at index 0 keeps child order equal to on-screen order, which
                    // recycleOffscreenViews relies on when it walks from either end.
                    addView(child, 0)
                    measureChildWithMargins(child, 0, 0)
                    val r = firstView.left
                    val l = r - getDecoratedMeasuredWidth(child)
                    layoutDecorated(child, l, paddingTop, r, paddingTop + getDecoratedMeasuredHeight(child))
                    firstView = child
                }
            }
        }
    }
    /**
     * Stacks children at paddingLeft, below the last child for positive dy and above the first
     * otherwise.
     */
    private fun fillVertical(dy: Int, recycler: RecyclerView.Recycler) {
        if (getChildCount() == 0) return
        //向下滑动时
        if (dy > 0) {
            val lastChild = getChildAt(getChildCount() - 1)
            lastChild?.let {
                var lastView: View = it
                while (lastView.bottom < height - paddingBottom + dy) {
                    var offset: Int = (getPosition(lastView) + 1) % itemCount
                    if (offset < 0) offset += itemCount
                    val child = recycler.getViewForPosition(offset)
                    addView(child)
                    measureChildWithMargins(child, 0, 0)
                    val t = lastView.bottom
                    val l = paddingLeft
                    val r = l + getDecoratedMeasuredWidth(child)
                    layoutDecorated(child, l, t, r, t + getDecoratedMeasuredHeight(child))
                    lastView = child
                }
            }
        } else { // 手指向下滑动
            var firstChild = getChildAt(0)
            firstChild?.let {
                var firstView: View = it
                while (firstView.top > paddingTop + dy) {
                    var offset = (getPosition(firstView) - 1) % itemCount //模 若小于0，则从末尾循环
                    if (offset < 0) offset += itemCount
                    val child = recycler.getViewForPosition(offset)
                    addView(child, 0)
                    measureChildWithMargins(child, 0, 0)
                    val r = paddingLeft + getDecoratedMeasuredWidth(child)
                    val b = firstView.top
                    val t = b - getDecoratedMeasuredHeight(child)
                    val l = paddingLeft
                    layoutDecorated(child, l, t, r, b)
                    firstView = child
                }
            }
        }
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        fillVertical(dy, recycler)
        offsetChildrenVertical(-dy)
        recycleOffscreenViews(dy > 0, recycler)
        return dy
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        fillHorizontal(dx, recycler)
        offsetChildrenHorizontal(-dx)
        recycleOffscreenViews(dx > 0, recycler)
        return dx
    }
    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        super.onLayoutChildren(recycler, state)
        if (itemCount <= 0) {
            return
        }
        if (state.isPreLayout()) {
            return
        }
        // Works from the first visible child placed by the superclass; if it cannot be found, only
        // the superclass layout remains.
        val view = findViewByPosition(findFirstVisibleItemPosition()) ?: return
        if (getOrientation() == LinearLayoutManager.HORIZONTAL) {
            // Using one item size times itemCount as dx fills about one cycle past the viewport.
            // For example, 5 items of 300px keep adding children until the last right edge passes
            // width - paddingRight + 1500.
            fillHorizontal(view.width * itemCount, recycler)
            if (view.getWidth() > width / 2) {
                // Scrolling by view.right - offset centers the following item when it has the same
                // width. For example, with width 1000, a 600px view at 0..600 gives an offset of
                // 200 and a 400px scroll, so the next item lands at 200..800.
                val offset = (width - view.getWidth()) / 2
                scrollHorizontallyBy(view.getRight() - offset, recycler, state)
            }
        } else {
            fillVertical(view.height * itemCount, recycler)
            if (view.getHeight() > height / 2) {
                val offset = (height - view.height) / 2
                scrollVerticallyBy(view.bottom - offset, recycler, state)
            }
        }
    }

    /**
     * When forward is true it starts from the first child, otherwise from the last. It removes
     * children lying entirely beyond the padded edge and stops at the first child that still
     * reaches inside.
     */
    private fun recycleOffscreenViews(forward: Boolean, recycler: RecyclerView.Recycler) {
        if (forward) { //手指向左滑动(列表内容向右边滚动)   第一个子view滑动距离大于宽度，表示它滑出去了，需要回收它
            for (index in 0 until getChildCount()) {
                val firstView = getChildAt(index) ?: return
                // 当第一个完全不可见的子View回收掉；
                if (getOrientation() == LinearLayoutManager.HORIZONTAL) {
                    // firstview全部消失，离开recycler
                    if (firstView.right < paddingLeft) {
                        //回收顶部的VIew
                        removeAndRecycleView(firstView, recycler)
                    } else {
                        break
                    }
                } else {
                    if (firstView.bottom < paddingTop) {
                        //回收顶部的VIew
                        removeAndRecycleView(firstView, recycler)
                    } else {
                        break
                    }
                }
            }
        } else { //手指往下滑动
            // Walking down from the last index leaves the lower indices unchanged while views are
            // removed.
            var lastIndex = getChildCount() - 1
            while (lastIndex >= 0) {
                val lastView = getChildAt(lastIndex)
                val view = lastView ?: break
                if (getOrientation() == LinearLayoutManager.HORIZONTAL) {
                    if (view.left > width - paddingRight) {
                        //回收底部VIew
                        removeAndRecycleView(view, recycler)
                    } else {
                        break
                    }
                } else {
                    if (view.top > height - paddingBottom) {
                        removeAndRecycleView(view, recycler)
                    } else {
                        break
                    }
                }
                lastIndex--
            }
        }
    }
}
