/*
 * Stops the view model's topic-posts subscription when the enclosing disposable effect leaves
 * composition.
 */
package com.obrolix.app.ui

internal fun androidx.compose.runtime.DisposableEffectScope.DisposeTopicPostsEffect(vm: AppViewModel): androidx.compose.runtime.DisposableEffectResult = onDispose { vm.stopTopicPostsSubscription() }
