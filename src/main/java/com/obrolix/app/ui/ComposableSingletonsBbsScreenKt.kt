package com.obrolix.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared, state-free texts of the post menu (PostCardMenuContent): reply, edit, delete, report.
internal object ComposableSingletonsBbsScreenKt {
  @JvmField
  val replyLabel: @Composable () -> Unit =
      composableLambdaInstance(-1880443204, false, @Composable { replyLabelContent() }) as @Composable () -> Unit

  @JvmField
  val editLabel: @Composable () -> Unit =
      composableLambdaInstance(1226355291, false, @Composable { editLabelContent() }) as @Composable () -> Unit

  @JvmField
  val deleteLabel: @Composable () -> Unit =
      composableLambdaInstance(-1962813702, false, @Composable { deleteLabelContent() }) as @Composable () -> Unit

  @JvmField
  val reportLabel: @Composable () -> Unit =
      composableLambdaInstance(1143984793, false, @Composable { reportLabelContent() }) as @Composable () -> Unit

  @Composable
  private fun replyLabelContent(): Unit {
    Text("返信")
  }

  @Composable
  private fun editLabelContent(): Unit {
    Text("編集")
  }

  @Composable
  private fun deleteLabelContent(): Unit {
    Text("削除")
  }

  @Composable
  private fun reportLabelContent(): Unit {
    Text("通報")
  }
}
