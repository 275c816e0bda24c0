/*
 * Base for the Robolectric tests: one CampusServer per JVM answers the app's requests. In each
 * test, io and main Rx work runs on the test thread, and computation work waits for clock. Helpers
 * start activities, read the next activity started and the latest toast, and log in as
 * LoginActivity does.
 */
package net.caldara.schoolhelper

import android.app.Activity
import android.content.Intent
import android.os.Looper
import campus.CampusServer
import com.hyphenate.EMCallBack
import com.hyphenate.chat.EMClient
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import net.caldara.schoolhelper.net.APIService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Runs the app under Robolectric against the campus stand-in; Rx work runs on the test thread. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val campus: CampusServer by lazy {
            CampusServer().start().also { System.setProperty("schoolhelper.end_point", it.baseUrl) }
        }
    }

    val app get() = RuntimeEnvironment.getApplication()
    /**
     * New for each test; delays and intervals on the computation scheduler fire only when a test
     * advances it.
     */
    val clock = TestScheduler()

    @Before
    fun useCampusAndTestSchedulers() {
        campus.offline = false
        RxJavaPlugins.setErrorHandler(null)
        // io and main both become trampoline, so subscribeOn/observeOn chains finish before the
        // call returns.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
    }

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().get()

    /** The activity that [from] started, which must be of [type]. */
    fun nextStarted(from: Activity?, type: Class<*>): Intent {
        // Idling the main looper first runs posted work, such as runOnUiThread blocks that start
        // activities.
        shadowOf(Looper.getMainLooper()).idle()
        val intent = if (from == null) shadowOf(app).nextStartedActivity else shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return intent
    }

    fun toast(): String = ShadowToast.getTextOfLatestToast().toString()

    /** Logs into the campus stand-in and Easemob as the app's login screen does. */
    fun logIn(mobile: String = "13800000001", password: String = "123456") {
        val user = checkNotNull(APIService.login(mobile, password).blockingFirst().body())
        EMClient.getInstance().login(user.easemob.username, user.easemob.password, object : EMCallBack {
            override fun onSuccess() {}
            // Any Easemob login failure fails the test at once.
            override fun onError(code: Int, error: String) = throw AssertionError(error)
        })
    }
}
