/*
 * When its DisposableEffect leaves composition or restarts, this stops the view model's channel
 * topics subscription.
 */
package com.obrolix.app.ui

import androidx.compose.runtime.DisposableEffectResult

internal class ChannelTopicsDisposable(private val vm: AppViewModel) :
    DisposableEffectResult {
    override fun dispose() {
        vm.stopChannelTopicsSubscription()
    }
}
