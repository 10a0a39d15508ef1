package com.galvelia.warehouse

import androidx.compose.runtime.MutableState

class OpenPageAction(
    private val pages: MutableState<List<String>>
) : (String, String) -> Unit {
    override fun invoke(title: String, route: String) {
        // Forwards title and route with the held pages state to openPage.
        openPage(pages, title, route)
    }
}
