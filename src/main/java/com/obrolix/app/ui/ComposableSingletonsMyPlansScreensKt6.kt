package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsMyPlansScreensKt6 {
  @JvmField
  val lambda6: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-457228717, false, @Composable { item: LazyItemScope -> lambda6Content(item) })
          as Function3<LazyItemScope, Composer, Int, Unit>

  @Composable
  private fun lambda6Content(item: LazyItemScope): Unit {
    Text("コメントした旅程はありません。", style = MaterialTheme.typography.bodySmall)
  }
}
