package com.lorbetec.net.proxy.pac.parser

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Proxy auto-configuration (PAC) file parser that evaluates scripts in a JavaScript sandbox
 */
class JavaxPacScriptParser @JvmOverloads constructor(
    private val source: String,
    private val sandbox: JavaScriptSandbox = GraalJavaScriptSandboxImpl(
        maxCpuTime = MAX_CPU_TIME,
        maxMemoryAllocationsInBytes = MAX_MEMORY_IN_BYTES,
        maxElapsedTime = MAX_ELAPSED_TIME
    )
) : PacScriptParser {
    @Throws(ProxyEvaluationException::class)
    override fun evaluate(url: String, hostname: String): String {
        // url and hostname are spliced unescaped into JavaScript string literals. The character
        // classes exclude quotes, backslashes and spaces, and the final class rules out a trailing
        // '.', ',', ';', ':' or '!'. The empty string is rejected.
        val regex = Regex("[-a-zA-Z0-9+&@#/%?=~_|!:,.;\\[\\]]*[-a-zA-Z0-9+&@#/%=~_|]")
        if (!regex.matches(url)) {
            throw IllegalArgumentException("invalid url argument, url=$url")
        }
        // Dot-separated labels of letters, digits and hyphens, with no label starting or ending in
        // a hyphen, e.g. "my-host.example.com".
        val hostRegex = "^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$"
        // Full eight-group IPv6 only, bare or in brackets. A compressed form such as "::1" is
        // rejected.
        val ipv6HostRegex = "([a-fA-F0-9]{1,4}:){7}[a-fA-F0-9]{1,4}"
        val ipv6HostRegexBraces = "\\[${ipv6HostRegex}]"
        val isHost = Regex(hostRegex).matches(hostname) ||
            Regex(ipv6HostRegexBraces).matches(hostname) ||
            Regex(ipv6HostRegex).matches(hostname)
        if (!isHost) {
            throw IllegalArgumentException("invalid host argument, host=$hostname")
        }

        val bindings = mapOf(
            "dateRange" to PacScriptMethods.DateRangeProxy(),
            "dnsDomainIs" to PacScriptMethods.DnsDomainIsFunction(),
            "dnsDomainLevels" to PacScriptMethods.DnsDomainLevelsFunction(),
            "dnsResolve" to PacScriptMethods.DnsResolveFunction(),
            "isInNet" to PacScriptMethods.IsInNetProxy(),
            "isPlainHostName" to PacScriptMethods.IsPlainHostNameFunction(),
            "isResolvable" to PacScriptMethods.IsResolvableFunction(),
            "localHostOrDomainIs" to PacScriptMethods.LocalHostOrDomainIsFunction(),
            "myIpAddress" to PacScriptMethods.MyIpAddressFunction(),
            "shExpMatch" to PacScriptMethods.ShExpMatchFunction(),
            "timeRange" to PacScriptMethods.TimeRangeProxy(),
            "weekdayRange" to PacScriptMethods.WeekdayRangeProxy()
        )

        // Everything inside the try, including sandbox limit breaches, surfaces as
        // ProxyEvaluationException. The argument checks above stay IllegalArgumentException.
        try {
            // This is a plain text check, so the name inside a comment also passes.
            if (!source.contains(PROXY_FUNCTION_NAME)) {
                throw IllegalStateException("Script source is missing function $PROXY_FUNCTION_NAME(url, host)")
            }

            // javascript source plus function call
            val script = "$source\n ;$PROXY_FUNCTION_NAME (\"$url\", \"$hostname\");"

            // evaluate the javascript source
            return sandbox.evaluate(script, bindings)
        } catch (e: Exception) {
            throw ProxyEvaluationException("Error while executing PAC script: $e", e)
        }
    }

    override val scriptSource: String
        get() = source

    override fun toString(): String {
        return "JavaxPacScriptParser [source=$source, engine=$sandbox]"
    }

    companion object {
        /**
         * The leading semicolon ends a final statement that lacks one. The call is the last
         * expression, so its value is the evaluation result.
         */
        private const val PROXY_FUNCTION_NAME = "FindProxyForURL"

        // the maximum amount of CPU time to be used when evaluating a PAC script.
        private val MAX_CPU_TIME = 15.toDuration(DurationUnit.SECONDS).toComponents { seconds, nanoseconds ->
            java.time.Duration.ofSeconds(seconds, nanoseconds.toLong())
        }

        // the maximum amount of allowed elapsed time to be used when evaluating a PAC script.
        private val MAX_ELAPSED_TIME = 60.toDuration(DurationUnit.SECONDS).toComponents { seconds, nanoseconds ->
            java.time.Duration.ofSeconds(seconds, nanoseconds.toLong())
        }

        // the maximum amount of memory allowed to be used when evaluating a PAC script.
        // Exceeding this memory limit will throw an exception
        private val MAX_MEMORY_IN_BYTES = megabytes(250)
    }
}
