/*
 * Persists console log lines to a few rotating text files in one directory and reads the newest
 * ones back. append only enqueues onto a bounded queue, and a daemon writer thread, started on
 * first use, drains up to 512 records at a time. That thread encodes each record as a level, a tab
 * and the escaped text, then writes it under ioLock, rotating console.log into numbered files once
 * the active file reaches the size limit. readRecent first polls the pending counter through
 * flush, then takes the same lock and walks the files from newest to oldest. clear bumps a
 * generation number so that records queued before it are skipped by the writer.
 */
package com.pridavo.lormerex.core.console

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min

/**
 * 控制台日志持久化存储.
 *
 * 设计:
 *   - 写线程: [append] 只把日志投递到内存队列(不阻塞、有界), 由专用守护线程
 *     [writeLoop] 在后台批量写文件. 调用方的开销仅为一次队列入队.
 *   - 批量写盘: 每批最多 [BATCH_SIZE] 条做拼接后写出, 避免每条日志一次单独写盘.
 *   - 循环文件: 单文件容量默认 2MB([DEFAULT_MAX_FILE_BYTES]), 最多维护 [maxFiles]
 *     (默认 3)个文件循环滚动: console.log -> console.1.log -> console.2.log.
 *   - 内存限制: 队列满时丢弃(计数并在下一批注明), 超大单条日志截断,
 *     [flush] 等待剩余记录尽量写入.
 *
 * 文件格式(每行一条): `{level}\t{转义后的文本}\n`, 换行/回车/反斜杠为转义序列,
 * 单条超长内容在写盘时按 [MAX_ENTRY_CHARS] 截断.
 *
 * 注意: 实例按 目录(绝对路径) 在 [forContext] 处被缓存成进程级单例.
 */
class ConsoleLogStore(
    private val dir: File,
    private val maxFileBytes: Long = DEFAULT_MAX_FILE_BYTES,
    maxFiles: Int = DEFAULT_MAX_FILES,
    private val onError: ((Throwable) -> Unit)? = null,
) {

    /**
     * Kept at two or more because with 1, rotate would compute fileAt(maxFiles - 1) as console.log
     * and delete the active file itself.
     */
    private val maxFiles: Int = maxFiles.coerceAtLeast(2)

    /**
     * The generation is captured at append time so writeBatch can discard records that were
     * enqueued before a clear.
     */
    private class Record(
        val generation: Int,
        val level: Int,
        val content: String,
    )

    /**
     * Bounded at 20000 records; offer fails instead of blocking the caller when the queue is full.
     */
    private val queue = LinkedBlockingQueue<Record>(MAX_PENDING_RECORDS)

    /** 入队但尚未写盘的条数(入队+1, 写盘后-1), 用于 [flush] 让读取器获得一致视图. */
    private val pending = AtomicInteger(0)

    /** 因队列溢出而丢弃的条数, 由写线程在恢复后写入一条提示. */
    private val dropped = AtomicInteger(0)

    /** [clear] 会推进代际, 写线程丢弃旧代际的记录. */
    @Volatile
    private var generation = 0

    /**
     * ioLock serialises the stream, the files and the generation check across the writer thread,
     * readers and clear.
     */
    private val ioLock = Any()
    private val workerLock = Any()

    @Volatile
    private var worker: Thread? = null
    /**
     * Opened in append mode and reused across batches; it is only touched from writeBatch and
     * rotate while ioLock is held.
     */
    private var stream: FileOutputStream? = null

    /** 入队一条日志, 立即返回(写线程异步写盘). */
    fun append(level: Int, content: String) {
        ensureWorker()
        // Counting before the offer keeps pending from going negative if the writer takes and
        // finishes the record first.
        pending.incrementAndGet()
        // When the queue is full the record is lost: its pending count is undone and the loss is
        // tallied in dropped, which the next batch reports as a WARN line.
        if (!queue.offer(Record(generation, level, content))) {
            pending.decrementAndGet()
            dropped.incrementAndGet()
        }
    }

    /**
     * 等待已入队日志尽量写入磁盘(如读取前), 最多等待 [timeoutMs].
     * 超时仅影响本次读取的完整度, 不会丢失已写内容.
     */
    fun flush(timeoutMs: Long = FLUSH_TIMEOUT_MS) {
        // The default 3000 ms becomes 3_000_000_000 ns; the loop polls every 2 ms until pending
        // reaches zero or the deadline passes.
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        while (pending.get() > 0 && System.nanoTime() < deadline) {
            try {
                Thread.sleep(2)
            } catch (e: InterruptedException) {
                // Restores the interrupt flag and stops waiting, so the caller reads whatever is
                // already on disk.
                Thread.currentThread().interrupt()
                break
            }
        }
    }

    /**
     * 读取最近的 [maxEntries] 条日志(按从旧到新排序). 从较新的文件向较旧的文件
     * 回溯, 命中数量后停止.
     */
    fun readRecent(maxEntries: Int): List<LogEntry> {
        if (maxEntries <= 0) return emptyList()
        // Runs outside ioLock so the writer can still take the lock to finish the pending batches.
        flush()
        return try {
            synchronized(ioLock) { readRecentLocked(maxEntries) }
        } catch (e: Throwable) {
            reportError(e)
            emptyList()
        }
    }

    /** 清除全部日志文件内容(内存中待写记录会在写线程取走后被丢弃). */
    fun clear() {
        // Holding ioLock makes the generation bump and the truncation fall between batches, never
        // inside one.
        synchronized(ioLock) {
            // 先推进代际, 使仍在内存队列中的旧记录被丢弃.
            generation++
            dropped.set(0)
            try {
                // Numbered files are deleted, but console.log is only truncated, so the open
                // append stream still refers to a live directory entry.
                for (i in 1 until maxFiles) {
                    fileAt(i).delete()
                }
                val file = fileAt(0)
                if (file.isFile) {
                    RandomAccessFile(file, "rw").use { raf -> raf.setLength(0) }
                }
            } catch (e: Throwable) {
                reportError(e)
            }
        }
    }

    private fun ensureWorker() {
        // Fast path without the lock; worker is volatile, so a thread that has been started is
        // seen here.
        if (worker != null) return
        synchronized(workerLock) {
            if (worker == null) {
                val t = Thread(::writeLoop, "ConsoleLogStore")
                t.isDaemon = true
                t.start()
                worker = t
            }
        }
    }

    private fun writeLoop() {
        val batch = ArrayList<Record>(BATCH_SIZE)
        try {
            while (true) {
                // take blocks for the first record, and drainTo adds up to 511 more without
                // waiting, so each batch holds 1 to 512 records.
                batch.add(queue.take())
                queue.drainTo(batch, BATCH_SIZE - 1)
                try {
                    writeBatch(batch)
                } catch (t: Throwable) {
                    reportError(t)
                }
                // 无论写盘成败都扣减待写计数, 避免 flush() 一直等到超时.
                pending.addAndGet(-batch.size)
                batch.clear()
            }
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        } finally {
            synchronized(workerLock) {
                if (worker === Thread.currentThread()) worker = null
            }
        }
    }

    /** 批量写盘(仅在 writeLoop 线程调用). 按 [WRITE_CHUNK_CHARS] 分块拼接写出. */
    private fun writeBatch(batch: List<Record>) {
        synchronized(ioLock) {
            // Read and reset under the lock so each drop count is reported exactly once, after
            // this batch's records.
            val dropCount = dropped.getAndSet(0)
            val sb = StringBuilder()
            // Read once under ioLock; clear needs the same lock, so the generation cannot change
            // partway through a batch.
            val g = generation
            for (record in batch) {
                // [clear] 推进代际后, 丢弃旧代际记录, 不写入新文件.
                if (record.generation != g) continue
                encode(record.level, record.content, sb)
                // Writes out early once 64K chars are buffered, so a batch of long entries never
                // builds one huge string.
                if (sb.length >= WRITE_CHUNK_CHARS) {
                    writeChunk(sb)
                }
            }
            if (dropCount > 0) {
                encode(Log.WARN, "[ConsoleLogStore] $dropCount log entries were dropped (writer too slow)", sb)
            }
            writeChunk(sb)
        }
    }

    /** 把 [sb] 中已编码的内容作为一次 write 写出(经由 FileOutputStream), 写后清空. */
    private fun writeChunk(sb: StringBuilder) {
        if (sb.length == 0) return
        var out = openStream()
        // 用 channel.size() 真实文件大小判断是否需要轮转.
        if (out.channel.size() >= maxFileBytes) {
            rotate()
            out = openStream()
        }
        val bytes = sb.toString().toByteArray(Charsets.UTF_8)
        out.write(bytes)
        sb.setLength(0)
    }

    private fun openStream(): FileOutputStream {
        var s = stream
        if (s != null) {
            // 若 active 文件被外部删除, 关闭旧 Stream 以免写入无目录项的句柄.
            if (fileAt(0).exists()) return s
            closeStream()
        }
        dir.mkdirs()
        s = FileOutputStream(fileAt(0), true)
        stream = s
        return s
    }

    private fun closeStream() {
        try {
            stream?.close()
        } catch (e: Throwable) {
            // ignore
        }
        stream = null
    }

    /**
     * 滚动: 删除最旧文件, 将 console.(n-2).log -> console.(n-1).log ...,
     * console.log -> console.1.log, 为新的 console.log 腾出空间.
     */
    private fun rotate() {
        closeStream()
        // The oldest file goes first so the renames don't collide. With 3 files: console.2.log is
        // deleted, console.1.log becomes console.2.log, and console.log becomes console.1.log.
        fileAt(maxFiles - 1).delete()
        var i = maxFiles - 2
        while (i >= 0) {
            val src = fileAt(i)
            if (src.exists()) {
                src.renameTo(fileAt(i + 1))
            }
            i--
        }
    }

    /**
     * Files are visited newest first and each is asked only for the count still missing; the lists
     * are then reversed to give oldest-to-newest order. With maxEntries 100, a console.log of 30
     * lines and a console.1.log of 500, the result is the last 70 lines of console.1.log followed
     * by the 30 from console.log.
     */
    private fun readRecentLocked(maxEntries: Int): List<LogEntry> {
        val perFile = ArrayList<List<LogEntry>>()
        var total = 0
        var i = 0
        while (i < maxFiles) {
            val file = fileAt(i)
            if (file.isFile) {
                val remaining = maxEntries - total
                val entries = parseFile(file, remaining)
                if (!entries.isEmpty()) {
                    perFile.add(entries)
                    total += entries.size
                    if (total >= maxEntries) break
                }
            }
            i++
        }
        val result = ArrayList<LogEntry>(min(total, maxEntries))
        for (index in perFile.indices.reversed()) {
            result.addAll(perFile[index])
        }
        if (result.size > maxEntries) {
            return ArrayList(result.subList(result.size - maxEntries, result.size))
        }
        return result
    }

    /**
     * 解析 [file] 中末尾最多 [maxEntries] 行日志. 单次读取文件并在内存中定位末行.
     */
    private fun parseFile(file: File, maxEntries: Int): List<LogEntry> {
        if (maxEntries <= 0) return emptyList()
        // The whole file is loaded at once; its size is bounded by maxFileBytes plus one chunk.
        val text = file.readBytes().toString(Charsets.UTF_8)
        // 末行结尾(或 -1). 向前查找最多 [maxEntries] 个换行, 找到期望的起始位置.
        var lastNl = text.lastIndexOf('\n')
        // Text after the final newline, a partial line, is excluded; a file with no newline yields
        // nothing.
        val lastEnd = lastNl + 1
        if (lastEnd == 0) return emptyList()
        var start = lastEnd
        var remaining = maxEntries
        // Steps back one newline per wanted line. For "a\nb\nc\n" with maxEntries 2, lastEnd is 6
        // and start ends at 2, giving lines b and c.
        while (remaining > 0) {
            lastNl = if (lastNl > 0) text.lastIndexOf('\n', lastNl - 1) else -1
            start = lastNl + 1
            remaining--
            if (lastNl < 0) break
        }
        val entries = ArrayList<LogEntry>()
        var pos = start
        while (pos < lastEnd) {
            // nl cannot be -1 here because pos < lastEnd and the character at lastEnd - 1 is a
            // newline.
            val nl = text.indexOf('\n', pos)
            val entry = decode(text, pos, nl)
            if (entry != null) entries.add(entry)
            pos = nl + 1
        }
        return entries
    }

    private fun fileAt(index: Int): File {
        if (index == 0) return File(dir, ACTIVE_FILE_NAME)
        return File(dir, "console.$index.log")
    }

    private fun reportError(t: Throwable) {
        // Exceptions from onError are swallowed so a faulty callback cannot end the writer loop.
        try {
            onError?.invoke(t)
        } catch (ignored: Throwable) {
        }
    }

    companion object {
        private const val TAG = "ConsoleLogStore"
        private const val DIR_NAME = "console_logs"
        private const val ACTIVE_FILE_NAME = "console.log"
        private const val BATCH_SIZE = 512
        private const val MAX_PENDING_RECORDS = 20000
        private const val WRITE_CHUNK_CHARS = 64 * 1024
        private const val MAX_ENTRY_CHARS = 64 * 1024
        private const val FLUSH_TIMEOUT_MS = 3000L

        /** 默认单文件容量, 最多保留 [DEFAULT_MAX_FILES] 个文件. */
        const val DEFAULT_MAX_FILE_BYTES = 2L * 1024L * 1024L
        const val DEFAULT_MAX_FILES = 3

        private val instances = ConcurrentHashMap<String, ConsoleLogStore>()

        /**
         * 获取上下文(应用 files 目录)下的 [ConsoleLogStore] 单例. 同一目录共用
         * 同一个写线程与文件.
         */
        @JvmStatic
        fun forContext(context: Context): ConsoleLogStore {
            // Keyed by absolute path, so all contexts of one app resolve to one store, one writer
            // thread and one set of files.
            val dir = File((context.applicationContext ?: context).filesDir, DIR_NAME)
            val key = dir.absolutePath
            // If two threads race, each may construct a store but only one is kept; a constructed
            // store starts no thread until append is called.
            return instances.getOrPut(key) {
                ConsoleLogStore(
                    dir,
                    onError = { Log.w(TAG, "console log store error", it) },
                )
            }
        }

        /**
         * 编码一条日志. 文本中 \n \r \ 转义为可见序列, 其它字符原样输出.
         * 单条内容超过 [MAX_ENTRY_CHARS] 时截断并追加标记.
         */
        private fun encode(level: Int, content: String, out: StringBuilder) {
            // Escaping keeps one record per line for parseFile. Level 3 with content a, newline, b
            // gives 3, a tab, a, backslash, n, b and a newline.
            out.append(level).append('\t')
            // The limit counts UTF-16 chars: 70,000 chars keeps 65,536 and appends "...(truncated
            // 4464 chars)".
            val limit = min(content.length, MAX_ENTRY_CHARS)
            var i = 0
            while (i < limit) {
                val c = content[i]
                when (c) {
                    '\n' -> out.append("\\n")
                    '\r' -> out.append("\\r")
                    '\\' -> out.append("\\\\")
                    else -> out.append(c)
                }
                i++
            }
            if (content.length > limit) {
                out.append("...(truncated ").append(content.length - limit).append(" chars)")
            }
            out.append('\n')
        }

        /**
         * Searches only within [start, end), whereas String.indexOf would run on past the end of
         * the line.
         */
        private fun indexOfInRange(text: String, ch: Char, start: Int, end: Int): Int {
            var i = start
            while (i < end) {
                if (text[i] == ch) return i
                i++
            }
            return -1
        }

        /** 解码 [text] 中 [start, end) 区间的一行(不含换行). 非法行返回 null. */
        private fun decode(text: String, start: Int, end: Int): LogEntry? {
            val tab = indexOfInRange(text, '\t', start, end)
            if (tab < 0) return null
            // A line whose text before the tab is not an integer is treated as invalid and
            // skipped.
            val level = text.substring(start, tab).toIntOrNull() ?: return null
            return LogEntry(0, level, unescape(text, tab + 1, end), true)
        }

        private fun unescape(text: String, start: Int, end: Int): String {
            // Fast path: with no backslash in the range, the text needs no unescaping.
            if (indexOfInRange(text, '\\', start, end) < 0) return text.substring(start, end)
            val sb = StringBuilder(end - start)
            var i = start
            while (i < end) {
                val ch = text[i]
                if (ch == '\\' && i + 1 < end) {
                    val next = text[i + 1]
                    when (next) {
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        '\\' -> sb.append('\\')
                        else -> sb.append(ch).append(next)
                    }
                    i += 2
                } else {
                    sb.append(ch)
                    i++
                }
            }
            return sb.toString()
        }
    }
}
