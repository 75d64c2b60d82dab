/*
 * Shows short messages as overlay windows added through WindowManager, each styled from a Config
 * filled from a script-supplied map. show merges that map over a copy of the defaults set by init.
 * It then either clears everything and draws at once (override) or appends to a queue that is
 * drained one message at a time. Each message is inflated and styled on the calling thread and
 * attached on the main thread. A timer on a background HandlerThread removes it after its
 * duration, and that removal step starts the next queued message. A generation counter, bumped by
 * dismissAll, makes attach and remove callbacks that were already posted do nothing. Script threads
 * and the main thread share the queue, flag and view list under the instance's lock.
 */
package com.pridavo.lormerex.util

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.util.Base64
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.pridavo.lormerex.R
import com.pridavo.lormerex.runtime.api.Console

/**
 * 自定义加强版 Toast
 * 支持：
 * 1. 队列显示与手动清除 (init/override)
 * 2. 终端内打印日志 (log)
 * 3. 自由布局：屏幕位置 (gravity, xOffset, yOffset, alpha)
 * 4. 自由换肤：背景色 (bg), 圆角 (radius), 内边距 (padding), 文字色(textColor)、字号(textSize)
 * 5. 支持 Base64 自定义图标渲染 (icon)
 */
class CustomToastView(
    private val context: Context,
    private val console: Console? = null
) {
    /**
     * Set when a queued or override message is drawn and cleared when the queue is found empty;
     * show checks it to decide whether it must start draining.
     */
    private var isShowing = false
    /**
     * Views currently attached to the window manager, added and removed inside main-thread posts;
     * dismissAll walks it to detach them.
     */
    private val toastViews = mutableListOf<View>()
    /**
     * Created on first use; its thread only runs the duration timers, and each timer goes back
     * through mainHandler before touching views.
     */
    private val toastHandler by lazy {
        android.os.HandlerThread("ToastThread").apply {
            start()
        }.let { android.os.Handler(it.looper) }
    }
    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Pending messages in arrival order, each with its own merged Config snapshot, so a later init
     * does not change messages already queued.
     */
    private val toastQueue = mutableListOf<ToastTask>()

    data class Config(
        var log: Boolean = false,
        var duration: Long = 2000L,
        var gravity: Int = Gravity.BOTTOM,
        var xOffset: Int = 0,
        var yOffset: Int = 150,
        var alpha: Float = 1.0f, // 0~1 自由配色透明度
        var bg: Int = android.graphics.Color.parseColor("#DD333333"),
        var textColor: Int = android.graphics.Color.WHITE,
        var textSize: Float = 16f,
        var radius: Float = 8f, // dp
        var padding: Int = 8, // dp
        var icon: String? = null, // Base64 字符串
        var override: Boolean = false
    )

    private data class ToastTask(
        val msg: String,
        val config: Config
    )

    /**
     * Defaults that init mutates in place; show copies them for each call.
     */
    private var def = Config()

    /**
     * Applies only keys present with non-null values, except icon. Numbers are cast through
     * Number, so a script's 2000.0 becomes 2000L. The first failed cast stops parsing and is
     * swallowed, leaving earlier keys applied and later ones unchanged; a non-map config does
     * nothing.
     */
    private fun parseConfig(config: Any?, target: Config) {
        try {
            @Suppress("UNCHECKED_CAST")
            val map = config as? Map<String, Any?> ?: return
            map["log"]?.let { target.log = it as Boolean }
            map["duration"]?.let { target.duration = (it as Number).toLong() }
            map["gravity"]?.let { target.gravity = (it as Number).toInt() }
            map["xOffset"]?.let { target.xOffset = (it as Number).toInt() }
            map["yOffset"]?.let { target.yOffset = (it as Number).toInt() }
            map["alpha"]?.let { target.alpha = (it as Number).toFloat() }
            map["bg"]?.let { target.bg = (it as Number).toInt() }
            map["textColor"]?.let { target.textColor = (it as Number).toInt() }
            map["textSize"]?.let { target.textSize = (it as Number).toFloat() }
            map["radius"]?.let { target.radius = (it as Number).toFloat() }
            map["padding"]?.let { target.padding = (it as Number).toInt() }
            // Only icon is read by key presence: an explicit null clears an inherited icon, and a
            // string loses a leading data URI prefix, e.g. "data:image/png;base64,AAAA" becomes
            // "AAAA".
            if (map.containsKey("icon")) {
                val rawIcon = map["icon"]
                target.icon = if (rawIcon != null) {
                    rawIcon.toString().replace("^data:image/\\w+;base64,".toRegex(), "")
                } else {
                    null
                }
            }
            map["override"]?.let { target.override = it as Boolean }
        } catch (ignored: Exception) {
        }
    }

    fun init(config: Any?) {
        if (config == null) return
        parseConfig(config, def)
    }

    /**
     * Draws at once with the defaults, without using the queue or the override check.
     */
    @Synchronized
    fun show(msg: String) {
        showInternal(msg, def)
    }

    @Synchronized
    fun show(msg: String, config: Any? = null) {
        // Copied so that per-call options never leak into the defaults.
        val finalConfig = def.copy()
        if (config != null) parseConfig(config, finalConfig)
        
        if (finalConfig.override) {
            // 如果是 override 模式，先清空当前所有展示与排队的，再渲染它自己
            dismissAll()
            isShowing = true
            showInternal(msg, finalConfig)
        } else {
            toastQueue.add(ToastTask(msg, finalConfig))
            // Starts draining only when idle; otherwise the current message's dismissal calls
            // showNext.
            if (!isShowing) {
                showNext()
            }
        }
    }

    /**
     * Called from show when idle and from dismissView after each removal, which chains the queue
     * one message at a time.
     */
    @Synchronized
    private fun showNext() {
        if (toastQueue.isEmpty()) {
            isShowing = false
            return
        }
        isShowing = true
        val task = toastQueue.removeAt(0)
        showInternal(task.msg, task.config)
    }

    private fun showInternal(msg: String, config: Config) {
        if (config.log) {
            console?.log(msg)
        }
        showFull(
                msg, config.duration, config.gravity, config.xOffset, config.yOffset, config.alpha, config.bg,
                config.textColor, config.textSize, config.radius, config.padding, config.icon
        )
    }

    /**
     * Bumped only by dismissAll; callbacks compare the value they captured with it to tell whether
     * a dismissAll has happened since they were scheduled.
     */
    private var generation = 0

    private fun showFull(
        msg: String, duration: Long,
        gravity: Int, xOffset: Int, yOffset: Int, alpha: Float,
        bg: Int, textColor: Int, textSize: Float,
        radius: Float, padding: Int, icon: String?
    ) {
        // 溢出防抖：如果居然有几十个在堆积，直接全毙
        if (toastViews.size > 20) dismissAll()

        // Built on the caller's thread; only attaching waits for mainHandler.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_custom_toast, null, false)
        val tvMessage = view.findViewById<TextView>(R.id.tv_toast_message)
        tvMessage.text = msg
        tvMessage.setTextColor(textColor)
        tvMessage.textSize = textSize

        val ivIcon = view.findViewById<ImageView>(R.id.iv_toast_icon)
        // Bytes that decode but are not an image give a null bitmap and hide the icon, while
        // malformed Base64 throws IllegalArgumentException and is logged.
        if (!icon.isNullOrEmpty()) {
            try {
                val decodedBytes = Base64.decode(icon, Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
                if (bitmap != null) {
                    ivIcon.setImageBitmap(bitmap)
                    ivIcon.visibility = View.VISIBLE
                } else {
                    ivIcon.visibility = View.GONE
                }
            } catch (e: IllegalArgumentException) {
                console?.log("自定义 Toast icon base64 解码失败: ${e.message}")
                ivIcon.visibility = View.GONE
            }
        } else {
            ivIcon.visibility = View.GONE
        }

        val drawable = GradientDrawable()
        drawable.setColor(bg)
        // Radius is truncated to whole dp before scaling, e.g. 8.7 becomes 8 dp, which is 22 px at
        // density 2.75.
        drawable.cornerRadius = dipToPx(radius.toInt()).toFloat()
        view.background = drawable

        val paddingPx = dipToPx(padding)
        // Vertical padding is half the horizontal, using integer division: padding 7 gives 7 dp at
        // the sides and 3 dp at the top and bottom.
        val paddingVerticalPx = dipToPx(padding / 2)
        view.setPadding(paddingPx, paddingVerticalPx, paddingPx, paddingVerticalPx)

        view.alpha = alpha

        val params = WindowManager.LayoutParams().apply {
            // An application overlay window, so the view can appear outside this app's activities;
            // the flags stop it from taking focus or touches.
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            format = android.graphics.PixelFormat.TRANSLUCENT
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            this.gravity = gravity
            x = xOffset
            y = yOffset
        }
        // Read after the overflow check, so a dismissAll triggered there does not cancel this
        // message.
        val gen = generation

        mainHandler.post {
            synchronized(this) {
                // If dismissAll ran between scheduling and running, the view is dropped before it
                // is attached.
                if (gen != generation) return@post
                val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                wm.addView(view, params)
                toastViews.add(view)

                // The timer runs on toastHandler's thread and only posts the removal back through
                // dismissView.
                toastHandler.postDelayed({
                    if (gen == generation) dismissView(view)
                }, duration)
            }
        }
    }

    /**
     * Detaches the view on the main thread, ignoring one that is already removed, then advances
     * the queue.
     */
    private fun dismissView(view: View) {
        val gen = generation
        mainHandler.post {
            synchronized(this) {
                if (gen != generation) return@post
                try {
                    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    wm.removeView(view)
                } catch (ignored: Exception) {
                }
                toastViews.remove(view)
                // 展示下一个
                showNext()
            }
        }
    }

    /**
     * Bumping generation makes posted callbacks that escape the handler clears exit early. It also
     * resets the queue and the idle flag, so the next show starts fresh.
     */
    @Synchronized
    fun dismissAll() {
        generation++
        toastHandler.removeCallbacksAndMessages(null)
        mainHandler.removeCallbacksAndMessages(null)
        for (view in toastViews) {
            try {
                val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                wm.removeView(view)
            } catch (ignored: Exception) {
            }
        }
        toastViews.clear()
        toastQueue.clear()
        isShowing = false
    }

    /**
     * Truncates toward zero, e.g. 8 dp at density 2.75 gives 22 px.
     */
    private fun dipToPx(dip: Int): Int {
        val density = context.resources.displayMetrics.density
        return (dip * density).toInt()
    }
}
