/*
 * Renders one page of a paged book reader inside PageShowActivity, chosen by the page number in
 * the fragment arguments. Page 0 shows the cover, the last page shows the cover again with an
 * end-of-book line, and each page between them is looked up in the local book database for its
 * chapter, text offset and length, image name and page type. Text pages read the chapter file into
 * the activity's shared contentString and cut their slice from it, while image and ad pages show a
 * bitmap. A timer keeps a shared clock string current, and a touch listener turns taps in the
 * screen's centre ninth into an info toast or, on a quick double tap, the book menu.
 */
package ru.evneria.book.aaaap.activebook

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.squareup.picasso.Picasso

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import ru.evneria.book.aaaap.R
import ru.evneria.book.aaaap.service.ARGUMENT_PAGE_NUMBER
import ru.evneria.book.aaaap.service.BookDB
import ru.evneria.book.aaaap.service.adWasLoaded
import ru.evneria.book.aaaap.service.authorId
import ru.evneria.book.aaaap.service.bookCover
import ru.evneria.book.aaaap.service.bookId
import ru.evneria.book.aaaap.service.countPages
import ru.evneria.book.aaaap.service.currentChapter
import ru.evneria.book.aaaap.service.fontSize
import ru.evneria.book.aaaap.service.formattedDate
import ru.evneria.book.aaaap.service.indexSizeFont
import ru.evneria.book.aaaap.service.mInterstitialAd
import ru.evneria.book.aaaap.service.numPages
import ru.evneria.book.aaaap.service.screenHeight
import ru.evneria.book.aaaap.service.screenWidth
import ru.evneria.book.aaaap.service.switchDayNight

/**
 * The pager creates this with ARGUMENT_PAGE_NUMBER in its arguments; if that key is absent,
 * onViewCreated leaves the inflated layout as it is.
 */
class PageFragment : Fragment() {

    /**
     * 0 is the cover page and PAGES_COUNT - 1 is the end page; it stays 0 when the argument is
     * missing.
     */
    var pageNumber: Int = 0
    /**
     * Holds 1 after a DOWN inside the centre box and 0 otherwise; only UP or CANCEL reads it.
     */
    var centreTapArmed = 0

    /**
     * Kept as a field because the timer task writes this view from another thread.
     */
    private var TextViewTime: TextView? = null
    private var TextViewPage: TextView? = null
    private var TextViewInfo: TextView? = null

    var bookDB: BookDB? = null

    /**
     * Either 0 or 1; with startTime it remembers the first tap of a possible double tap.
     */
    private var clickCount = 0
    private var startTime: Long = 0
    /**
     * Longest gap in milliseconds between the first and second centre tap that still opens the
     * menu.
     */
    private val MAX_DURATION = 500
    private var showMenuHint = false
    /**
     * Time of the last info toast, used to space info toasts at least 2200 ms apart.
     */
    private var menuClick: Long = 0
    /**
     * Started in onViewCreated and cancelled in onDestroyView.
     */
    private var mTimer: Timer? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
            return inflater.inflate(R.layout.fragment_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without the page number nothing is set up, so the timer, touch handling and content all
        // depend on this argument.
        if (arguments != null && arguments!!.containsKey(ARGUMENT_PAGE_NUMBER)) {
            pageNumber = arguments!!.getInt(ARGUMENT_PAGE_NUMBER)

            // Read only for the ad decision on chapter changes; it is null if the fragment has no
            // context.
            val sPref: SharedPreferences? = context?.getSharedPreferences("catbookspref", Context.MODE_PRIVATE)

            var layoutPage = view.findViewById<LinearLayout>(R.id.LayoutPage)

            TextViewTime = view.findViewById<TextView>(R.id.TextViewTime)

            //регулярно обновляем время - каждую секунду
            mTimer = Timer()
            // Runs on the Timer's own thread every 1000 ms, until onDestroyView cancels it. The
            // 1 ms first delay fills formattedDate almost at once, so the clock text set below is
            // soon current.
            mTimer!!.scheduleAtFixedRate(mMyTimerTask, 1, 1000)

            (activity as PageShowActivity).PAGES_COUNT = numPages + 1

            // Returning true for every event consumes the DOWN, which is what lets this view
            // receive the matching UP or CANCEL.
            view.setOnTouchListener { v, event ->
                val x = event.x
                val y = event.y

                // Integer thirds of the screen: with screenWidth 1080, sx is 360, and the centre
                // box spans x strictly between 360 and 720.
                val sx = screenWidth / 3
                val sy = screenHeight / 3

                when (event.action) {
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> run {
                        // The strict comparisons mean a touch exactly on a third line counts as
                        // outside the centre.
                        if (x > sx && x < 2 * sx && y > sy && y < 2 * sy) {
                            if (centreTapArmed == 1) {
                                centreTapArmed = 0

                                // When countPages is set, the centre tap only shows the info
                                // toast. Example: a toast at time t blocks another until t + 2200
                                // ms, so a tap at t + 1500 does nothing.
                                if (countPages) {
                                    if (menuClick + 2200 <= System.currentTimeMillis()) {
                                        val toast = Toast.makeText(activity, resources.getString(R.string.book_about_info), Toast.LENGTH_SHORT)
                                        toast.setGravity(Gravity.CENTER, 0, 0)
                                        toast.show()
                                        menuClick = System.currentTimeMillis()
                                    }
                                } else {
                                    // Two-step double-tap detector that runs only when countPages
                                    // is false.
                                    when (clickCount) {
                                        0 -> {
                                            startTime = System.currentTimeMillis()
                                            clickCount++
                                        }
                                        1 -> run {
                                            // Example: a first tap at t and a second at t + 400
                                            // opens the menu, but a second at t + 700 starts a new
                                            // first tap.
                                            if (System.currentTimeMillis() - startTime <= MAX_DURATION) {
                                                clickCount = 0
                                                startActivity(
                                                    Intent(
                                                        activity,
                                                        MenuBookActivity::class.java
                                                    )
                                                )
                                            } else {
                                                // The late tap becomes the new first tap, so a quick
                                                // third tap can still open the menu.
                                                clickCount = 1
                                                startTime = System.currentTimeMillis()
                                                // Flipping showMenuHint means the hint toast shows on
                                                // every other late tap, not every one.
                                                showMenuHint = !showMenuHint
                                                if (showMenuHint) {
                                                    val toast = Toast.makeText(
                                                        activity,
                                                        resources.getString(R.string.book_menu),
                                                        Toast.LENGTH_SHORT
                                                    )
                                                    toast.setGravity(Gravity.CENTER, 0, 0)
                                                    toast.show()
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                    MotionEvent.ACTION_DOWN -> run {
                        if (x > sx && x < 2 * sx && y > sy && y < 2 * sy) {
                            // DOWN inside the centre arms the tap and a DOWN elsewhere disarms it; UP
                            // or CANCEL acts only if armed, so a tap must both start and end in the
                            // centre.
                            centreTapArmed = 1
                        } else {
                            centreTapArmed = 0
                        }
                    }
                }
                // Consuming every event also keeps touches on this page from reaching views behind
                // it.
                true
            }

            val imageView = view.findViewById<ImageView>(R.id.ImageView)
            val imageView1 = view.findViewById<ImageView>(R.id.ImageView1)
            TextViewPage = view.findViewById<TextView>(R.id.TextViewPage)
            TextViewInfo = view.findViewById<TextView>(R.id.TextViewInfo)
            val textViewTitleBook = view.findViewById<TextView>(R.id.TextViewPublish)

            // Caps the text view at the screen size the page offsets were presumably counted for.
            TextViewPage!!.maxHeight = screenHeight
            TextViewPage!!.maxWidth = screenWidth

            // A switchDayNight of 0 selects the light scheme; any other value selects the dark
            // one.
            if (switchDayNight == 0) {
                layoutPage.setBackgroundColor(Color.argb(155, 250, 240, 230))
                TextViewTime!!.setTextColor(Color.argb(255, 20, 20, 20))
                TextViewPage!!.setTextColor(Color.argb(255, 20, 20, 20))
                TextViewInfo!!.setTextColor(Color.argb(255, 20, 20, 20))
            } else {
                layoutPage.setBackgroundColor(Color.argb(255, 70, 70, 70))
                TextViewTime!!.setTextColor(Color.argb(255, 200, 200, 200))
                TextViewPage!!.setTextColor(Color.argb(255, 200, 200, 200))
                TextViewInfo!!.setTextColor(Color.argb(255, 200, 200, 200))
            }

            // indexSizeFont must be a valid index into fontSize; the value is applied in scaled
            // pixels.
            TextViewPage!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize[indexSizeFont].toFloat())
            // Adds 3 px of extra spacing per line and keeps the multiplier at 1.
            TextViewPage!!.setLineSpacing(3f, 1f)

            bookDB = BookDB(activity as Context)

            // The cover page hides the text views and loads the cover image asynchronously through
            // Picasso.
            if (pageNumber == 0) {
                TextViewPage!!.visibility = View.GONE
                TextViewInfo!!.visibility = View.GONE
                TextViewTime!!.visibility = View.GONE
                imageView1.visibility = View.GONE

                // The cover address is built from authorId and bookCover under a fixed content
                // path.
                var urlCover = "http://library.example/content/" + authorId + "/" + bookCover
                Picasso.get().load(urlCover).into(imageView)
                imageView.visibility = View.VISIBLE
            } else if (pageNumber == (activity as PageShowActivity).PAGES_COUNT - 1) {
                TextViewPage!!.visibility = View.GONE
                TextViewInfo!!.visibility = View.GONE
                TextViewTime!!.visibility = View.GONE
                imageView.visibility = View.GONE

                var urlCover = "http://library.example/content/" + authorId + "/" + bookCover
                Picasso.get().load(urlCover).into(imageView1)
                imageView1.visibility = View.VISIBLE
                // The end page reuses the TextViewPublish view to show the end-of-book string
                // under the cover.
                textViewTitleBook.visibility = View.VISIBLE
                textViewTitleBook.text = getString(R.string.book_end)
            } else {

                imageView1.visibility = View.GONE
                TextViewPage!!.visibility = View.VISIBLE
                TextViewInfo!!.visibility = View.VISIBLE
                TextViewTime!!.visibility = View.VISIBLE
                textViewTitleBook.visibility = View.GONE
                imageView.visibility = View.GONE

                // These defaults stay in place when no row matches the page, such as chapter 0 and
                // type 0.
                var textPart = ""
                var startPos = 0
                var lenText = 0
                var numberPart = 0
                var typePart = 0
                var imageName = ""

                // The cover and end page are not counted. Example: numPages 10 gives PAGES_COUNT
                // 11, pages 0 to 10, and countPage 9 for content pages 1 to 9.
                val countPage = (activity as PageShowActivity).PAGES_COUNT - 2

                val sql = bookDB!!.readableDatabase
                // Distinct rows for this book and page; values are passed as selection arguments
                // rather than joined into the SQL.
                val cursor = sql.query(
                    true,
                    "bookpages_table",
                    arrayOf("pagesbook_id", "page_id", "bookpart_id", "bookpart_name", "first_char_page", "image", "len_page", "page_type"),
                    "pagesbook_id = ? AND page_id = ?",
                    arrayOf(bookId.toString(), pageNumber.toString()),
                    null,
                    null,
                    null,
                    null
                )

                if (cursor != null && cursor.count > 0) {
                    cursor.moveToFirst()

                    // With several matching rows, only the values from the last one survive the
                    // loop.
                    do {
                        textPart = cursor.getString(cursor.getColumnIndex("bookpart_name"))
                        // The columns are read as strings and parsed, so text that isn't a number
                        // throws NumberFormatException.
                        startPos = cursor.getString(cursor.getColumnIndex("first_char_page")).toInt()
                        lenText = cursor.getString(cursor.getColumnIndex("len_page")).toInt()
                        numberPart = cursor.getString(cursor.getColumnIndex("bookpart_id")).toInt()
                        imageName = cursor.getString(cursor.getColumnIndex("image"))
                        typePart = cursor.getString(cursor.getColumnIndex("page_type")).toInt()
                    } while (cursor.moveToNext());
                }
                cursor.close()

                // Looks up the page's chapter only to get its title for the info line.
                val partCursor = sql.query(
                    true,
                    "bookparts_table",
                    arrayOf("partsbook_id", "part_id", "part_name", "first_page"),
                    "partsbook_id = ? AND part_id = ?",
                    arrayOf(bookId.toString(), numberPart.toString()),
                    null,
                    null,
                    null,
                    null
                )
                if (partCursor != null) {
                    partCursor.moveToFirst()
                }

                var titlePart = partCursor.getString(partCursor.getColumnIndex("part_name"))
                partCursor.close()

                when (typePart) {
                    //0 - текст
                    0 -> {
                        // The chapter file is read only when the activity's numberPart differs
                        // from this page's, so pages of the same chapter reuse contentString;
                        // numberPart is updated only after the read.
                        if ((activity as PageShowActivity).numberPart != numberPart) {
                            (activity as PageShowActivity).contentString = ""
                            val pathName = context?.filesDir
                            // The chapter text lives under filesDir, in a folder named by bookId,
                            // in the file named by bookpart_name.
                            val file_load = File(pathName, "/" + bookId + "/" + textPart)

                            try {
                                // Each line gets "\n" appended, so offsets count one character per
                                // line break. Example: lines "ab" and "cd" give "ab\ncd\n", a
                                // length of 6.
                                BufferedReader(FileReader(file_load)).use { it.lines()
                                    .forEach({ line: String? ->
                                        (activity as PageShowActivity).contentString = (activity as PageShowActivity).contentString + line + "\n"
                                    }) }
                            } catch (e: IOException) {
                                // On a read error, only the stack trace is printed and
                                // contentString keeps whatever was read, possibly nothing.
                                e.printStackTrace()
                            }

                            (activity as PageShowActivity).numberPart = numberPart
                            // Shares the open chapter with the rest of the app through the service
                            // package.
                            currentChapter = numberPart

                            //показ рекламы за главы
                            if (sPref != null && sPref.getInt("rewarded_ok", 0) == 0 && numberPart + 1 > 2) {
                                // Reached only when rewarded_ok is 0 and numberPart is at least 2
                                // (numberPart + 1 > 2); a loaded interstitial is shown and
                                // adWasLoaded cleared so another is requested below.
                                if (mInterstitialAd != null) {
                                    activity?.let { mInterstitialAd!!.show(it) }
                                    adWasLoaded = false
                                }

                                // The load is asynchronous, so its ad can only be shown on a later
                                // chapter change that reaches the show step above.
                                if (!adWasLoaded) {
                                    activity?.let {
                                        var adRequest = AdRequest.Builder().build()
                                        InterstitialAd.load(
                                            it,
                                            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                                            adRequest,
                                            object : InterstitialAdLoadCallback() {
                                                // A null ad makes the show step skip until a later
                                                // load succeeds.
                                                override fun onAdFailedToLoad(adError: LoadAdError) {
                                                    mInterstitialAd = null
                                                }

                                                // Stores the ad in shared state, where any page that
                                                // changes chapter can show it.
                                                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                                    mInterstitialAd = interstitialAd
                                                    adWasLoaded = true
                                                }
                                            })
                                    }
                                }
                            }
                        }

                        // first_char_page is 1-based. Example: startPos 1 and lenText 200 take
                        // indices 0 to 199, and startPos - 1 + lenText must not exceed the length
                        // of contentString.
                        val sub = (activity as PageShowActivity).contentString.subSequence(startPos - 1, startPos - 1 + lenText).toString()

                        TextViewPage!!.text = sub
                        // Example: page 5 of 9 in a chapter titled "Intro" reads "5 / 9 | Intro".
                        TextViewInfo!!.text = pageNumber.toString() + " / " + countPage.toString() + " | " + titlePart
                        // Shows the last clock value the timer wrote; the timer then keeps it
                        // current.
                        TextViewTime!!.text = " " + formattedDate
                    }

                    //1 - изображение
                    1 -> {
                        // An image page hides the body text but keeps the info line and clock.
                        TextViewPage!!.visibility = View.GONE
                        TextViewInfo!!.text = pageNumber.toString() + " / " + countPage.toString() + " | " + titlePart
                        TextViewTime!!.text = " " + formattedDate
                        imageView1.visibility = View.VISIBLE

                        val cacheFolder = context?.getFilesDir()
                        // The image is filesDir/bookId/imageName.jpg; if that file is missing,
                        // imageView1 is left visible with no bitmap set.
                        var file = File(cacheFolder, "/" + bookId + "/" + imageName + ".jpg")
                        if (file.exists()) {
                            var bitmap = BitmapFactory.decodeFile(file.absolutePath)
                            imageView1.setImageBitmap(bitmap)
                        }
                    }
                    //2 - реклама
                    2 -> {
                        // An ad page shows a banner that opens a web page in a browser when
                        // tapped.
                        TextViewPage!!.visibility = View.GONE
                        TextViewInfo!!.text = pageNumber.toString() + " / " + countPage.toString() + " | " + titlePart
                        TextViewTime!!.text = " " + formattedDate
                        imageView1.visibility = View.VISIBLE
                        // A downloaded ad1.png in filesDir takes priority over the bundled banner,
                        // and each banner opens its own address.
                        val file = File(requireActivity().filesDir, "ad1.png")

                        if (file.exists()) {
                            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                            imageView1.setImageBitmap(bitmap)

                            imageView1.setOnClickListener(View.OnClickListener {
                                startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW, Uri.parse(
                                            "http://www.library.example/allappscripts/newbook/meterclick.php?type=1"
                                        )
                                    )
                                )
                            })
                        } else {
                            // Falls back to the banner bundled as a drawable resource when no
                            // downloaded file exists.
                            imageView1.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.ad1))

                            imageView1.setOnClickListener(View.OnClickListener {
                                startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW, Uri.parse(
                                            "http://library.example/"
                                        )
                                    )
                                )
                            })
                        }
                    }
                }
                // Closes the database opened above for this content page; cover and end pages
                // never open it.
                sql.close()
            }
        }
    }

    /**
     * Cancelling stops the timer thread, so the task no longer runs after the page's views are
     * gone.
     */
    override fun onDestroyView() {
        mTimer?.cancel()
        super.onDestroyView()
    }

    /**
     * Runs on the Timer thread, not the main thread, and updates the shared formattedDate that
     * pages read when they are built.
     */
    var mMyTimerTask: TimerTask = object : TimerTask() {
        override fun run() {
            val now = Calendar.getInstance()
            // A 24-hour hours:minutes pattern, such as 09:05, formatted with the default locale.
            val sdf = SimpleDateFormat("HH:mm")
            formattedDate = sdf.format(now.getTime())
            // Only a visible page updates its clock, and the view change is posted to the UI
            // thread because views may only be touched there.
            if (isVisible) {
                activity!!.runOnUiThread(Runnable { TextViewTime!!.text = " $formattedDate" })
            }
        }
    }
}
