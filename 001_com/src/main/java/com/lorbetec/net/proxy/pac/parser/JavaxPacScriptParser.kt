/*
 * Answers a proxy query by running PAC script source in a JavaScriptSandbox. It first checks url
 * and hostname against regexes, then appends a call to FindProxyForURL with both values as string
 * literals. The PAC helper functions are passed in as bindings, and the sandbox returns the
 * script's result. By default the sandbox is Graal-based, with 15 s CPU, 60 s wall-clock and a 250
 * megabyte allocation limit. Failures inside the try block come back as ProxyEvaluationException,
 * while a failed argument check throws IllegalArgumentException unwrapped.
 */
package com.lorbetec.net.proxy.pac.parser

import com.lorbetec.net.proxy.pac.parser.PacScriptMethods.DateRangeProxy
import com.lorbetec.net.proxy.pac.parser.PacScriptMethods.DnsDomainIsFunction
import com.lorbetec.net.proxy.pac.parser.PacScriptMethods.DnsDomainLevelsFunction
import com.lorbetec.net.proxy.pac.parser.PacScriptMethods.DnsResolveFunction
import com.lorbetec.net.proxy.pac.parser.PacScriptMethods.IsInNetProxy
import com.lorbetec.net.proxy.pac.parser.PacScriptMethods.IsPlainHostNameFunction
import com.lorbetec.net.proxy.pac.parser.PacScriptMethods.IsResolvableFunction
import com.lorbetec.net.proxy.pac.parser.PacScriptMethods.LocalHostOrDomainIsFunction
import com.lorbetec.net.proxy.pac.parser.PacScriptMethods.MyIpAddressFunction
import com.lorbetec.net.proxy.pac.parser.PacScriptMethods.ShExpMatchFunction
import com.lorbetec.net.proxy.pac.parser.PacScriptMethods.TimeRangeProxy
import com.lorbetec.net.proxy.pac.parser.PacScriptMethods.WeekdayRangeProxy
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration

class JavaxPacScriptParser @JvmOverloads constructor(
    private val source: String,
    private val sandbox: JavaScriptSandbox = GraalJavaScriptSandboxImpl(MAX_CPU_TIME, MAX_MEMORY_IN_BYTES, MAX_ELAPSED_TIME)
) : PacScriptParser {

    @Throws(ProxyEvaluationException::class)
    override fun evaluate(url: String, hostname: String) : String {
        val patternUrlValidation = Regex("[-a-zA-Z0-9+&@#/%?=~_|!:,.;\\[\\]]*[-a-zA-Z0-9+&@#/%=~_|]")

        // Both values are spliced into the script between double quotes. None of the allowed
        // characters is a quote, backslash or space, so neither value can end the string literal.
        require(patternUrlValidation.matches(url)) { "invalid url argument, url=$url" }

        // Labels must start and end with a letter or digit, e.g. "proxy.example.com". IPv6 is
        // matched only in the full eight-group form, bare or in brackets, so compressed forms such
        // as "::1" fail.
        val patternHostValidationDomain = "^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$"
        val patternHostValidationIpV6 = "([a-fA-F0-9]{1,4}:){7}[a-fA-F0-9]{1,4}"
        val patternHostValidationIpV6InBraces = "\\[$patternHostValidationIpV6]"
        val exceptionMessageForInvalidHost = "invalid host argument, host=$hostname"

        require(Regex(patternHostValidationDomain).matches(hostname) ||
                Regex(patternHostValidationIpV6InBraces).matches(hostname) ||
                Regex(patternHostValidationIpV6).matches(hostname)) { exceptionMessageForInvalidHost }

        // Fresh helper instances are made on every call.
        val bindings = mapOf<String, Any>(
            "dateRange" to DateRangeProxy(),
            "dnsDomainIs" to DnsDomainIsFunction(),
            "dnsDomainLevels" to DnsDomainLevelsFunction(),
            "dnsResolve" to DnsResolveFunction(),
            "isInNet" to IsInNetProxy(),
            "isPlainHostName" to IsPlainHostNameFunction(),
            "isResolvable" to IsResolvableFunction(),
            "localHostOrDomainIs" to LocalHostOrDomainIsFunction(),
            "myIpAddress" to MyIpAddressFunction(),
            "shExpMatch" to ShExpMatchFunction(),
            "timeRange" to TimeRangeProxy(),
            "weekdayRange" to WeekdayRangeProxy()
        )

        try {
            // This is a plain substring test, so the name appearing only in a comment also passes.
            // The IllegalStateException it throws is wrapped below.
            check(source.contains(PROXY_FUNCTION_NAME)) { "Script source is missing function $PROXY_FUNCTION_NAME(url, host)" }

            val script = "$source\n ;$PROXY_FUNCTION_NAME (\"$url\", \"$hostname\");"

            return sandbox.evaluate(script, bindings)

        } catch (e: Exception) {
            // This also wraps the sandbox's limit IllegalStateExceptions, keeping their message.
            throw ProxyEvaluationException("Error while executing PAC script: ${e.message}", e)
        }
    }

    override fun toString(): String = "JavaxPacScriptParser [source=$source, engine=$sandbox]"

    override fun getScriptSource(): String = source

    companion object {
        private const val PROXY_FUNCTION_NAME = "FindProxyForURL"

        /**
         * Used only when no sandbox is passed to the constructor.
         */
        private val MAX_CPU_TIME = 15.seconds.toJavaDuration()
        private val MAX_ELAPSED_TIME = 60.seconds.toJavaDuration()
        private val MAX_MEMORY_IN_BYTES = megabytes(250)
    }
}
