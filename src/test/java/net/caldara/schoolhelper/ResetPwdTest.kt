/*
 * Tests the reset-password screen. Login's forgotten-password link opens it with the mobile
 * number. It requests an SMS code with a countdown, resets the password and hands the new
 * credentials back to the login form. Bad input, server errors and wrong codes are refused with
 * toasts.
 */
package net.caldara.schoolhelper

import android.app.Activity
import android.view.View
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.activity_reset_pwd.*
import net.caldara.schoolhelper.activity.LoginActivity
import net.caldara.schoolhelper.activity.ResetPwdActivity
import net.caldara.schoolhelper.net.APIService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

class ResetPwdTest : AppTest() {
    @Test
    fun smsCodeResetsThePasswordAndFillsTheLoginForm() {
        val login = start(LoginActivity::class.java)
        login.et_username.setText("13800000002")
        login.tv_forget_pwd.performClick()
        // Taking the started intent lets the test launch the reset screen itself and later feed
        // its result back.
        val request = shadowOf(login).nextStartedActivityForResult
        val reset = Robolectric.buildActivity(ResetPwdActivity::class.java, request.intent).setup().get()
        assertEquals("13800000002", reset.et_phone.text.toString())
        // The cursor sits after all 11 digits.
        assertEquals(11, reset.et_phone.selectionStart)

        reset.btn_get_code.performClick()
        // Runs the actions due now on the test clock, which shows the first countdown value (120)
        // and disables the button.
        clock.triggerActions()
        assertFalse(reset.btn_get_code.isEnabled)
        assertEquals(reset.getString(R.string.reset_password_get_code_waiting, "(120)"), reset.btn_get_code.text.toString())
        // 121 s takes the countdown past 120, so the button is enabled again with its normal text.
        clock.advanceTimeBy(121, TimeUnit.SECONDS)
        assertTrue(reset.btn_get_code.isEnabled)
        assertEquals(reset.getString(R.string.reset_password_get_code), reset.btn_get_code.text.toString())

        // The code the server recorded for this number.
        reset.et_verify_code.setText(campus.smsCodes["13800000002"])
        reset.et_new_password.setText("newpass")
        reset.et_new_password_confirm.setText("newpass")
        reset.btn_reset.performClick()
        assertTrue(reset.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(reset).resultCode)

        // Delivers the reset result to login's onActivityResult, which fills both fields.
        shadowOf(login).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(reset).resultIntent)
        assertEquals("13800000002", login.et_username.text.toString())
        assertEquals("newpass", login.et_password.text.toString())
        // The server now accepts the new password.
        assertEquals(NET_RESULT_OK, APIService.login("13800000002", "newpass").blockingFirst().body()!!.errno)
    }

    @Test
    fun badInputAndWrongCodesAreRefused() {
        val reset = start(ResetPwdActivity::class.java)
        // Each refusal must toast the message and keep the screen open.
        fun refused(button: View, message: String) {
            button.performClick()
            assertEquals(message, toast())
            assertFalse(reset.isFinishing)
        }
        // Ten digits fail the mobile check for both buttons.
        reset.et_phone.setText("1380000000")
        refused(reset.btn_get_code, reset.getString(R.string.reset_password_wrong_phone_prompt))
        refused(reset.btn_reset, reset.getString(R.string.reset_password_wrong_phone_prompt))
        reset.et_phone.setText("13900000009")
        // The server refuses this number; the button stays enabled, so no countdown started.
        refused(reset.btn_get_code, reset.getString(R.string.reset_password_get_code_error))
        assertTrue(reset.btn_get_code.isEnabled)
        refused(reset.btn_reset, reset.getString(R.string.reset_password_verify_code_null))
        reset.et_verify_code.setText("000000")
        // A 19-character password is refused with reset_password_wrong while the confirmation is
        // still empty.
        reset.et_new_password.setText("x".repeat(19))
        refused(reset.btn_reset, reset.getString(R.string.reset_password_wrong))
        reset.et_new_password.setText("abc")
        reset.et_new_password_confirm.setText("abd")
        refused(reset.btn_reset, reset.getString(R.string.reset_password_not_same))
        reset.et_new_password_confirm.setText("abc")
        // Valid input reaches the server, and the server's message about the wrong code follows a
        // colon.
        refused(reset.btn_reset, reset.getString(R.string.reset_password_error) + ":验证码错误")
    }
}
