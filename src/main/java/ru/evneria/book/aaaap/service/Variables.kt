/*
 * Top-level properties that live as long as the process, so every activity and fragment sees what
 * an earlier one set.
 */
package ru.evneria.book.aaaap.service

import com.google.android.gms.ads.interstitial.InterstitialAd

// The reader's shared state, read and set by the pages of the open book.
const val ARGUMENT_PAGE_NUMBER = "arg_page_number"

var bookId = 0
var authorId = 0
var bookCover = ""
var numPages = 0
var currentChapter = 0
var countPages = false
var switchDayNight = 0
// Text sizes in sp; indexSizeFont selects one.
var fontSize = listOf(14, 16, 18, 20, 22, 24, 28)
/**
 * 2 picks 18 sp from the default list.
 */
var indexSizeFont = 2
var screenWidth = 0
var screenHeight = 0
var formattedDate = ""

var mInterstitialAd: InterstitialAd? = null
var adWasLoaded = false
