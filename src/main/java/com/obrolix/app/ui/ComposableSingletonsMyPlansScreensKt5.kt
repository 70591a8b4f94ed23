package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsMyPlansScreensKt5 {
  @JvmField
  val lambda5: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(1286789162, false, @Composable { item: LazyItemScope -> lambda5Content(item) })
          as Function3<LazyItemScope, Composer, Int, Unit>

  @Composable
  private fun lambda5Content(item: LazyItemScope): Unit {
    LoadingRow("読み込み中…")
  }
}
