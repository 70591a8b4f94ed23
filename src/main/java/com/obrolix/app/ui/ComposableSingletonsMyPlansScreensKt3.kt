package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsMyPlansScreensKt3 {
  @JvmField
  val lambda3: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-1348859260, false, @Composable { item: LazyItemScope -> lambda3Content(item) })
          as Function3<LazyItemScope, Composer, Int, Unit>

  @Composable
  private fun lambda3Content(item: LazyItemScope): Unit {
    Text("いいねした旅程はありません。", style = MaterialTheme.typography.bodySmall)
  }
}
