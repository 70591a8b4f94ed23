package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsMyPlansScreensKt2 {
  @JvmField
  val lambda2: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-1172690981, false, @Composable { item: LazyItemScope -> lambda2Content(item) })
          as Function3<LazyItemScope, Composer, Int, Unit>

  @Composable
  private fun lambda2Content(item: LazyItemScope): Unit {
    LoadingRow("読み込み中…")
  }
}
