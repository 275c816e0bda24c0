/*
 * Keeps cookies in a private SharedPreferences file keyed by host and cookie name; on read it
 * parses them back and drops expired or non-matching ones.
 */
package net.caldara.schoolhelper.net

import android.content.Context
import okhttp3.Cookie
import okhttp3.HttpUrl

/**
 * Cookie 保存在 SharedPreferences 中，重启后会话仍然有效；过期的 Cookie 不再返回
 */
class PersistentCookieStore(context: Context) {
    private val preference = context.getSharedPreferences("cookie_store", Context.MODE_PRIVATE)

    fun add(url: HttpUrl, cookie: Cookie) {
        // The same host and name overwrite the earlier value.
        preference.edit().putString(url.host() + "|" + cookie.name(), cookie.toString()).apply()
    }

    fun get(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        return preference.all.filterKeys { it.startsWith(url.host() + "|") }
                .values.mapNotNull { Cookie.parse(url, it as String) }
                .filter { it.expiresAt() > now && it.matches(url) }
    }
}
