/*
 * Drives PageShowActivity under Robolectric against a small book written into BookDB and the app's
 * files, and checks what each kind of page shows and does. makeBook resets the shared service
 * globals and inserts the rows. start sets numPages and builds the activity, so it must come
 * before show, tap or any check on activity. show pages the pager and idles the main looper so
 * that the page's fragment has a view to read.
 */
package ru.evneria.book.aaaap.activebook

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.evneria.book.aaaap.R
import ru.evneria.book.aaaap.service.BookDB
import ru.evneria.book.aaaap.service.adWasLoaded
import ru.evneria.book.aaaap.service.authorId
import ru.evneria.book.aaaap.service.bookCover
import ru.evneria.book.aaaap.service.bookId
import ru.evneria.book.aaaap.service.countPages
import ru.evneria.book.aaaap.service.fontSize
import ru.evneria.book.aaaap.service.indexSizeFont
import ru.evneria.book.aaaap.service.mInterstitialAd
import ru.evneria.book.aaaap.service.numPages
import ru.evneria.book.aaaap.service.switchDayNight
import stubs.ContentServer
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PageShowActivityTest {

    /**
     * JUnit makes this folder before each test and deletes it after; ContentServer serves from it.
     */
    @get:Rule
    val site = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: PageShowActivity

    // A book of two parts: pages 1 and 2 in part 0, page 3 in part 1.
    @Before
    fun makeBook() {
        // Picasso.get builds its singleton from the context that PicassoProvider keeps, so the
        // provider must exist before any page loads an image.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Each test is a new process to the app: Picasso's singleton from an earlier test holds its context.
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        bookId = 7
        authorId = 3
        bookCover = "cover.png"
        countPages = false
        switchDayNight = 0
        mInterstitialAd = null
        adWasLoaded = false
        part(0, "Part one", "one.txt", "abc\ndef")
        part(1, "Part two", "two.txt", "ghi jkl")
        // Chars are 1-based. Page 1 takes chars 1 to 3 of "abc\ndef", giving "abc"; page 2 starts
        // at 5, past the newline at 4, giving "def"; page 3 takes chars 5 to 7 of "ghi jkl",
        // giving "jkl".
        page(1, 0, "one.txt", 1, 3)
        page(2, 0, "one.txt", 5, 3)
        page(3, 1, "two.txt", 5, 3)
    }

    /**
     * Adds a part row and writes its chapter text to filesDir/bookId/file. The first open creates
     * the tables through BookDB.onCreate, and use closes the database again.
     */
    private fun part(id: Int, name: String, file: String, text: String) {
        BookDB(app).writableDatabase.use { it.insert("bookparts_table", null, ContentValues().apply {
            put("partsbook_id", bookId); put("part_id", id); put("part_name", name); put("first_page", 1)
        }) }
        File(app.filesDir, "$bookId/$file").apply { parentFile!!.mkdirs() }.writeText(text)
    }

    private fun page(id: Int, part: Int, file: String, first: Int, len: Int, type: Int = 0, image: String = "") {
        BookDB(app).writableDatabase.use { it.insert("bookpages_table", null, ContentValues().apply {
            put("pagesbook_id", bookId); put("page_id", id); put("bookpart_id", part); put("bookpart_name", file)
            put("first_char_page", first); put("len_page", len); put("page_type", type); put("image", image)
        }) }
    }

    /**
     * PAGES_COUNT reads numPages when the activity is constructed, so numPages is set first:
     * start(4) gives positions 0 to 4, which are the cover, text pages 1 to 3 and the end page.
     */
    private fun start(pages: Int): ViewPager {
        numPages = pages
        activity = Robolectric.buildActivity(PageShowActivity::class.java).setup().get()
        return activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewPager
    }

    /**
     * Setting currentItem queues the fragment transaction that idle then runs. instantiateItem
     * returns the fragment the adapter already holds for that position, and requireView throws if
     * that page was never built.
     */
    private fun ViewPager.show(page: Int): View {
        currentItem = page
        shadowOf(Looper.getMainLooper()).idle()
        return (adapter!!.instantiateItem(this, page) as Fragment).requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.image(id: Int) = (findViewById<ImageView>(id).drawable as BitmapDrawable?)?.bitmap

    /**
     * Each image gets its own width (6, 5 or 3), so the width read back names the file that was
     * shown.
     */
    private fun png(file: File, width: Int) {
        file.parentFile!!.mkdirs()
        file.outputStream().use { Bitmap.createBitmap(width, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun textPagesShowTheirSliceOfTheirPart() {
        val pager = start(4)
        val second = pager.show(2)
        assertEquals("def", second.text(R.id.TextViewPage))
        // The info line reads page / (numPages - 1) | part: with start(4), page 2 gives 2 / 3.
        assertEquals("2 / 3 | Part one", second.text(R.id.TextViewInfo))
        val third = pager.show(3)
        assertEquals("jkl", third.text(R.id.TextViewPage))
        assertEquals("3 / 3 | Part two", third.text(R.id.TextViewInfo))
    }

    @Test
    fun coverAndEndPagesShowTheSiteCover() {
        // The file lies under authorId 3 and is named after bookCover, both set in makeBook.
        png(File(site.root, "content/3/cover.png"), 6)
        val server = ContentServer(site.root)
        server.start()
        try {
            val pager = start(4)
            val cover = pager.show(0)
            assertEquals(6, awaitImage(cover, R.id.ImageView).width)
            assertEquals(View.GONE, cover.findViewById<View>(R.id.TextViewPage).visibility)
            assertEquals(View.GONE, cover.findViewById<View>(R.id.TextViewInfo).visibility)
            val end = pager.show(4)
            assertEquals(6, awaitImage(end, R.id.ImageView1).width)
            assertEquals(app.getString(R.string.book_end), end.text(R.id.TextViewPublish))
        } finally {
            server.stop()
        }
    }

    // Picasso loads on its own threads and delivers on the main looper after a delay.
    private fun awaitImage(page: View, id: Int): Bitmap {
        // Each of up to 100 rounds advances the paused looper clock by 200 ms so that delayed
        // deliveries run, then sleeps 50 ms of real time for Picasso's threads.
        repeat(100) {
            page.image(id)?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(50)
        }
        throw AssertionError("no image")
    }

    @Test
    fun imagePageShowsItsFileOrStaysEmpty() {
        // An image name has no extension: "pic" is read from pic.jpg in the book's folder. "lost"
        // has no file, so its view stays empty, though the info line still shows 5 / 5, from
        // numPages 6.
        page(4, 1, "two.txt", 1, 1, type = 1, image = "pic")
        page(5, 1, "two.txt", 1, 1, type = 1, image = "lost")
        png(File(app.filesDir, "$bookId/pic.jpg"), 5)
        val pager = start(6)
        assertEquals(5, pager.show(4).image(R.id.ImageView1)!!.width)
        val missing = pager.show(5)
        assertNull(missing.image(R.id.ImageView1))
        assertEquals("5 / 5 | Part two", missing.text(R.id.TextViewInfo))
    }

    @Test
    fun houseAdShowsItsSourceAndOpensItsLink() {
        page(4, 1, "two.txt", 1, 1, type = 2)
        // A house ad reads ad1.png from the top of filesDir, not from the book's folder.
        png(File(app.filesDir, "ad1.png"), 3)
        var ad = start(5).show(4)
        assertEquals(3, ad.image(R.id.ImageView1)!!.width)
        ad.findViewById<View>(R.id.ImageView1).performClick()
        // nextStartedActivity pops the earliest started intent not yet read; startedMenu relies on
        // this as well.
        var opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://www.library.example/allappscripts/newbook/meterclick.php?type=1", opened.dataString)

        // Without ad1.png, the page shows another image, 64 wide, and opens a different link.
        File(app.filesDir, "ad1.png").delete()
        ad = start(5).show(4)
        assertEquals(64, ad.image(R.id.ImageView1)!!.width)
        ad.findViewById<View>(R.id.ImageView1).performClick()
        opened = shadowOf(activity).nextStartedActivity
        assertEquals("http://library.example/", opened.dataString)
    }

    @Test
    fun interstitialsFromThePartAfterTheSecond() {
        // Pages 4 and 5 in part 2, page 6 in part 3.
        part(2, "Part three", "three.txt", "mno")
        part(3, "Part four", "four.txt", "pqr")
        page(4, 2, "three.txt", 1, 3)
        page(5, 2, "three.txt", 1, 3)
        page(6, 3, "four.txt", 1, 3)
        // Parts 0 and 1 load no interstitial. Page 4, in part 2, has one loaded before show
        // returns, because the stub's load calls back at once.
        val pager = start(7)
        pager.show(2)
        assertNull(mInterstitialAd)
        pager.show(4)
        assertNotNull(mInterstitialAd)

        var shownIn: Activity? = null
        val loaded = object : InterstitialAd() {
            override fun show(activity: Activity) {
                shownIn = activity
            }
        }
        mInterstitialAd = loaded
        // Paging to page 6, in part 3, shows the held ad in this activity and stores a newly
        // loaded one in its place.
        pager.show(6)
        assertSame(activity, shownIn)
        assertNotSame(loaded, mInterstitialAd)

        // With rewarded_ok set to 1 in catbookspref, no ad loads, even in part 2. commit writes at
        // once so that the new activity reads the value, and the globals are cleared so that null
        // means no load happened.
        app.getSharedPreferences("catbookspref", Context.MODE_PRIVATE).edit().putInt("rewarded_ok", 1).commit()
        mInterstitialAd = null
        adWasLoaded = false
        start(7).show(4)
        assertNull(mInterstitialAd)
    }

    @Test
    fun dayAndNightPalettesAndFontSize() {
        // Index 1 picks 30 sp, which the expected size converts to pixels for the test display. A
        // new activity is built after switching to night.
        fontSize = listOf(10, 30)
        indexSizeFont = 1
        var page = start(4).show(1)
        assertEquals(Color.argb(255, 20, 20, 20), page.findViewById<TextView>(R.id.TextViewPage).currentTextColor)
        assertEquals(Color.argb(155, 250, 240, 230), (page.findViewById<View>(R.id.LayoutPage).background as ColorDrawable).color)
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30f, app.resources.displayMetrics)
        assertEquals(size, page.findViewById<TextView>(R.id.TextViewPage).textSize, 0.01f)

        switchDayNight = 1
        page = start(4).show(1)
        assertEquals(Color.argb(255, 200, 200, 200), page.findViewById<TextView>(R.id.TextViewInfo).currentTextColor)
        assertEquals(Color.argb(255, 70, 70, 70), (page.findViewById<View>(R.id.LayoutPage).background as ColorDrawable).color)
    }

    /**
     * Both events carry time 0, so any gap between taps that the page detects comes from real
     * time, which the sleeps supply. upX lets a tap end somewhere other than where it began.
     */
    private fun View.tap(x: Float, y: Float, upX: Float = x) {
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, upX, y, 0))
    }

    private fun startedMenu() = shadowOf(activity).nextStartedActivity?.component?.className == MenuBookActivity::class.java.name

    @Test
    fun centreTapsOpenTheMenuOrShowHints() {
        val page = start(4).show(1)
        // The centre falls in the centre cell; x = 5, near the left edge, doesn't.
        val x = page.width / 2f
        val y = page.height / 2f
        page.tap(x, y)
        page.tap(x, y)
        assertEquals(true, startedMenu())

        // Outside the centre cell, or begun outside it.
        page.tap(5f, y)
        page.tap(5f, y)
        page.tap(5f, y, upX = x)
        page.tap(5f, y, upX = x)
        assertEquals(false, startedMenu())

        // Late second taps: the hint on every other one.
        page.tap(x, y)
        Thread.sleep(600)
        page.tap(x, y)
        assertEquals(app.getString(R.string.book_menu), ShadowToast.getTextOfLatestToast())
        Thread.sleep(600)
        page.tap(x, y)
        assertEquals(false, startedMenu())
        assertEquals(1, ShadowToast.shownToastCount())

        // With countPages set, a quick double tap in the centre shows book_about_info, the second
        // toast, instead of the menu.
        countPages = true
        page.tap(x, y)
        page.tap(x, y)
        assertEquals(app.getString(R.string.book_about_info), ShadowToast.getTextOfLatestToast())
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(false, startedMenu())
    }

    /**
     * java.util.Timer names its thread Timer-N by default, so this finds every live timer.
     */
    private fun timerThreads() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }.toSet()

    @Test
    fun clockShowsTheTimeOnTheShownPage() {
        val earlierTimers = timerThreads()
        val pager = start(4)
        val time = pager.show(1).findViewById<TextView>(R.id.TextViewTime)
        time.text = ""
        // The timer thread refreshes the shown page's clock every second, through the main looper.
        var now = ""
        // Up to 60 rounds of 50 ms. The expected " HH:mm", leading space included, is recomputed
        // each round so that a minute turning over can't fail the check.
        for (attempt in 1..60) {
            now = " " + SimpleDateFormat("HH:mm").format(Date())
            if (time.text.toString() == now) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(now, time.text.toString())

        // Paging on to page 3 destroys pages 0 and 1: only the timers of pages 2, 3 and 4 run on.
        pager.show(2)
        pager.show(3)
        // A cancelled Timer's thread ends on its own schedule, so this waits up to 2 s for the
        // count to fall.
        for (attempt in 1..40) if ((timerThreads() - earlierTimers).size > 3) Thread.sleep(50)
        assertEquals(3, (timerThreads() - earlierTimers).size)
    }
}
