package com.obrolix.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Reloads what the settings screen shows: the profile (magazine setting) and the points. */
fun AppViewModel.refreshSettings() {
    settingsMessage = null
    loadProfile()
}

/** Saves the magazine opt-out; the profile shown follows once the server has it. */
fun AppViewModel.saveNoMagazine(noMagazine: Boolean) {
    val user = username ?: return
    viewModelScope.launch {
        settingsBusy = true
        settingsMessage = null
        try {
            repo.updateUserNoMagazine(user, noMagazine)
            profile = profile?.copy(noMagazine = noMagazine) ?: repo.getUser(user)
            settingsMessage = "設定を保存しました"
        } catch (e: Exception) {
            settingsMessage = e.message ?: "設定の保存に失敗しました"
        } finally {
            settingsBusy = false
        }
    }
}

/** The operators' notices, translated into the user's language. */
fun AppViewModel.loadNotices() {
    viewModelScope.launch {
        noticesBusy = true
        noticesError = null
        try {
            notices = repo.listTranslatedNtfsFromMng(userLanguage())
        } catch (e: Exception) {
            noticesError = e.message ?: "お知らせの読み込みに失敗しました"
        } finally {
            noticesBusy = false
        }
    }
}

/** Sends a feature request; onDone runs only once it is accepted. */
fun AppViewModel.sendFeatureRequest(content: String, onDone: () -> Unit) {
    val user = username ?: return
    viewModelScope.launch {
        requestBusy = true
        requestMessage = null
        try {
            val result = repo.createUserRequest(mapOf("username" to user, "content" to content))
                ?: error("リクエストの送信に失敗しました")
            requestMessage = "リクエストを受け付けました（受付番号: ${result.requestID.orEmpty()}）"
            onDone()
        } catch (e: Exception) {
            requestMessage = e.message ?: "リクエストの送信に失敗しました"
        } finally {
            requestBusy = false
        }
    }
}

/** Files the withdrawal request, then signs the user out. */
fun AppViewModel.requestWithdrawal() {
    val user = username ?: return
    viewModelScope.launch {
        requestBusy = true
        requestMessage = null
        try {
            repo.createWithdrawalRequest(user) ?: error("退会申請に失敗しました")
            withdrawalDone = true
            requestMessage = "退会申請を受け付けました。ログアウトしました。"
            signOut()
        } catch (e: Exception) {
            requestMessage = e.message ?: "退会申請に失敗しました"
        } finally {
            requestBusy = false
        }
    }
}
