package com.obrolix.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared, state-free texts of the post menu (PostCardMenuContent): reply, edit, delete, report.
internal object `ComposableSingletons$BbsScreenKt` {
  @JvmField
  val `lambda-22`: @Composable () -> Unit =
      composableLambdaInstance(-1880443204, false, @Composable { lambda22Content() }) as @Composable () -> Unit

  @JvmField
  val `lambda-23`: @Composable () -> Unit =
      composableLambdaInstance(1226355291, false, @Composable { lambda23Content() }) as @Composable () -> Unit

  @JvmField
  val `lambda-24`: @Composable () -> Unit =
      composableLambdaInstance(-1962813702, false, @Composable { lambda24Content() }) as @Composable () -> Unit

  @JvmField
  val `lambda-25`: @Composable () -> Unit =
      composableLambdaInstance(1143984793, false, @Composable { lambda25Content() }) as @Composable () -> Unit

  @Composable
  private fun lambda22Content(): Unit {
    Text("返信")
  }

  @Composable
  private fun lambda23Content(): Unit {
    Text("編集")
  }

  @Composable
  private fun lambda24Content(): Unit {
    Text("削除")
  }

  @Composable
  private fun lambda25Content(): Unit {
    Text("通報")
  }
}
