/*
 * Shows the open book as a ViewPager with one PageFragment per position. onCreate records the
 * display size in the shared screenWidth and screenHeight before any page is built. It then hands
 * each position to a new fragment through its page-number argument. numPages must be set before
 * the activity is created, since PAGES_COUNT reads it once, at construction.
 */
package ru.evneria.book.aaaap.activebook

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import ru.evneria.book.aaaap.service.ARGUMENT_PAGE_NUMBER
import ru.evneria.book.aaaap.service.numPages
import ru.evneria.book.aaaap.service.screenHeight
import ru.evneria.book.aaaap.service.screenWidth

class PageShowActivity : FragmentActivity() {

    // Page 0 is the cover, numPages the end page.
    var PAGES_COUNT = numPages + 1
    // No part has -1, so the first text page shown loads its chapter file.
    var numberPart = -1
    var contentString = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        screenWidth = resources.displayMetrics.widthPixels
        screenHeight = resources.displayMetrics.heightPixels

        val pager = ViewPager(this)
        // The adapter places its fragments into the container by id, so a pager made in code needs
        // one.
        pager.id = View.generateViewId()
        setContentView(pager)
        // A state adapter makes a new PageFragment whenever a page's view is rebuilt, as each
        // fragment schedules its clock task only once.
        pager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = PAGES_COUNT

            override fun getItem(position: Int): Fragment {
                val fragment = PageFragment()
                fragment.arguments = Bundle().apply { putInt(ARGUMENT_PAGE_NUMBER, position) }
                return fragment
            }
        }
    }
}
