package com.dranotec.snowjun.bookstore

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.support.v4.content.FileProvider
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import bookstore.server.BookServer
import com.allen.library.RxHttpUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import com.dranotec.snowjun.bookstore.book_data.UserData
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.time.Duration
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Test support: one stand-in server for the whole run, the app's one HTTP client pointed at it
 * (every host is rewritten to the loopback port), io work run in place, and helpers to follow the
 * screens a user goes through.
 */
object AppHarness {
    val server: BookServer by lazy { BookServer().also { it.start() } }

    /** The running test's Application. */
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** For the running test: paths whose requests fail as with no network, "path body" of each POST, a change to replies by path. */
    val broken = HashSet<String>()
    val sent: MutableList<String> = Collections.synchronizedList(ArrayList())
    var edit: (path: String, reply: Response) -> Response = { _, reply -> reply }
    /** What the app threw inside a reply's callback: RxAndroid hands it to RxJavaPlugins, which on a device ends the app. */
    val crashes: MutableList<Throwable> = Collections.synchronizedList(ArrayList())

    /** Called after the Application has configured RxHttpUtils, before a screen opens. */
    fun connect() {
        val port = server.port
        broken.clear()
        sent.clear()
        edit = { _, reply -> reply }
        val client = OkHttpClient.Builder()
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor { chain ->
                    val request = chain.request()
                    val path = request.url().encodedPath()
                    if (request.method() == "POST") sent.add(path + " " + Buffer().also { request.body()!!.writeTo(it) }.readUtf8())
                    if (path in broken) throw IOException("网络不可用")
                    val url = request.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build()
                    edit(path, chain.proceed(request.newBuilder().url(url).build()))
                }.build()
        RxHttpUtils.getInstance().config().setOkClient(client)
        // covers and avatars: Glide fetches through the same redirected client
        Glide.get(RuntimeEnvironment.getApplication()).registry
                .replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(client))
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        crashes.clear()
        RxJavaPlugins.setErrorHandler { crashes.add(it) }
        // each test has a new Application; the push service keeps the one it was made with
        MyPushService.instance = null
        // FileProvider caches the folders of the first Application it served
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private val http = OkHttpClient()

    /** Posts a JSON body to the stand-in server by path, for set-up a test's own job does not cover; returns the envelope. */
    fun post(path: String, json: String): JSONObject {
        val request = Request.Builder().url("http://127.0.0.1:${server.port}$path")
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build()
        http.newCall(request).execute().use { return JSONObject(it.body()!!.string()) }
    }

    /** Logs a phone in at the server and saves the user as LoginActivity does; [fen] is paid in through a WeChat order. */
    fun login(phone: String, fen: Int = 0): UserData {
        post("/index/index/verification1", """{"phone":"$phone"}""")
        val reply = post("/index/index/login", """{"phone":"$phone","validate":"${server.lastCode(phone)}"}""")
        val user = Gson().fromJson(reply.getJSONObject("data").toString(), UserData::class.java)
        if (fen > 0) recharge(user.id, fen, wechat = true)
        CommenTag.saveUserData(RuntimeEnvironment.getApplication(), user)
        CommenTag.saveVipTime(RuntimeEnvironment.getApplication(), user.expire_time)
        return user
    }

    /** Orders [fen] for account [uid] at the server, through WeChat or else Alipay, and pays the order unless not [pay]. */
    fun recharge(uid: Int, fen: Int, wechat: Boolean, pay: Boolean = true) {
        if (wechat) post("/index/pay/wx_pay", """{"id":$uid,"amount":$fen}""")
        else post("/index/pay/re", """{"id":$uid,"total_amount":"${fen / 100.0}"}""")
        if (pay) server.payOrder(server.lastOrderId(uid))
    }

    /** Fails [broken] paths from now on; returns "path body" of each request. */
    fun route(vararg broken: String): MutableList<String> {
        this.broken.clear()
        this.broken.addAll(broken)
        sent.clear()
        return sent
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private val controllers = HashMap<Activity, ActivityController<out Activity>>()

    /** Builds and sets up a screen, kept for [follow] and [close]; the controller is for lifecycle steps a test takes itself. */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): ActivityController<T> {
        val controller = Robolectric.buildActivity(cls, intent ?: Intent(app, cls))
        controllers[controller.setup().get()] = controller
        idle()
        return controller
    }

    fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T = launch(cls, intent).get()

    /**
     * Waits (in steps of the main looper's clock, up to [maxMillis]) until the screen starts another,
     * closes it if it finished, as the system would, and opens the new one.
     */
    fun follow(from: Activity, maxMillis: Long = 0): Activity {
        var waited = 0L
        idle()
        while (started(from) == null && waited < maxMillis) {
            advance(250)
            waited += 250
        }
        val intent = next(from)
        if (from.isFinishing) close(from)
        @Suppress("UNCHECKED_CAST")
        return open(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** Leaves a screen opened here: paused, stopped and destroyed. */
    fun close(activity: Activity) {
        controllers.remove(activity)?.pause()?.stop()?.destroy()
    }

    /** The next app screen [from] started (consumed), checked to be [cls] when one is given. */
    fun next(from: Activity, cls: Class<*>? = null): Intent {
        val intent = started(from) ?: error("${from.javaClass.simpleName} started nothing")
        shadowOf(from).nextStartedActivity
        if (cls != null) assertEquals(cls.name, intent.component!!.className)
        return intent
    }

    private val lateReplies = AtomicInteger()

    /**
     * From now on requests run on a real io thread, and the reply to a path ending in [path] comes
     * 300 ms late, as a server failure when [fail]; [landed] waits for it, hands it to the screen and
     * fails if the app crashed on it.
     */
    fun late(path: String, fail: Boolean = false) {
        RxJavaPlugins.setIoSchedulerHandler(null)
        lateReplies.set(0)
        edit = { p, reply ->
            if (p.endsWith(path)) {
                Thread.sleep(300)
                (if (fail) failing(reply) else reply).also { lateReplies.incrementAndGet() }
            } else reply
        }
    }

    fun landed() {
        waitFor { lateReplies.get() > 0 }
        repeat(10) { Thread.sleep(50); idle() }
        crashes.firstOrNull()?.let { throw AssertionError("the app crashed on a late reply", it) }
    }

    /** [reply] turned into a server failure (500). */
    fun failing(reply: Response): Response = reply.newBuilder().code(500).message("down").protocol(Protocol.HTTP_1_1)
            .body(ResponseBody.create(MediaType.parse("text/plain"), "down")).build()

    /** Polls (real time, every 50 ms, up to 5 s) for work the app does on its own threads; whether [what] came true. */
    fun poll(what: () -> Boolean): Boolean {
        var tries = 100
        while (!what() && tries-- > 0) Thread.sleep(50)
        return what()
    }

    /** Waits (real time, up to 5 s) for work the app does on its own threads. */
    fun waitFor(what: () -> Boolean) = assertTrue(poll(what))

    /** The next screen of the app the activity started, passing over system screens (permission requests). */
    fun started(from: Activity): Intent? {
        while (true) {
            val intent = shadowOf(from).peekNextStartedActivity() ?: return null
            if (intent.component != null) return intent
            shadowOf(from).nextStartedActivity
        }
    }

    fun <T : View> find(activity: Activity, id: Int): T = activity.findViewById<T>(id)!!

    /** Taps a view of the screen by id and lets the main looper run what the tap posted. */
    fun Activity.tap(id: Int) { findViewById<View>(id).performClick(); idle() }

    /** The text of a TextView of the screen by id. */
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Puts [text] into an EditText of the screen by id, as typing would. */
    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** The text of the latest toast. */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Waits for the countdown timer (a thread of its own) to tick on the screen; the label counts down from 60s. */
    fun Activity.countdown(id: Int) {
        Thread.sleep(300)
        idle()
        assertTrue(text(id), text(id).matches(Regex("(60|5\\d)s")))
    }

    /** A finger drag across [view] at x 100: down at the first of [ys], a move to each of the others, up at the last; then 500 ms pass. */
    fun drag(view: View, vararg ys: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, ys.first(), 0))
        for (y in ys.drop(1)) view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100f, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100f, ys.last(), 0))
        advance(500)
    }

    /** Every shown TextView under [root], in layout order. */
    fun shownTexts(root: View): List<TextView> {
        val out = ArrayList<TextView>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView) out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** The text of every shown TextView on the screen, in layout order. */
    fun visibleText(activity: Activity): String =
            shownTexts(activity.window.decorView).filter { it.text.isNotBlank() }.joinToString("") { "${it.text}\n" }

    /** Saves a PNG (drawn under @GraphicsMode(NATIVE)) and the visible text of the screen under target/screens. */
    fun snap(activity: Activity, name: String) {
        idle()
        val dir = File("target/screens").apply { mkdirs() }
        val root = activity.window.decorView
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        File(dir, "$name.txt").writeText(visibleText(activity))
    }
}
