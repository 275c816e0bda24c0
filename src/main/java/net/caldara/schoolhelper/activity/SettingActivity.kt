/*
 * Settings screen that shows the installed app version, opens the about page in WebViewActivity
 * and, after the user confirms the exit dialog, logs the user out. Logout clears the stored
 * credentials, signs out of the server and the chat client, opens LoginActivity, finishes this
 * screen and broadcasts LOGOUT_ACTION.
 */
package net.caldara.schoolhelper.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.hyphenate.chat.EMClient

import io.reactivex.schedulers.Schedulers

import net.caldara.schoolhelper.API_SERVICE_ABOUT
import net.caldara.schoolhelper.END_POINT
import net.caldara.schoolhelper.Preference
import net.caldara.schoolhelper.R
import net.caldara.schoolhelper.net.APIService

import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

class SettingActivity : ActivityBase() {
    companion object {
        /**
         * Action string of the broadcast sent at the end of logout; a receiver must register for
         * this exact value to hear it.
         */
        val LOGOUT_ACTION = "com.zxedu.schoolhelper.logout_action"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        //工具栏
        findViewById<Toolbar>(R.id.tool_bar).title = getString(R.string.setting_title)
        setSupportActionBar(findViewById(R.id.tool_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The version comes from the installed package, so a versionName of 1.2 shows as "V 1.2".
        findViewById<TextView>(R.id.tv_version).text = "V " + packageManager.getPackageInfo(packageName, 0).versionName

        findViewById<LinearLayout>(R.id.layout_update).setOnClickListener {
            Toast.makeText(this, "Update", Toast.LENGTH_SHORT).show()
        }

        findViewById<LinearLayout>(R.id.layout_about).setOnClickListener {
            // The page address is END_POINT joined with API_SERVICE_ABOUT; WebViewActivity reads
            // both values back by these same extra keys.
            startActivity<WebViewActivity>(WebViewActivity.WEBVIEW_URL to (END_POINT + API_SERVICE_ABOUT),
                    WebViewActivity.WEBVIEW_TITLE to getString(R.string.setting_about))
        }

        findViewById<Button>(R.id.btn_exit).setOnClickListener {
            // logout runs only from the positive button; the negative button just closes the
            // dialog.
            alert(R.string.setting_exit_confirm) {
                positiveButton(android.R.string.yes) {
                    logout()
                }
                negativeButton(android.R.string.no) { }
            }.show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when (item?.itemId) {
            // The up arrow enabled in onCreate arrives as android.R.id.home and closes this
            // screen; any other item goes to the superclass.
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    fun logout() {
        // The saved user id and password are cleared before the network and chat sign-outs, so the
        // credentials are gone even if those calls fail.
        Preference.current_uid = 0
        Preference.password = ""
        // Runs on an io thread and ignores its answer or failure, so logout does not wait for it.
        APIService.logout().subscribeOn(Schedulers.io()).subscribe({}, {})

        /**
         * 退出环信
         */
        EMClient.getInstance().logout(false, null)

        // sendBroadcast still runs after finish, because finish only schedules the end of this
        // activity and does not stop the method.
        startActivity<LoginActivity>()
        finish()
        sendBroadcast(Intent(LOGOUT_ACTION))
    }
}
