/*
 * Finds this phone's brand and offers a short instruction and a settings screen for autostart and
 * background limits. The brand comes from Build.MANUFACTURER in lower case, is looked up in a map
 * of known names, and the resulting display name picks the instruction in hint().
 * autostartIntent() tries a fixed list of vendor activities in order and returns the first one
 * that resolves, falling back to this app's details screen.
 */
package com.garralix.sms

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Battery and autostart settings are not the same from one manufacturer to
 * another; this knows the brands and where their settings screens are.
 */
object Vendor {

    /**
     * Keys are lower case to match brand; several keys share one display name, so sub-brands get
     * the same hint.
     */
    private val brands = mapOf(
        "xiaomi" to "Xiaomi", "redmi" to "Xiaomi", "poco" to "Xiaomi",
        "huawei" to "Huawei", "honor" to "Honor",
        "oppo" to "Oppo", "realme" to "Realme", "oneplus" to "OnePlus",
        "vivo" to "Vivo", "iqoo" to "Vivo",
        "samsung" to "Samsung",
        "asus" to "Asus", "meizu" to "Meizu",
        "tecno" to "Tecno", "infinix" to "Infinix", "itel" to "Itel",
    )

    /** Best-effort. Every one of these screens is checked to resolve before it
     *  is offered, and if none does the generic details screen is used instead. */
    private val screens = listOf(
        "com.miui.securitycenter" to
            "com.miui.permcenter.autostart.AutoStartManagementActivity",
        "com.hihonor.systemmanager" to
            "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.huawei.systemmanager" to
            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        "com.huawei.systemmanager" to
            "com.huawei.systemmanager.optimize.process.ProtectActivity",
        "com.coloros.safecenter" to
            "com.coloros.safecenter.permission.startup.StartupAppListActivity",
        "com.coloros.safecenter" to
            "com.coloros.safecenter.startupapp.StartupAppListActivity",
        "com.oppo.safe" to
            "com.oppo.safe.permission.startup.StartupAppListActivity",
        "com.oneplus.security" to
            "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity",
        "com.vivo.permissionmanager" to
            "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
        "com.iqoo.secure" to
            "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity",
        "com.samsung.android.lool" to
            "com.samsung.android.sm.battery.ui.BatteryActivity",
        "com.samsung.android.lool" to
            "com.samsung.android.sm.ui.battery.BatteryActivity",
        "com.asus.mobilemanager" to
            "com.asus.mobilemanager.entry.FunctionActivity",
        "com.meizu.safe" to
            "com.meizu.safe.permission.SmartBGActivity",
        "com.transsion.phonemaster" to
            "com.cyin.himgr.autostart.AutoStartActivity",
    )

    /**
     * Read again on each access and lowercased, so "Samsung" and "samsung" both match the map key.
     */
    private val brand: String
        get() = Build.MANUFACTURER.lowercase()

    /** Whether this phone's brand is one of the known brands with an
     *  autostart or background restriction to check. */
    fun needsAutostart(): Boolean = brand in brands

    /**
     * An unknown brand falls back to the manufacturer string exactly as the system reports it.
     */
    fun brandName(): String = brands[brand] ?: Build.MANUFACTURER

    /** The single most useful sentence for this particular phone. */
    fun hint(): String = when (brandName()) {
        "Xiaomi" ->
            "Turn ON \"Autostart\" for Articulation Studio. Then in " +
            "Settings → Apps → Articulation Studio → Battery saver, " +
            "choose \"No restrictions\"."

        "Huawei", "Honor" ->
            "For Articulation Studio turn OFF \"Manage automatically\" and " +
            "leave all three ON: Auto-launch, Secondary launch, Run in background."

        "Oppo", "Realme", "OnePlus" ->
            "Allow \"Auto launch\" for Articulation Studio and, under Battery, " +
            "choose \"Allow background activity\"."

        "Vivo" ->
            "Allow \"Autostart\" and \"High background power consumption\" " +
            "for Articulation Studio."

        "Samsung" ->
            "Add Articulation Studio to \"Never sleeping apps\" " +
            "(Battery → Background usage limits)."

        else -> "Allow Articulation Studio to start automatically and run in the background."
    }

    /** The first known autostart screen this phone has, or the app's details
     *  screen when there is none. Never null. */
    fun autostartIntent(activity: Activity): Intent {
        // Order matters: the first entry that resolves wins, even if a later one belongs to the
        // same package.
        for ((pkg, cls) in screens) {
            val intent = Intent().setComponent(ComponentName(pkg, cls))
            // resolveActivity() returns null when no installed activity matches the explicit
            // component, and the loop then moves on to the next entry.
            if (intent.resolveActivity(activity.packageManager) != null) return intent
        }
        return appSettingsIntent(activity)
    }

    /**
     * The package: URI points the system app-details screen at this app.
     */
    fun appSettingsIntent(activity: Activity): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}"))
}
