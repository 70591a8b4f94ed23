package com.obrolix.app.ui

import androidx.compose.runtime.DisposableEffectResult

/** Ends the edit session when the screen leaves composition. */
class FinishEditDisposable(
    private val vm: AppViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or its keys change.
        vm.finishEdit()
    }
}
