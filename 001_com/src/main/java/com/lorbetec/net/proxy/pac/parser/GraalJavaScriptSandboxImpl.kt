/*
 * Runs a JavaScript source in a GraalVM polyglot context that has host, IO, process, thread,
 * native and polyglot access turned off, after copying the caller's bindings into the JS global
 * scope. The script runs on its own single-thread executor while the calling thread polls in
 * SAMPLE_TIME slices. Each poll checks the worker thread's allocated bytes, its CPU time and the
 * wall-clock time since polling began. The worker publishes its thread id through an AtomicLong so
 * the poller can query ThreadMXBean for that thread. A breached limit throws
 * IllegalStateException, which force-closes the context and cancels the task before it is
 * rethrown.
 */
package com.lorbetec.net.proxy.pac.parser

import com.renrilin.utils.SystemProperties
import com.google.common.base.Stopwatch
import com.sun.management.ThreadMXBean
import java.lang.management.ManagementFactory
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.time.toJavaDuration
import org.apache.commons.io.FileUtils
import org.apache.commons.lang3.ThreadUtils
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.EnvironmentAccess
import org.graalvm.polyglot.HostAccess
import org.graalvm.polyglot.PolyglotAccess

class GraalJavaScriptSandboxImpl(
    private val maxCpuTime: java.time.Duration,
    private val maxMemoryAllocationsInBytes: Long,
    private val maxElapsedTime: java.time.Duration
) : JavaScriptSandbox {

    /**
     * The cast to the com.sun.management interface is needed because getThreadAllocatedBytes is
     * not part of the java.lang.management ThreadMXBean.
     */
    private val threadMXBean = ManagementFactory.getThreadMXBean() as ThreadMXBean

    // Per-thread CPU time and allocation measurement is needed to enforce the limits.
    init {
        threadMXBean.isThreadCpuTimeEnabled = true
        threadMXBean.isThreadAllocatedMemoryEnabled = true

        // Set in init, before any context is built, so every context this instance creates sees
        // it.
        SystemProperties.setProperty("polyglot.engine.WarnInterpreterOnly", "false")
    }

    /**
     * Each binding becomes a global JS member, so the script can call it by name. The context is
     * closed by use whether evaluation returns or throws.
     */
    override fun evaluate(scriptSource: String, bindings: Map<String, Any>): String
        = createContext().use { context ->
            context.getBindings("js").let { bindingSetter ->
                bindings.forEach { k, v ->
                    bindingSetter.putMember(k, v)
                }

                evaluate(context, scriptSource)
            }
        }

    private fun createContext(): Context {
        return Context.newBuilder("js")

            // No access to the host environment
            .allowHostAccess(HostAccess.EXPLICIT)
            .allowCreateProcess(false)
            .allowCreateThread(false)
            .allowInnerContextOptions(false)
            .allowEnvironmentAccess(EnvironmentAccess.NONE)
            .allowExperimentalOptions(false)
            .allowHostClassLoading(false)
            .allowHostClassLookup { false }
            .allowIO(false)
            .allowNativeAccess(false)
            .allowPolyglotAccess(PolyglotAccess.NONE)
            .allowValueSharing(false)
            .allowAllAccess(false)

            .build()
    }

    /**
     * Zero in the AtomicLong means the worker has not started yet. The executor is new for each
     * call, so each call measures a fresh thread.
     */
    private fun evaluate(context: Context, scriptSource: String): String {
        val threadIdAtomic = AtomicLong()

        val executor = Executors.newSingleThreadExecutor()
        val future = executor.submit<String> {
            threadIdAtomic.set(Thread.currentThread().id)
            context.eval("js", scriptSource).asString()
        }

        try {
            var result: String? = null
            val time = Stopwatch.createStarted()
            // This wait is bounded only by the elapsed-time limit, and the stopwatch already
            // includes it.
            val threadId = waitForThreadId(threadIdAtomic, time)

            // Limits are checked once per slice, so a breach can be seen up to about 50 ms late.
            while (result == null) {
                checkMemoryAllocations(threadId)
                checkCpuUsage(threadId)
                checkElapsedTime(time)

                // A script error or a non-string result surfaces as ExecutionException from
                // future.get. It passes this catch, and finally still shuts down the executor.
                result = getResult(future)
            }

            return result

        } catch (ex: IllegalStateException) {
            // Closing with cancel stops the running JS. Cancelling the future alone would not halt
            // eval.
            context.close(true)
            future.cancel(true)
            throw ex
        } finally {
            executor.shutdown()
        }
    }

    /**
     * Polls every 5 ms until the worker has stored its id.
     */
    private fun waitForThreadId(threadId: AtomicLong, time: Stopwatch): Long {
        while (threadId.get() == 0L) {
            checkElapsedTime(time)
            ThreadUtils.sleep(5.milliseconds.toJavaDuration())
        }

        return threadId.get()
    }

    private fun getResult(future: Future<String>): String?
        = try {
        future.get(SAMPLE_TIME.inWholeMilliseconds, TimeUnit.MILLISECONDS)

    } catch (ignore: TimeoutException) { null }

    private fun checkMemoryAllocations(threadId: Long) {
        // A limit of zero or less disables the check. The value read is the bytes the thread has
        // allocated over its lifetime, not its live heap.
        if (maxMemoryAllocationsInBytes <= 0)
            return

        threadMXBean.getThreadAllocatedBytes(threadId).let { allocatedBytes ->
            if (allocatedBytes >= maxMemoryAllocationsInBytes)
                throw IllegalStateException("Maximum memory reached. Limited to ${FileUtils.byteCountToDisplaySize(maxMemoryAllocationsInBytes)}.")
        }
    }

    private fun checkCpuUsage(threadId: Long) {
        if (maxCpuTime.isNegative || maxCpuTime.isZero)
            return

        threadMXBean.getThreadCpuTime(threadId).toDuration(DurationUnit.NANOSECONDS).let { result ->
            if (result >= maxCpuTime.seconds.seconds + maxCpuTime.nano.nanoseconds)
                throw IllegalStateException("Maximum CPU time reached. Limited to $maxCpuTime.")
        }
    }

    private fun checkElapsedTime(time: Stopwatch) {
        if (maxElapsedTime.isNegative || maxElapsedTime.isZero)
            return

        time.let { t ->
            if (t.elapsed() >= maxElapsedTime) {
                throw IllegalStateException("Maximum time reached. Limited to $maxElapsedTime.")
            }
        }
    }

    companion object {
        /**
         * Poll interval for getResult and so for every limit check.
         */
        val SAMPLE_TIME = 50.milliseconds
    }
}
