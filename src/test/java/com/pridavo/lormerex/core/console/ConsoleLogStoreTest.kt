/*
 * Exercises ConsoleLogStore on temporary directories. It covers size-based rotation into numbered
 * files with a cap on their count, and reading the newest entries across files in oldest-first
 * order. It also covers clear() dropping both the files and the records still queued behind a
 * blocked writer. Escaping and truncation of line content are checked. The last case skips lines
 * that lack a tab, a numeric level or a final newline.
 */
package com.pridavo.lormerex.core.console

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.concurrent.CountDownLatch

class ConsoleLogStoreTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun texts(store: ConsoleLogStore, n: Int) = store.readRecent(n).map { it.content }

    @Test
    fun appendsRotatesAndReadsNewestAcrossFiles() {
        val dir = tmp.root
        // Each line "3\tlineN\n" is 8 bytes, so every file takes two lines before rotating.
        val store = ConsoleLogStore(dir, maxFileBytes = 16, maxFiles = 3)
        for (i in 0 until 10) {
            store.append(3, "line$i")
            store.flush()
        }
        // Ten 8-byte lines at two per file leave three files holding line4 to line9, with older
        // files past maxFiles dropped.
        assertEquals(setOf("console.log", "console.1.log", "console.2.log"), dir.list()!!.toSet())
        assertEquals((4..9).map { "line$it" }, texts(store, 100))
        assertEquals(listOf("line7", "line8", "line9"), texts(store, 3))
        assertEquals(3, store.readRecent(1).single().level)
    }

    @Test
    fun clearDropsFilesAndRecordsQueuedBeforeIt() {
        // logs is a plain file, so the first write fails and the writer waits in onError
        // while the next records sit in the queue.
        val dir = tmp.newFile("logs")
        val (blocked, release) = CountDownLatch(1) to CountDownLatch(1)
        val store = ConsoleLogStore(dir, onError = { blocked.countDown(); release.await() })
        store.append(3, "failed")
        blocked.await()
        repeat(3) { store.append(3, "queued$it") }
        dir.delete()
        dir.mkdirs()
        File(dir, "console.1.log").writeText("3\told\n")
        File(dir, "console.log").writeText("3\told\n")
        // clear() runs while the writer is still held in onError, so the three queued records and
        // the hand-written files must all be gone once it is released.
        store.clear()
        release.countDown()
        store.append(4, "new")
        assertEquals(listOf("new"), texts(store, 10))
        assertEquals(listOf("console.log"), dir.list()!!.toList())
    }

    @Test
    fun escapesRoundTripAndLongLineIsTruncated() {
        val store = ConsoleLogStore(tmp.root)
        val tricky = "a\nb\r\nc\\d\\n\\"
        store.append(3, tricky)
        store.append(3, "x".repeat(70_000))
        // The 70,000-character line keeps 65,536 characters and records the 4,464 that were cut.
        assertEquals(listOf(tricky, "x".repeat(65_536) + "...(truncated 4464 chars)"), texts(store, 10))
    }

    @Test
    fun skipsMalformedAndUnfinishedLines() {
        File(tmp.root, "console.log").writeText("no tab\nx\tbad level\n3\tok\n3\tunfinished")
        assertEquals(listOf("ok"), texts(ConsoleLogStore(tmp.root), 10))
    }
}
