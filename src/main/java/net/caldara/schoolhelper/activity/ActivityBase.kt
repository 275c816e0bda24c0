/*
 * Base for the app's activities that colors the system status bar right after the framework's
 * onCreate. Subclasses override two hooks: one chooses whether content is laid out under the bar,
 * the other supplies the bar's color.
 */
package net.caldara.schoolhelper.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import net.caldara.schoolhelper.R

abstract class ActivityBase : RxAppCompatActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initSystemBarTint()
    }

    private fun initSystemBarTint() {
        if (translucentStatusBar()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // These layout flags let content extend under the status bar while keeping the inset
            // layout stable.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // This runs whether or not the translucent branch ran, so the color returned by
        // setStatusBarColor is the one that ends up applied.
        window.statusBarColor = setStatusBarColor()
    }

    /**
     * 设置状态栏背景颜色
     */
    protected open fun setStatusBarColor(): Int {
        return resources.getColor(R.color.main)
    }

    /**
     * 设置是否透明状态栏
     */
    protected open fun translucentStatusBar(): Boolean {
        return false
    }
}
