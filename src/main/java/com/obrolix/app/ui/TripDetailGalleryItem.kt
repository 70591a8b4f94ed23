package com.obrolix.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obrolix.app.data.model.TripPlan

@Suppress("ktlint:standard:function-naming")
internal class TripDetailGalleryItem(
    private val vm: AppViewModel,
    private val plan: TripPlan,
    private val planPhotos: List<String>,
    private val enlargeTarget: MutableState<EnlargeTarget?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A photo tap stores its target in the shared state. Enlarging is left to whoever holds
        // enlargeTarget.
        PlanPhotoGallery(vm, plan, planPhotos, { enlargeTarget.value = it })
    }
}
