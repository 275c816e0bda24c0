/*
 * Home list of call records for the logged-in profile. records is one list shared with the
 * adapter: refresh empties it and refills it from the profile, so each onResume shows calls made
 * elsewhere. The contacts request only fills the account-to-contact map and redraws. An intent
 * flagged as an account exception skips all setup, shows the reason and returns to login. A
 * broadcast with the logout action finishes the screen.
 */
package net.caldara.schoolhelper.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.widget.Toast

import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.kotlin.bindUntilEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_recent_call.*

import net.caldara.schoolhelper.Preference
import net.caldara.schoolhelper.R
import net.caldara.schoolhelper.adapter.CallRecordAdapter
import net.caldara.schoolhelper.hx.DATA_ACCOUNT_CONFLICT
import net.caldara.schoolhelper.hx.DATA_ACCOUNT_REMOVED
import net.caldara.schoolhelper.hx.EXTRA_EXCEPTION
import net.caldara.schoolhelper.hx.EXTRA_IS_EXCEPTION
import net.caldara.schoolhelper.model.CallRecord
import net.caldara.schoolhelper.net.APIService

import org.jetbrains.anko.startActivity

class RecentCallActivity : ActivityBase() {

    /**
     * Changed in place and never replaced, because the adapter keeps this same list.
     */
    private val records = mutableListOf<CallRecord>()

    private val adapter by lazy { CallRecordAdapter(records) }

    /**
     * 退出登录时关闭
     */
    private val logoutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recent_call)

        tool_bar.title = getString(R.string.recent_call_title)
        setSupportActionBar(tool_bar)

        // Registered before the early return below, so onDestroy's unregister always has a
        // matching registration.
        registerReceiver(logoutReceiver, IntentFilter(SettingActivity.LOGOUT_ACTION))

        if (intent.getBooleanExtra(EXTRA_IS_EXCEPTION, false)) {
            onAccountException(intent.getStringExtra(EXTRA_EXCEPTION))
            return
        }

        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.adapter = adapter

        btn_contact.setOnClickListener { startActivity<ContactActivity>() }
        btn_setting.setOnClickListener { startActivity<SettingActivity>() }
        // Clears the stored records, then reloads so the list empties at once.
        btn_clear.setOnClickListener {
            Preference.profile?.clearCallRecord()
            refresh()
        }

        getContacts()
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun onDestroy() {
        unregisterReceiver(logoutReceiver)
        super.onDestroy()
    }

    private fun refresh() {
        records.clear()
        // With no profile the list stays empty.
        Preference.profile?.let { records.addAll(it.getCallRecord()) }
        adapter.notifyDataSetChanged()
    }

    /**
     * 用通讯录填充环信账号到联系人的映射，通话记录据此显示姓名
     */
    private fun getContacts() {
        APIService.getContacts()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribeBy(
                        onError = {},
                        onNext = {
                            Preference.profile?.easemobMap = checkNotNull(it.body()).list.associateBy { it.easemob }
                            adapter.notifyDataSetChanged()
                        }
                )
    }

    /**
     * 帐号异常：提示原因并回到登录界面
     */
    private fun onAccountException(exception: String?) {
        // Example: DATA_ACCOUNT_CONFLICT maps to account_conflict; any other value, null included,
        // maps to account_forbidden.
        val reason = when (exception) {
            DATA_ACCOUNT_REMOVED -> R.string.account_removed
            DATA_ACCOUNT_CONFLICT -> R.string.account_conflict
            else -> R.string.account_forbidden
        }
        Toast.makeText(this, reason, Toast.LENGTH_LONG).show()
        // NEW_TASK with CLEAR_TASK drops every activity in the task, leaving login alone.
        startActivity(Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }
}
