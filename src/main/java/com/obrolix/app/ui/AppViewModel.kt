package com.obrolix.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.obrolix.app.data.AiChatRepository

/**
 * The one view model of the app: every screen reads its Compose state and calls its members. Each
 * area keeps its state in its own region; the work lives in the AppViewModel*.kt extension files.
 */
class AppViewModel : ViewModel() {
    val repo = AiChatRepository()

    // region core
    // endregion core

    // region browse
    // endregion browse

    // region edit
    // endregion edit

    // region board
    // endregion board
}
