/*
 * Keeps the update screen's state in one StateFlow and moves it through three steps: a version
 * check that starts when the ViewModel is created, a download of the update that was found, and a
 * hand-off of the downloaded file to the installer. The check replaces the whole state, while
 * download and install copy it and change only their own fields. install does nothing until a
 * download has succeeded, and download does nothing until the check has produced info. Each
 * failure becomes a message string, with a fixed fallback when the exception's message is blank.
 */
package cn.elrozo.student.ui.update

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cn.elrozo.student.data.update.AppUpdateRepository
import cn.elrozo.student.external.AppUpdateDownloader
import cn.elrozo.student.external.AppUpdateInstaller
import cn.elrozo.student.external.InstallLaunch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppUpdateViewModel(
    private val repository: AppUpdateRepository,
    private val downloader: AppUpdateDownloader,
    private val installer: AppUpdateInstaller,
    private val currentVersion: String,
) : ViewModel() {
    /**
     * Only this class writes the state; the UI reads it through the read-only state property.
     */
    private val mutableState = MutableStateFlow(AppUpdateUiState())
    val state: StateFlow<AppUpdateUiState> = mutableState.asStateFlow()

    init {
        // The check runs once per instance; checkForUpdate is private, so nothing outside can run
        // it again.
        checkForUpdate()
    }

    val isMeteredNetwork: Boolean
        get() = downloader.isMeteredNetwork

    fun download() {
        val update = mutableState.value.info ?: return
        // A call made while isDownloading is true returns without starting another download.
        if (mutableState.value.isDownloading) return
        viewModelScope.launch {
            // Resets the progress counters and clears error and installMessage, so nothing from an
            // earlier attempt stays visible during the new one.
            mutableState.value = mutableState.value.copy(
                isDownloading = true,
                downloadedBytes = 0L,
                totalBytes = 0L,
                error = null,
                installMessage = null,
            )
            runCatching {
                // Progress updates copy the current state, and negative counts are stored as 0.
                downloader.download(update) { receivedBytes, totalBytes ->
                    mutableState.value = mutableState.value.copy(
                        downloadedBytes = receivedBytes.coerceAtLeast(0L),
                        totalBytes = totalBytes.coerceAtLeast(0L),
                    )
                }
            }.onSuccess { file ->
                mutableState.value = mutableState.value.copy(
                    isDownloading = false,
                    downloadedFile = file,
                    error = null,
                )
            }.onFailure { error ->
                mutableState.value = mutableState.value.copy(
                    isDownloading = false,
                    downloadedFile = null,
                    error = error.message.orEmpty().ifBlank { "更新包下载或校验失败" },
                )
            }
        }
    }

    fun install() {
        // Runs on the caller's thread rather than in a coroutine, and handles installer.launch's
        // outcome with onSuccess and onFailure.
        val file = mutableState.value.downloadedFile ?: return
        installer.launch(file)
            .onSuccess { launch ->
                mutableState.value = mutableState.value.copy(
                    error = null,
                    installMessage = when (launch) {
                        InstallLaunch.PermissionSettingsOpened -> "请允许安装未知应用，返回后再次点击安装"
                        InstallLaunch.PackageInstallerOpened -> "已打开系统安装界面"
                    },
                )
            }
            .onFailure { error ->
                mutableState.value = mutableState.value.copy(
                    error = error.message.orEmpty().ifBlank { "无法打开系统安装界面" },
                )
            }
    }

    private fun checkForUpdate() {
        viewModelScope.launch {
            // Both outcomes replace the whole state, so after a failed check info is absent and
            // download() returns early.
            runCatching { repository.check(currentVersion) }
                .onSuccess { info -> mutableState.value = AppUpdateUiState(info = info) }
                .onFailure { error ->
                    mutableState.value = AppUpdateUiState(
                        checkError = error.message.orEmpty().ifBlank { "版本检查失败" },
                    )
                }
        }
    }

    companion object {
        fun factory(
            repository: AppUpdateRepository,
            downloader: AppUpdateDownloader,
            installer: AppUpdateInstaller,
            currentVersion: String,
        ): ViewModelProvider.Factory = viewModelFactory {
            // The factory captures the four dependencies so that a ViewModelProvider can build
            // this ViewModel with constructor arguments.
            initializer { AppUpdateViewModel(repository, downloader, installer, currentVersion) }
        }
    }
}
