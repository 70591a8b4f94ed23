package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsMyPlansScreensKt1 {
  @JvmField
  val lambda1: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-493486442, false, @Composable { item: LazyItemScope -> lambda1Content(item) })
          as Function3<LazyItemScope, Composer, Int, Unit>

  @Composable
  private fun lambda1Content(item: LazyItemScope): Unit {
    Text("いいねした旅程", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
  }
}
