package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsMyPlansScreensKt4 {
  @JvmField
  val lambda4: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-1851860635, false, @Composable { item: LazyItemScope -> lambda4Content(item) })
          as Function3<LazyItemScope, Composer, Int, Unit>

  @Composable
  private fun lambda4Content(item: LazyItemScope): Unit {
    Text("コメントした旅程", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
  }
}
