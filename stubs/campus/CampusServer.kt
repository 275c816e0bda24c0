/*
 * Stand-in for the campus server behind END_POINT, which can't be had here: a small working
 * replacement on the JDK's HTTP server with its own seed data, serving what APIService calls and
 * the about page. Logins open a session by cookie; the SMS gateway is a plain stand-in that logs
 * each code and keeps the last one per number in smsCodes. Setting offline drops each request
 * unanswered, as a lost network does.
 */
package campus

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves the app's HTTP calls from an in-process server on a random loopback port, reachable at
 * baseUrl once start has run. Each request has its query and form body merged into params, with
 * body keys winning on duplicates, and is routed by path. Login opens a session whose SESSIONID
 * cookie the contact list and the Easemob lookup require, answering 401 without one. An account
 * with no Easemob name is given one on its first lookup, but that reply asks for a retry, and only
 * the next lookup returns the credentials. A password reset must quote the id and code from the
 * SMS step, and a request id works only once.
 */
class CampusServer {
    class Account(val uid: Long, val mobile: String, var password: String, val name: String, var easemob: String = "", var easemobPassword: String = "", val picture: Boolean = true)

    val accounts = listOf(
            Account(1001, "13800000001", "123456", "张老师", "hx_1001", "hx1001pwd"),
            Account(1002, "13800000002", "123456", "李同学", "hx_1002", "hx1002pwd"),
            Account(1003, "13800000003", "123456", "王家长", picture = false))
    val smsCodes = ConcurrentHashMap<String, String>()
    @Volatile var offline = false
    private val sessions = ConcurrentHashMap<String, Account>()
    private val codeRequests = ConcurrentHashMap<String, Pair<Account, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): CampusServer {
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
        return this
    }

    private fun handle(exchange: HttpExchange) {
        if (offline) return
        val params = parse(exchange.requestURI.rawQuery) + parse(exchange.requestBody.reader().readText())
        val sessionId = exchange.requestHeaders["Cookie"].orEmpty()
                .flatMap { it.split(";") }.map { it.trim() }
                .firstOrNull { it.startsWith("SESSIONID=") }?.substringAfter("=")
        val session = sessionId?.let { sessions[it] }
        val ts = System.currentTimeMillis() / 1000
        val body: Any = when (exchange.requestURI.path) {
            "/mapi/login" -> {
                val account = accounts.firstOrNull { it.mobile == params["username"] && it.password == params["password"] }
                if (account == null) mapOf("errno" to 1, "error" to "用户名或密码错误")
                else {
                    val id = UUID.randomUUID().toString()
                    sessions[id] = account
                    exchange.responseHeaders.add("Set-Cookie", "SESSIONID=$id; Path=/; HttpOnly")
                    mapOf("errno" to 0, "error" to "", "uid" to account.uid, "easemob" to easemobOf(account))
                }
            }
            "/mapi/logout" -> {
                sessionId?.let { sessions.remove(it) }
                result(ts)
            }
            "/api_videophone/getVisionContact" ->
                if (session == null) result(ts, 401, "请先登录")
                else result(ts, list = accounts.filter { it != session }.map {
                    mapOf("uid" to it.uid, "name" to it.name, "avatar" to if (it.picture) "${baseUrl}res/avatar/${it.uid}.png" else "",
                            "phone" to it.mobile, "available" to it.easemob.isNotEmpty(), "easemob" to it.easemob)
                })
            "/api_videophone/easemob" -> {
                val account = accounts.firstOrNull { it.uid.toString() == params["uid"] }
                when {
                    session == null -> result(ts, 401, "请先登录")
                    account == null -> result(ts, 404, "用户不存在")
                    // Registering a new Easemob account takes a while: this answer asks to retry.
                    account.easemob.isEmpty() -> {
                        easemobOf(account)
                        result(ts, data = mapOf("username" to "", "password" to "", "retry" to true))
                    }
                    else -> result(ts, data = easemobOf(account))
                }
            }
            "/mapi/resetPasswordSMS" -> {
                val account = accounts.firstOrNull { it.mobile == params["mobile"] }
                if (account == null) mapOf("errno" to 1, "ts" to ts)
                else {
                    val id = UUID.randomUUID().toString()
                    val code = (100000..999999).random().toString()
                    codeRequests[id] = account to code
                    smsCodes[account.mobile] = code
                    println("SMS to ${account.mobile}: code $code")
                    mapOf("errno" to 0, "ts" to ts, "id" to id)
                }
            }
            "/mapi/resetPassword" -> {
                val request = codeRequests[params["id"]]
                if (request == null || request.second != params["code"]) result(ts, 1, "验证码错误")
                else {
                    codeRequests.remove(params["id"])
                    request.first.password = params["newPassword"].orEmpty()
                    result(ts)
                }
            }
            "/res/mobilemall/ischool_about.html" -> {
                send(exchange, 200, "text/html", "<html><head><title>关于校园助手</title></head><body>校园助手</body></html>")
                return
            }
            else -> {
                send(exchange, 404, "text/plain", "not found")
                return
            }
        }
        send(exchange, 200, "application/json", Gson().toJson(body))
    }

    /** Gives an account without one its Easemob account. */
    private fun easemobOf(account: Account): Map<String, Any> {
        if (account.easemob.isEmpty()) {
            account.easemob = "hx_${account.uid}"
            account.easemobPassword = UUID.randomUUID().toString()
        }
        return mapOf("username" to account.easemob, "password" to account.easemobPassword, "retry" to false)
    }

    private fun result(ts: Long, errno: Int = 0, error: String = "", data: Any? = null, list: List<Any> = listOf()) =
            mapOf("errno" to errno, "error" to error, "ts" to ts, "data" to data, "list" to list)

    private fun parse(form: String?): Map<String, String> =
            form.orEmpty().split("&").filter { it.contains("=") }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }

    private fun send(exchange: HttpExchange, status: Int, type: String, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
