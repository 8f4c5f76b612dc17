package com.lorbetec.net.proxy.pac.parser

import com.renrilin.utils.SystemProperties
import com.google.common.base.Stopwatch
import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.sun.management.ThreadMXBean
import java.lang.management.ManagementFactory
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong
import org.apache.commons.io.FileUtils
import org.apache.commons.lang3.ThreadUtils
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.EnvironmentAccess
import org.graalvm.polyglot.HostAccess
import org.graalvm.polyglot.PolyglotAccess
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.io.IOAccess

/**
 * GraalVM based sandbox impl, used by default
 */
internal class GraalJavaScriptSandboxImpl(
    private val maxCpuTime: Duration,
    private val maxMemoryAllocationsInBytes: Long,
    private val maxElapsedTime: Duration
) : JavaScriptSandbox {

    /**
     * The cast exposes per-thread allocated-byte counts, which the memory limit needs and the
     * plain java.lang.management interface does not offer.
     */
    private val threadMXBean = ManagementFactory.getThreadMXBean() as ThreadMXBean

    init {
        // These switches are JVM-wide. While measurement is disabled, the per-thread CPU time and
        // allocated-byte queries return -1, so the limits below would never trip.
        threadMXBean.isThreadCpuTimeEnabled = true
        threadMXBean.isThreadAllocatedMemoryEnabled = true

        // suppress the interpreter-only warning of the polyglot engine
        SystemProperties.setProperty("polyglot.engine.WarnInterpreterOnly", "false")
    }

    override fun evaluate(scriptSource: String, bindings: Map<String, Any>): String {
        return createContext().use {
            val js: Value = it.getBindings("js")
            // Each entry becomes a global of the script. With HostAccess.EXPLICIT, the script sees
            // only the host members that are exported.
            bindings.forEach(js::putMember)

            // evaluate the JavaScript source
            evaluate(it, scriptSource)
        }
    }

    private fun createContext(): Context {
        return Context.newBuilder("js")
            .allowHostAccess(HostAccess.EXPLICIT)
            .allowCreateProcess(false)
            .allowCreateThread(false)
            .allowInnerContextOptions(false)
            .allowEnvironmentAccess(EnvironmentAccess.NONE)
            .allowExperimentalOptions(false)
            .allowHostClassLoading(false)
            .allowHostClassLookup { false }
            .allowIO(IOAccess.NONE)
            .allowNativeAccess(false)
            .allowPolyglotAccess(PolyglotAccess.NONE)
            .allowValueSharing(false)
            .allowAllAccess(false)
            .build()
    }

    /**
     * Each call gets its own single daemon thread for the script, so this thread stays free to
     * sample the limits while the script runs.
     */
    private fun evaluate(context: Context, scriptSource: String): String {
        // Zero means the evaluation thread has not started yet. Java thread ids are always
        // positive.
        val threadIdAtomic = AtomicLong()
        val factory = ThreadFactoryBuilder()
            .setNameFormat("GraalJavaScriptSandbox-%d")
            .setDaemon(true)
            .build()
        val executor = Executors.newSingleThreadExecutor(factory)
        val future = executor
            .submit(Callable<String?> {
                // store thread id so we can check cpu time and memory allocations
                threadIdAtomic.set(Thread.currentThread().threadId())

                // synchronously evaluate the script source
                context.eval("js", scriptSource)
                    .asString()
            })

        // Limits are checked before each wait of up to SAMPLE_TIME_MS, so a limit can be overrun
        // by about one sample before it is noticed.
        try {
            var result: String? = null

            // used to track the elapsed time
            val time = Stopwatch.createStarted()

            // the main thread needs to wait for the executor to actually start, only then do we have a threadId
            val threadId = waitForThreadId(threadIdAtomic, time)

            // keep looping, capturing memory and cpu stats for our evaluation thread, or return the results
            while (result == null) {
                // check memory allocated by the evaluation thread
                checkMemoryAllocations(threadId)

                // check cpu time
                checkCpuUsage(threadId)

                // check elapsed time
                checkElapsedTime(time)

                // check completion, or wait time
                result = getResult(future)
            }

            // result is always non-null
            return result
        } catch (ex: IllegalStateException) {
            // cancel the running evaluation and close the context
            context.close(true)

            // cancel the executor
            future.cancel(true)

            throw ex
        } finally {
            // let the evaluation thread end once its task is done
            executor.shutdown()
        }
    }

    /**
     * This wait is bounded only by the elapsed-time limit. If that limit is disabled, it polls
     * every 5 ms until the thread starts.
     */
    private fun waitForThreadId(threadId: AtomicLong, time: Stopwatch): Long {
        // if thread id is not set, capture it as soon as it exists
        while (threadId.get() == 0L) {
            // check too long wait time
            checkElapsedTime(time)

            // the executor thread may not have started yet
            ThreadUtils.sleep(Duration.ofMillis(5))
        }

        return threadId.get()
    }

    /**
     * Null means the script is still running. The ExecutionException is unwrapped so the script's
     * own error reaches the caller.
     */
    private fun getResult(future: Future<String?>): String? {
        try {
            return future.get(SAMPLE_TIME_MS, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            return null
        } catch (exex: ExecutionException) {
            val cause = exex.cause
            if (cause != null) {
                throw cause
            } else {
                throw exex
            }
        }
    }

    private fun checkMemoryAllocations(threadId: Long) {
        // Zero or negative disables the check. The count is cumulative, so memory already
        // garbage-collected still counts toward the limit.
        if (maxMemoryAllocationsInBytes <= 0) {
            return
        }

        val threadAllocatedBytes = threadMXBean.getThreadAllocatedBytes(threadId)
        if (threadAllocatedBytes >= maxMemoryAllocationsInBytes) {
            throw IllegalStateException("Maximum memory reached. Limited to ${FileUtils.byteCountToDisplaySize(maxMemoryAllocationsInBytes)}.")
        }
    }

    private fun checkCpuUsage(threadId: Long) {
        // Zero or negative disables the check. Only CPU time of the evaluation thread is counted.
        if (maxCpuTime.isNegative || maxCpuTime.isZero) {
            return
        }

        val threadCpuTimeNano = threadMXBean.getThreadCpuTime(threadId)
        if (threadCpuTimeNano >= maxCpuTime.toNanos()) {
            throw IllegalStateException("Maximum CPU time reached. Limited to $maxCpuTime.")
        }
    }

    private fun checkElapsedTime(time: Stopwatch) {
        if (maxElapsedTime.isNegative || maxElapsedTime.isZero) {
            return
        }

        // The stopwatch starts before the thread-id wait, so thread startup counts toward this
        // limit.
        if (time.elapsed() >= maxElapsedTime) {
            throw IllegalStateException("Maximum time reached. Limited to $maxElapsedTime.")
        }
    }

    /**
     * Sample period: bounds both the completion wait and how late a breached limit is detected.
     */
    companion object {
        // check every 50ms for completion, and other timeouts
        const val SAMPLE_TIME_MS = 50L
    }
}
