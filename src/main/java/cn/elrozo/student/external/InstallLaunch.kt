/*
 * Tells the caller which screen AppUpdateInstaller.launch opened.
 */
package cn.elrozo.student.external

enum class InstallLaunch {
    PermissionSettingsOpened,
    PackageInstallerOpened,
}
