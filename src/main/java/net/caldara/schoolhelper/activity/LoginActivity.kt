/*
 * Login screen that signs in to the school server and then to Easemob, and opens the recent-call
 * list only when both succeed. login sends the form on the io scheduler, delivers on the main
 * thread and drops the result if the activity is destroyed. A good reply goes to loginHx, which
 * then owns dismissing the progress dialog. The forgotten-password link round-trips through
 * ResetPwdActivity, whose result refills the form.
 */
package net.caldara.schoolhelper.activity

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMClient
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.kotlin.bindUntilEvent

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_login.*

import net.caldara.schoolhelper.NET_RESULT_OK
import net.caldara.schoolhelper.Preference
import net.caldara.schoolhelper.R
import net.caldara.schoolhelper.model.User
import net.caldara.schoolhelper.net.APIService

import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.startActivity

class LoginActivity : ActivityBase() {

    companion object {
        /**
         * Request code that onActivityResult matches to recognise the reset screen's answer.
         */
        val REQUEST_RESET_PASSWORD = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        tool_bar.title = getString(R.string.login_title)
        setSupportActionBar(tool_bar)

        et_username.setText(Preference.username)
        et_password.setText(Preference.password)

        btn_login.setOnClickListener {
            login()
        }

        // 手机号总是传入，可能为空
        tv_forget_pwd.setOnClickListener {
            startActivityForResult(Intent(this, ResetPwdActivity::class.java)
                    .putExtra(ResetPwdActivity.EXTRA_DATA_MOBILE, et_username.text.toString().trim()),
                    REQUEST_RESET_PASSWORD)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful reset that returned data refills the fields; a cancelled reset leaves
        // them as typed.
        if (requestCode == REQUEST_RESET_PASSWORD && resultCode == Activity.RESULT_OK && data != null) {
            et_username.setText(data.getStringExtra(ResetPwdActivity.EXTRA_DATA_MOBILE))
            et_password.setText(data.getStringExtra(ResetPwdActivity.EXTRA_DATA_PASSWORD))
        }
    }

    /**
     * 登录服务器，成功后登录环信
     */
    private fun login() {
        // Not cancelable, so a second login cannot start while one is running; each reply path
        // below dismisses it.
        val progressDialog = indeterminateProgressDialog(R.string.login_progress) {
            setCancelable(false)
        }
        // The mobile number is trimmed, but the password is sent exactly as typed.
        APIService.login(et_username.text.toString().trim(), et_password.text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribeBy(
                        onError = {
                            progressDialog.dismiss()
                            Toast.makeText(this, R.string.login_error, Toast.LENGTH_SHORT).show()
                        },
                        onNext = {
                            val user = checkNotNull(it.body())
                            if (user.errno == NET_RESULT_OK) {
                                // The dialog stays up across the Easemob login and is dismissed
                                // there.
                                loginHx(user, progressDialog)
                            } else {
                                progressDialog.dismiss()
                                // user.error carries the server's message, shown as is; a wrong
                                // password, for example, shows 用户名或密码错误.
                                Toast.makeText(this, user.error, Toast.LENGTH_SHORT).show()
                            }
                        }
                )
    }

    private fun loginHx(user: User, progressDialog: ProgressDialog) {
        // The Easemob credentials come from the server's login reply, not from the form.
        EMClient.getInstance().login(user.easemob.username, user.easemob.password, object : EMCallBack {
            override fun onSuccess() {
                // Moved to the UI thread before touching the dialog or starting activities.
                runOnUiThread {
                    progressDialog.dismiss()
                    startActivity<RecentCallActivity>()
                    // Finishing takes login off the back stack once the list is open.
                    finish()
                }
            }

            override fun onError(code: Int, error: String) {
                runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(this@LoginActivity, R.string.login_hx_error, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
}
