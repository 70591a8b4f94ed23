/*
 * Supplies six fixed composable lambdas for lazy-list item slots, each built once through
 * composableLambdaInstance and typed as taking a LazyItemScope, a Composer and an Int. They form
 * two groups of heading, loading row and empty-state text: one for liked itineraries and one for
 * commented ones. No body reads its scope argument or any state. Because of @JvmField, each field
 * is exposed as a static field with no getter.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsMyPlansScreensKt {
  /**
   * Its key, like every other key in this object, differs from the keys in
   * ComposableSingletonsHomeScreenKt.
   */
  @JvmField
  val lambda1: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-493486442, false, @Composable { item: LazyItemScope -> lambda1Content(item) })
          as Function3<LazyItemScope, Composer, Int, Unit>

  @Composable
  private fun lambda1Content(item: LazyItemScope): Unit {
    // Liked-itineraries heading, bold titleLarge.
    Text("いいねした旅程", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
  }

  @JvmField
  val lambda2: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-1172690981, false, @Composable { item: LazyItemScope -> lambda2Content(item) })
          as Function3<LazyItemScope, Composer, Int, Unit>

  @Composable
  private fun lambda2Content(item: LazyItemScope): Unit {
    // Generic loading row that follows the liked heading in field order.
    LoadingRow("読み込み中…")
  }

  @JvmField
  val lambda3: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-1348859260, false, @Composable { item: LazyItemScope -> lambda3Content(item) })
          as Function3<LazyItemScope, Composer, Int, Unit>

  @Composable
  private fun lambda3Content(item: LazyItemScope): Unit {
    // Empty-state text for when no liked itineraries exist.
    Text("いいねした旅程はありません。", style = MaterialTheme.typography.bodySmall)
  }

  @JvmField
  val lambda4: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-1851860635, false, @Composable { item: LazyItemScope -> lambda4Content(item) })
          as Function3<LazyItemScope, Composer, Int, Unit>

  @Composable
  private fun lambda4Content(item: LazyItemScope): Unit {
    // Commented-itineraries heading, same style as the liked heading in lambda1Content.
    Text("コメントした旅程", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
  }

  @JvmField
  val lambda5: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(1286789162, false, @Composable { item: LazyItemScope -> lambda5Content(item) })
          as Function3<LazyItemScope, Composer, Int, Unit>

  @Composable
  private fun lambda5Content(item: LazyItemScope): Unit {
    // Loading row for the commented group; its text is the same as lambda2Content's.
    LoadingRow("読み込み中…")
  }

  @JvmField
  val lambda6: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-457228717, false, @Composable { item: LazyItemScope -> lambda6Content(item) })
          as Function3<LazyItemScope, Composer, Int, Unit>

  @Composable
  private fun lambda6Content(item: LazyItemScope): Unit {
    // Empty-state text for when no commented itineraries exist, in bodySmall.
    Text("コメントした旅程はありません。", style = MaterialTheme.typography.bodySmall)
  }
}
