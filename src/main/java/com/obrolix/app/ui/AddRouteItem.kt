/*
 * Supplies a lazy-list entry whose content is a full-width outlined button with a small plus icon,
 * a 6 dp gap and a label; clicking it calls the view model's addRoute.
 */
package com.obrolix.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.obrolix.app.R
import com.obrolix.app.data.model.RouteModel

/**
 * "Add route" list entry; appends a new route after the existing ones.
 */
internal class AddRouteItem(
    private val vm: AppViewModel,
    private val routes: List<RouteModel>,
) : ListItem {
    /**
     * The key is constant, and lazy-list keys must be unique, so only one of these entries fits in
     * one list.
     */
    override val key: Any = "add-route"
    override val contentType: Any? = null

    @Composable
    override fun LazyItemScope.Content() {
        // Passes the list size captured at construction: with three routes it is 3, one past the
        // last index.
        OutlinedButton(onClick = { vm.addRoute(routes.size) }, modifier = Modifier.fillMaxWidth()) {
            Icon(painterResource(R.drawable.plus_circle_outline), contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text(UiStrings.routesAddButton)
        }
    }
}
