package ru.evneria.book.aaaap.activebook

import androidx.fragment.app.FragmentActivity

// The book's menu, opened by a double tap in the centre of a page.
class MenuBookActivity : FragmentActivity()
