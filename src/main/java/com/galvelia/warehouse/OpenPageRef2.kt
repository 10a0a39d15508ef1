package com.galvelia.warehouse

import androidx.compose.runtime.MutableState

class OpenPageRef2(
    private val pages: MutableState<List<String>>
) : (String, String) -> Unit {
    override fun invoke(path: String, name: String) {
        // Forwards path and name with the held pages state to openPage.
        openPage(pages, path, name)
    }
}
