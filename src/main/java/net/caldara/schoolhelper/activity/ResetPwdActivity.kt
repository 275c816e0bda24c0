/*
 * Lets the user reset a password by phone: request an SMS verification code, then submit that code
 * with a new password. getVerifyCode checks the number, disables the code button and, on a good
 * response, stores the returned id in smsId and starts countDownTask. countDownTask keeps the
 * button disabled and shows the remaining seconds until it re-enables it. resetPassword checks the
 * form, sends smsId with the code and new password, and on success returns the mobile and password
 * to the caller as result extras before finishing. Every request is bound to the activity's
 * DESTROY event, so no callback touches views after the screen is destroyed.
 */
package net.caldara.schoolhelper.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast

import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.trello.rxlifecycle2.kotlin.bindUntilEvent
import com.dornemex.anke.framework.updateCursorLocation

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_reset_pwd.*

import net.caldara.schoolhelper.NET_RESULT_OK
import net.caldara.schoolhelper.R
import net.caldara.schoolhelper.extension.isMobile
import net.caldara.schoolhelper.net.APIService

import org.jetbrains.anko.indeterminateProgressDialog

class ResetPwdActivity : RxAppCompatActivity() {

    /**
     * Overwritten by each successful code request; resetPassword sends whatever value this holds
     * when the reset button is tapped.
     */
    var smsId: String = "1"

    companion object {
        /**
         * The same key is read for the incoming number and written for the number in the returned
         * result Intent.
         */
        val EXTRA_DATA_MOBILE = "extra_data_mobile"
        val EXTRA_DATA_PASSWORD = "extra_data_password"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_pwd)

        tool_bar.title = getString(R.string.reset_password_title)
        setSupportActionBar(tool_bar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        //如果传入手机号则需要填入
        if (intent.getStringExtra(EXTRA_DATA_MOBILE).orEmpty().length > 0) {
            // Only a non-empty extra is copied; a missing or empty extra leaves the phone field
            // blank.
            et_phone.setText(intent.getStringExtra(EXTRA_DATA_MOBILE))
            et_phone.updateCursorLocation()
        }

        btn_get_code.setOnClickListener {
            getVerifyCode()
        }

        btn_reset.setOnClickListener {
            resetPassword()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar's up arrow finishes without calling setResult, so the caller gets the
        // default cancelled result.
        if (item?.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * 获取验证码
     */
    private fun getVerifyCode() {
        val mobile = et_phone.text.toString().trim()
        if (mobile.isEmpty() || !mobile.isMobile()) {
            Toast.makeText(this, R.string.reset_password_wrong_phone_prompt, Toast.LENGTH_SHORT).show()
            return
        }
        // Disabled before the request so repeated taps cannot send several SMS requests; only
        // onError or the countdown's onComplete enables it again.
        btn_get_code.isEnabled = false
        APIService
                .getVerifySMS(mobile)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribeBy(
                        onError = {
                            btn_get_code.isEnabled = true
                            Toast.makeText(this, R.string.reset_password_get_code_error, Toast.LENGTH_SHORT).show()
                        },
                        onNext = {
                            val result = checkNotNull(it.body())
                            if (result.errno != NET_RESULT_OK) {
                                // Throwing inside onNext is caught by the subscribeBy observer and
                                // delivered to onError. So a non-OK errno, like a null body
                                // rejected by checkNotNull, re-enables the button and shows the
                                // error toast instead of starting the countdown.
                                throw Throwable("服务器错误")
                            }
                            smsId = result.id
                            Toast.makeText(this, R.string.reset_password_get_code_success, Toast.LENGTH_SHORT).show()
                            btn_get_code.background = getDrawable(R.drawable.btn_main_disable)
                            countDownTask()
                        }
                )
    }

    /**
     * 倒计时任务
     */
    private fun countDownTask() {
        // interval(0, 1s) ticks immediately, so take(121) emits values 0..120 and completes about
        // 120 seconds after the code is sent; the first tick shows (120), the last (0).
        val totalTime = 120L
        // interval emits on its own computation scheduler, so subscribeOn has no effect here;
        // observeOn moves each tick to the main thread for the text updates. If the screen is
        // destroyed mid-count, the subscription is disposed and onComplete never runs.
        Observable
                .interval(0, 1, TimeUnit.SECONDS)
                .take(totalTime + 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribeBy(
                        onNext = {
                            btn_get_code.text = getString(R.string.reset_password_get_code_waiting, "(${totalTime - it})")
                        },
                        onComplete = {
                            btn_get_code.isEnabled = true
                            btn_get_code.background = getDrawable(R.drawable.btn_main)
                            btn_get_code.text = getString(R.string.reset_password_get_code)
                        }
                )
    }

    /**
     * 重置密码
     */
    private fun resetPassword() {
        // The checks run in order and stop at the first failure, each with its own toast: phone
        // format, then a non-empty code, then a password of at most 18 characters, then a matching
        // confirmation.
        if (et_phone.text.toString().isEmpty() || !et_phone.text.toString().isMobile()) {
            Toast.makeText(this, R.string.reset_password_wrong_phone_prompt, Toast.LENGTH_SHORT).show()
            return
        }
        if (et_verify_code.text.toString().isEmpty()) {
            Toast.makeText(this, R.string.reset_password_verify_code_null, Toast.LENGTH_SHORT).show()
            return
        }
        if (et_new_password.text.toString().length > 18) {
            Toast.makeText(this, R.string.reset_password_wrong, Toast.LENGTH_SHORT).show()
            return
        }
        if (et_new_password.text.toString() != et_new_password_confirm.text.toString()) {
            Toast.makeText(this, R.string.reset_password_not_same, Toast.LENGTH_SHORT).show()

            // Selecting the whole new password lets the user's next typing replace it.
            et_new_password.selectAll()
            et_new_password.isFocusable = true

            return
        }

        // The dialog is not cancelable, so the form cannot be submitted again while the request
        // runs; both callbacks dismiss it before doing anything else.
        val progressDialog = indeterminateProgressDialog(R.string.reset_password_progress) {
            setCancelable(false)
        }
        APIService.resetPassword(smsId, et_verify_code.text.toString(), et_new_password.text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .bindUntilEvent(this, ActivityEvent.DESTROY)
                .subscribeBy(
                        onError = {
                            progressDialog.dismiss()
                            Toast.makeText(this, R.string.reset_password_error, Toast.LENGTH_SHORT).show()
                        },
                        onNext = {
                            progressDialog.dismiss()
                            val result = checkNotNull(it.body())
                            if (result.errno == NET_RESULT_OK) {
                                // On success the caller receives the phone number and the new
                                // password under the two companion keys, with RESULT_OK.
                                val intent = Intent()
                                intent.putExtra(EXTRA_DATA_MOBILE, et_phone.text.toString())
                                intent.putExtra(EXTRA_DATA_PASSWORD, et_new_password.text.toString())
                                setResult(Activity.RESULT_OK, intent)

                                Toast.makeText(this, R.string.reset_password_success, Toast.LENGTH_SHORT).show()
                                finish()
                            } else {
                                // A non-OK errno keeps the screen open and appends the server's
                                // error text after a colon to the generic error message.
                                Toast.makeText(this, getString(R.string.reset_password_error) + ":" + result.error, Toast.LENGTH_SHORT).show()
                            }
                        }
                )
    }

}
