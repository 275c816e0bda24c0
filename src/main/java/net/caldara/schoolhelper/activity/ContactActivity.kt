/*
 * Shows a contact list fetched from the server and opens an outgoing video call screen when a row
 * is tapped. onCreate sets up the toolbar and RecyclerView, then getContact loads the list off the
 * main thread and fills the shared contacts list on it. Each contact not marked available then
 * gets its own getEaseAccount request, retried on a fixed delay schedule, whose username is handed
 * to the adapter. All subscriptions are bound to the DESTROY event so they stop with the activity.
 */
package net.caldara.schoolhelper.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.view.MenuItem
import android.widget.Toast
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.kotlin.bindUntilEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_contact.*
import net.caldara.schoolhelper.NET_RESULT_OK
import net.caldara.schoolhelper.R
import net.caldara.schoolhelper.adapter.ContactAdapter
import net.caldara.schoolhelper.model.Contacts
import net.caldara.schoolhelper.net.APIService
import java.util.concurrent.TimeUnit

class ContactActivity : ActivityBase() {

    companion object {
        /**
         * Seconds to wait before each retry in getEaseAccount: retry n waits RETRY_DELAYS[n-1], so
         * at most five retries happen.
         */
        val RETRY_DELAYS = arrayOf<Long>(2, 5, 10, 30, 60)
    }

    /**
     * The adapter is given this same list, so filling it in place and notifying the adapter is
     * enough to refresh the rows.
     */
    private val contacts = mutableListOf<Contacts>()

    /**
     * A tapped row is forwarded to chat.
     */
    private val adapter by lazy { ContactAdapter(contacts){ chat(it)} }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)
        tool_bar.title = getString(R.string.contact_title)

        setSupportActionBar(tool_bar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.addItemDecoration(
                DividerItemDecoration(recycler_view.context, DividerItemDecoration.VERTICAL))
        recycler_view.adapter = adapter

        getContact()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean =
            when(item?.itemId) {
                android.R.id.home -> {
                    finish()
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }

    /**
     * 获取通讯录，获取账号信息
     */
    private fun getContact() {
        APIService.getContacts()
                .subscribeOn(Schedulers.io()) //在io线程访问网络
                .observeOn(AndroidSchedulers.mainThread()) //在主线程处理数据
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribeBy(
                        onError = {
                            Toast.makeText(this, R.string.contact_get_list_error, Toast.LENGTH_SHORT).show()
                        },
                        onNext = {
                            val result = checkNotNull(it.body())
                            if (result.errno != NET_RESULT_OK) {
                                // Throwing here ends the stream through the onError toast before
                                // any contact is added.
                                throw Throwable("服务器错误")
                            }
                            contacts.addAll(result.list)
                            adapter.notifyDataSetChanged()
                            contacts.filter { !it.available }
                                    .forEach { getEaseAccount(it.uid) }
                        }
                )
    }

    /**
     * failed, try_count, next_time
     *  0          0        2
     *  0          1        5
     *  0          2        10
     *  0          3        30
     *  0          4        60
     */
    private fun getEaseAccount(uid: Long) {
        // Captured by the retryWhen closure, so it counts failures across every resubscription of
        // this one request.
        var count = 0
        APIService.getEasemobInfo(uid, false)
                .doOnNext {
                    val result = checkNotNull(it.body())
                    if (result.errno != NET_RESULT_OK || result.data.username.length <= 0) {
                        // A blank username counts as failure and is retried below; updateItem
                        // runs only with a non-empty name.
                        throw Throwable("重新获取环信联系人账户信息")
                    }
                }
                .retryWhen { error ->
                    error.flatMap {
                        // Example: the first failure makes count 1 and waits 2 seconds; the fifth
                        // waits 60; the sixth makes count 6 and emits an error, which the empty
                        // onError below drops, leaving that contact unchanged.
                        if (++count <= 5) Observable.timer(RETRY_DELAYS[count - 1], TimeUnit.SECONDS)
                        else Observable.error(Throwable("Finish"))
                    }
                }
                .subscribeOn(Schedulers.io()) //在io线程访问网络
                .observeOn(AndroidSchedulers.mainThread()) //在主线程处理数据
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribeBy(
                        onError = {},
                        onNext = {
                            val result = checkNotNull(it.body())
                            adapter.updateItem(uid, true, result.data.username)
                        }
                )
    }

    /**
     * Passes the contact's easemob value as the call target, with isComingCall false so the call
     * screen starts as outgoing.
     */
    fun chat(user: Contacts) {
        startActivity(Intent(this, HXVideoCallActivity::class.java)
                .putExtra("username", user.easemob)
                .putExtra("isComingCall", false))
    }
}
