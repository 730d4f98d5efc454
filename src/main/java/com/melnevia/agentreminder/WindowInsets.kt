/*
 * Lays an activity out edge to edge with transparent system bars and then restores safe spacing by
 * padding views from the window insets. applySafeWindowInsets turns off decor fitting, sets the
 * bar colors and icon appearance, and records the views' starting padding. It then installs one
 * insets listener on root that re-applies padding from those saved bases on every dispatch.
 */
package com.melnevia.agentreminder

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Padding on each side of a view, in pixels. */
private data class Padding(val left: Int, val top: Int, val right: Int, val bottom: Int)

internal fun AppCompatActivity.applySafeWindowInsets(
    root: View,
    topInsetTarget: View = root,
    lightStatusBars: Boolean,
    lightNavigationBars: Boolean,
    includeIme: Boolean = false
) {
    WindowCompat.setDecorFitsSystemWindows(window, false)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // 允许内容延伸到短边的挖孔区域，安全边距由下方的 Inset 监听器补上。
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }
    @Suppress("DEPRECATION")
    window.statusBarColor = Color.TRANSPARENT
    @Suppress("DEPRECATION")
    window.navigationBarColor = Color.TRANSPARENT
    WindowInsetsControllerCompat(window, root).apply {
        isAppearanceLightStatusBars = lightStatusBars
        isAppearanceLightNavigationBars = lightNavigationBars
    }

    /**
     * Base padding is captured once, before the listener, so each dispatch adds insets to the
     * starting values instead of stacking: a base top of 16 with a 24 px status bar gives 40 every
     * time, never 64.
     */
    val rootBase = Padding(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom)
    val topBase = Padding(
        topInsetTarget.paddingLeft,
        topInsetTarget.paddingTop,
        topInsetTarget.paddingRight,
        topInsetTarget.paddingBottom
    )
    ViewCompat.setOnApplyWindowInsetsListener(root) { _, windowInsets ->
        // 合并系统栏与挖孔区域的 Inset，作为内容区的安全边距。
        val insets = windowInsets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
        // With includeIme the larger of the system-bar and keyboard bottoms is used, so the
        // keyboard height replaces the bar inset instead of being added to it.
        val bottom = if (includeIme) {
            maxOf(
                insets.bottom,
                windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            )
        } else {
            insets.bottom
        }
        if (root === topInsetTarget) {
            root.setPadding(
                rootBase.left + insets.left,
                rootBase.top + insets.top,
                rootBase.right + insets.right,
                rootBase.bottom + bottom
            )
        } else {
            // When a separate top target is given, root takes only the side and bottom insets and
            // topInsetTarget takes the top inset, so the top is not padded twice.
            root.setPadding(
                rootBase.left + insets.left,
                rootBase.top,
                rootBase.right + insets.right,
                rootBase.bottom + bottom
            )
            topInsetTarget.setPadding(
                topBase.left,
                topBase.top + insets.top,
                topBase.right,
                topBase.bottom
            )
        }
        // Insets are returned unconsumed, so child views still receive them.
        windowInsets
    }
    /**
     * Triggers the first dispatch, so padding is applied without waiting for a later layout
     * change.
     */
    ViewCompat.requestApplyInsets(root)
}
