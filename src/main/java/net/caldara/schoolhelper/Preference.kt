/*
 * Keeps login settings in the APP_CONFIG shared preferences through a reactive wrapper and derives
 * a device fingerprint. The stored uid decides which per-user UserProfile is built. That profile
 * is built on first read and kept in memory afterwards.
 */
package net.caldara.schoolhelper

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.f2prateek.rx.preferences2.RxSharedPreferences
import net.caldara.schoolhelper.extension.toMD5
import org.jetbrains.anko.telephonyManager

object Preference {

    private var CONFIG_PATH = "APP_CONFIG"
    private var USER_NAME = "last_login_user_name"
    private var PASSWORD = "last_login_password"
    private var UID = "uid"
    private const val DEVICE_ID = "device_id"

    private val preference: SharedPreferences by lazy {
        App.applicationContext.getSharedPreferences(CONFIG_PATH, Context.MODE_PRIVATE)
    }
    private val rxPreference: RxSharedPreferences = RxSharedPreferences.create(preference)

    var username: String
        get() = rxPreference.getString(USER_NAME).get()
        set(value) = rxPreference.getString(USER_NAME).set(value)

    var password: String
        get() = rxPreference.getString(PASSWORD).get()
        set(value) = rxPreference.getString(PASSWORD).set(value)

    /**
     * Computes an MD5 hash of the telephony device id joined with the build serial. If reading it
     * throws a SecurityException, the value is an empty string.
     */
    val device_id: String
        get() = try {
            (App.applicationContext.telephonyManager.deviceId + Build.SERIAL).toMD5()
        } catch (e: SecurityException){
            e.printStackTrace()
            ""
        }

    var current_uid: Long
        get () = rxPreference.getLong(UID).get()
        set(value) = rxPreference.getLong(UID).set(value)

    /**
     * Built from current_uid on first read only. A later change to current_uid leaves this profile
     * as it is until it is set back to null.
     */
    var profile: UserProfile? = null
        get() {
            if (field == null) {
                field = UserProfile(current_uid)
            }
            return field
        }
}
