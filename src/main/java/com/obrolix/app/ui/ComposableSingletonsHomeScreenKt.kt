/*
 * Holds a fixed set of composable lambdas, each built once through composableLambdaInstance and
 * re-typed as a Function2 or Function3 that takes a Composer and an Int after any scope argument.
 * Each val wraps a small private content function that draws one icon, label, heading, loading row
 * or spinner. None of these bodies reads its argument or any state, so one instance can be handed
 * to many call sites. Values are created on first access to the object and kept for its lifetime.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared, state-free composable lambdas used by the home screen.
internal object ComposableSingletonsHomeScreenKt {
  /**
   * The integer key and the false flag go unchanged to composableLambdaInstance. The cast gives
   * the result its composable shape: the scope, then the Composer, then an Int of change flags.
   * Every key in this object differs from every other key here and in
   * ComposableSingletonsMyPlansScreensKt.
   */
  internal val lambda_1: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(1664699862, false, @Composable { item: LazyItemScope -> lambda1Content(item) })
          as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * Draws the same Add icon as lambda_3 and lambda_15. The three differ only in argument: a
   * LazyItemScope here and in lambda_15, and none in lambda_3.
   */
  internal val lambda_2: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-1522496257, false, @Composable { item: LazyItemScope -> lambda2Content(item) })
          as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_3: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1743107540, false, @Composable { lambda3Content() })
          as Function2<Composer, Int, Unit>

  internal val lambda_4: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1935816359, false, @Composable { lambda4Content() })
          as Function2<Composer, Int, Unit>

  internal val lambda_5: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1433261616, false, @Composable { lambda5Content() })
          as Function2<Composer, Int, Unit>

  internal val lambda_6: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-481429777, false, @Composable { lambda6Content() })
          as Function2<Composer, Int, Unit>

  internal val lambda_7: Function2<Composer, Int, Unit> =
      composableLambdaInstance(470402062, false, @Composable { lambda7Content() })
          as Function2<Composer, Int, Unit>

  internal val lambda_8: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1020387514, false, @Composable { lambda8Content() })
          as Function2<Composer, Int, Unit>

  internal val lambda_9: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-94498193, false, @Composable { lambda9Content() })
          as Function2<Composer, Int, Unit>

  /**
   * From here through lambda_14 each lambda takes a RowScope, matching content slots that lay
   * children out in a row. No body reads the scope.
   */
  internal val lambda_10: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1869149700, false, @Composable { scope: RowScope -> lambda10Content(scope) })
          as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_11: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-341273336, false, @Composable { scope: RowScope -> lambda11Content(scope) })
          as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_12: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1586440678, false, @Composable { scope: RowScope -> lambda12Content(scope) })
          as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_13: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1896239250, false, @Composable { scope: RowScope -> lambda13Content(scope) })
          as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_14: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(2023710281, false, @Composable { scope: RowScope -> lambda14Content(scope) })
          as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_15 to lambda_22 take a LazyItemScope again. lambda_18 and lambda_19 are heading and
   * empty text for commented itineraries, and lambda_20 to lambda_22 are heading, loading row and
   * empty text for liked ones.
   */
  internal val lambda_15: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-1022845822, false, @Composable { item: LazyItemScope -> lambda15Content(item) })
          as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_16: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(640792249, false, @Composable { item: LazyItemScope -> lambda16Content(item) })
          as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_17: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-253142662, false, @Composable { item: LazyItemScope -> lambda17Content(item) })
          as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_18: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-1147077573, false, @Composable { item: LazyItemScope -> lambda18Content(item) })
          as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_19: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(315917601, false, @Composable { item: LazyItemScope -> lambda19Content(item) })
          as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_20: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(1654681024, false, @Composable { item: LazyItemScope -> lambda20Content(item) })
          as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_21: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(-1301522849, false, @Composable { item: LazyItemScope -> lambda21Content(item) })
          as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_22: Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(37240574, false, @Composable { item: LazyItemScope -> lambda22Content(item) })
          as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * lambda_23 draws exactly what lambda_13 draws, and lambda_24 draws a still Refresh icon where
   * those two spin.
   */
  internal val lambda_23: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1737463692, false, @Composable { scope: RowScope -> lambda23Content(scope) })
          as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_24: Function2<Composer, Int, Unit> =
      composableLambdaInstance(377192379, false, @Composable { lambda24Content() })
          as Function2<Composer, Int, Unit>

  @Composable
  private fun lambda1Content(item: LazyItemScope): Unit {
    // Bold titleLarge heading for the latest-itinerary list; lambda11Content renders the same text
    // and style with a RowScope argument.
    Text("たろうさんの最新旅程", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
  }

  @Composable
  private fun lambda2Content(item: LazyItemScope): Unit {
    // A null contentDescription gives screen readers no label from the icon itself.
    Icon(Icons.Default.Add, contentDescription = null)
  }

  @Composable
  private fun lambda3Content(): Unit {
    Icon(Icons.Default.Add, contentDescription = null)
  }

  @Composable
  private fun lambda4Content(): Unit {
    // Both debug labels, here and in lambda5Content, use bold labelSmall and differ only in their
    // text.
    Text(
        text = "DEBUG-MODE",
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
    )
  }

  @Composable
  private fun lambda5Content(): Unit {
    Text("HOMESCREEN-DEBUGMODE", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
  }

  @Composable
  private fun lambda6Content(): Unit {
    // Brand heading in bold headlineSmall, the same style as the preparing-records headline in
    // lambda7Content.
    Text("obrolix", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
  }

  @Composable
  private fun lambda7Content(): Unit {
    Text(
        text = "旅の記録を準備しています…",
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.Bold,
    )
  }

  @Composable
  private fun lambda8Content(): Unit {
    // The sentence says records build up while out of signal and sync automatically only when the
    // connection returns. This function only renders that text and starts no syncing.
    Text("圏外のまま記録をためて、接続が戻ったときだけ自動同期します。", style = MaterialTheme.typography.bodySmall)
  }

  @Composable
  private fun lambda9Content(): Unit {
    // An 18 dp spinner with a 2 dp round-capped stroke; the 18 dp matches the contentSize given to
    // SpinningIcon in lambda13Content and lambda23Content.
    CircularProgressIndicator(strokeCap = StrokeCap.Round, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
  }

  @Composable
  private fun lambda10Content(scope: RowScope): Unit {
    // AutoMirrored List icon, which is flipped horizontally in right-to-left layouts.
    Icon(Icons.AutoMirrored.Default.List, contentDescription = null)
  }

  @Composable
  private fun lambda11Content(scope: RowScope): Unit {
    Text("たろうさんの最新旅程", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
  }

  @Composable
  private fun lambda12Content(scope: RowScope): Unit {
    // The text says only recent itineraries can be reviewed here and new records are added at the
    // top.
    Text("ここから直近の旅程だけ見返せます。新しい記録は上に追加されます。", style = MaterialTheme.typography.bodySmall)
  }

  @Composable
  private fun lambda13Content(scope: RowScope): Unit {
    // spinning is the constant true, so nothing in this lambda can stop the animation while it is
    // composed.
    SpinningIcon(Icons.Default.Refresh, spinning = true, contentSize = 18.dp)
  }

  @Composable
  private fun lambda14Content(scope: RowScope): Unit {
    // Plain Text in the default style, unlike the LoadingRow calls below that use the same
    // wording.
    Text("読み込み中…")
  }

  @Composable
  private fun lambda15Content(item: LazyItemScope): Unit {
    Icon(Icons.Default.Add, contentDescription = null)
  }

  @Composable
  private fun lambda16Content(item: LazyItemScope): Unit {
    // The same LoadingRow text is used in lambda21Content and in
    // ComposableSingletonsMyPlansScreensKt's lambda2 and lambda5, each as its own copy.
    LoadingRow("読み込み中…")
  }

  @Composable
  private fun lambda17Content(item: LazyItemScope): Unit {
    // Loading row whose wording names the user's own itineraries, where lambda16Content and
    // lambda21Content use the generic loading text.
    LoadingRow("マイ旅程を読み込み中…")
  }

  @Composable
  private fun lambda18Content(item: LazyItemScope): Unit {
    // Same text and style as lambda4Content in ComposableSingletonsMyPlansScreensKt; editing one
    // leaves the other unchanged.
    Text("コメントした旅程", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
  }

  @Composable
  private fun lambda19Content(item: LazyItemScope): Unit {
    // Empty-state text in bodySmall for when there are no commented itineraries.
    Text("コメントした旅程はありません。", style = MaterialTheme.typography.bodySmall)
  }

  @Composable
  private fun lambda20Content(item: LazyItemScope): Unit {
    // Same text and style as lambda1Content in ComposableSingletonsMyPlansScreensKt.
    Text("いいねした旅程", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
  }

  @Composable
  private fun lambda21Content(item: LazyItemScope): Unit {
    LoadingRow("読み込み中…")
  }

  @Composable
  private fun lambda22Content(item: LazyItemScope): Unit {
    // Empty-state text for liked itineraries, matching lambda3Content in
    // ComposableSingletonsMyPlansScreensKt.
    Text("いいねした旅程はありません。", style = MaterialTheme.typography.bodySmall)
  }

  @Composable
  private fun lambda23Content(scope: RowScope): Unit {
    // Identical call to lambda13Content, including the 18 dp contentSize.
    SpinningIcon(Icons.Default.Refresh, spinning = true, contentSize = 18.dp)
  }

  @Composable
  private fun lambda24Content(): Unit {
    // Still Refresh icon with no animation and no accessibility label.
    Icon(Icons.Default.Refresh, contentDescription = null)
  }
}
