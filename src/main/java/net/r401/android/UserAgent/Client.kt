/*
 * Downloads one page as text over OkHttp with a configurable User-Agent and optional Referer, and
 * keeps responses in a shared disk cache so that pages can still be read offline. Callers set url
 * and userAgent, and referer if wanted, before calling fetch. fetch builds a new client on each
 * call from three interceptors: one that stamps outgoing requests, a network interceptor that
 * rewrites response caching headers, and one that forces cache-only requests when there is no
 * connection. fetch posts status 101 through broadCast when it starts and again on each failure it
 * handles, and each handled failure returns an empty string.
 */
package net.r401.android.UserAgent

import android.content.Context

import java.io.IOException
import java.util.concurrent.TimeUnit

import net.r401.android.UserAgent.worker.Cache
import net.r401.android.UserAgent.worker.Decorator
import net.r401.android.UserAgent.worker.Parser
import net.r401.android.UserAgent.worker.Publisher
import net.r401.android.common.LocalBroadCast
import net.r401.android.common.Util

import okhttp3.Interceptor
import okhttp3.Response

class Client(val context:Context)
{
    @JvmField var url: String? = null
    @JvmField var delay: Int = 0
    @JvmField var cache: Cache? = null
    @JvmField var userAgentString: String? = null
    @JvmField var userAgent: String? = null
    @JvmField var referer: String? = null
    @JvmField var enabled: Boolean = false
    @JvmField var parser: Parser
    @JvmField var decorator: Decorator
    @JvmField var publisher: Publisher
    /**
     * Registered as a network interceptor, so it runs only when a request reaches the server, not
     * for cache hits, and the headers it writes are what the cache stores. Responses with no
     * Cache-Control, or with one that forbids or limits caching, become public, max-age=600. For
     * example, a no-cache response is then kept for ten minutes. Any other Cache-Control value is
     * replaced with public, only-if-cached, max-age=600.
     */
    private val REWRITE_RESPONSE_INTERCEPTOR = object : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response {
            val originalResponse = chain.proceed(chain.request())
            val cacheControl = originalResponse.header("Cache-Control");
            val ret: okhttp3.Response

            if (cacheControl == null || cacheControl.contains("no-store") || cacheControl.contains("no-cache") ||
                            cacheControl.contains("must-revalidate") || cacheControl.contains("max-age=0"))
            {
                ret = originalResponse.newBuilder().removeHeader("Pragma").header("Cache-Control","public, max-age=600").addHeader("User-Agent", UserAgentFormat.getUserAgent(context)).build()
            }
            else
            {
                ret = originalResponse.newBuilder().removeHeader("Pragma").header("Cache-Control","public, only-if-cached, max-age=600").addHeader("User-Agent", UserAgentFormat.getUserAgent(context)).build()
            }
            return ret
        }
    }
    // Serves the request from the cache while offline
    private val REWRITE_RESPONSE_INTERCEPTOR_OFFLINE = object : Interceptor {
        override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response {
            val request = chain.request()
            var newrequest = request
            // Without a connection the request asks for the cache only. OkHttp then serves a
            // stored copy or, if it has none, returns a 504 response without using the network.
            // fetch treats that status as a failure.
            if (!Util.isNetworkConnected(context) )
            {
                newrequest = request.newBuilder().removeHeader("Pragma").header("Cache-Control", "public, only-if-cached").addHeader("User-Agent", UserAgentFormat.getUserAgent(context)).build()
            }
            return chain.proceed(newrequest)
        }
    }
    @JvmField val broadCast = LocalBroadCast(context)
    init {
        parser = Parser(context)
        decorator = Decorator().apply { textSizePercent = 100;lineHeight = 1.6f}
        publisher = Publisher()
    }


    /**
     * execute() blocks the calling thread, and Android rejects network access on the main thread,
     * so fetch must run on a worker thread. url must be set first because it is read with !!.
     */
    fun fetch(): String
    {
        broadCast.sendStatus(101)
        val request = okhttp3.Request.Builder().url(url!!).method(  "GET",null).build()
        val call = okhttp3.OkHttpClient.Builder().addInterceptor(
                object : okhttp3.Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response
            {
                val requestCopy = chain.request()
                // Runs before the cache lookup and accepts cached copies up to ten minutes old.
                // userAgent must be non-null here. Otherwise !! throws a NullPointerException,
                // which is not the IOException that fetch catches.
                val h1 =requestCopy.newBuilder().removeHeader("Pragma").addHeader("User-Agent", userAgent!!).cacheControl( okhttp3.CacheControl.Builder().maxAge(10, TimeUnit.MINUTES).build()).method(    requestCopy.method(), requestCopy.body())
                if(referer != null )
                    h1.addHeader("Referer",referer!!)
                return chain.proceed(h1.build())
            }
        }).cache(ClientCacheHelper.getCache(context)).addNetworkInterceptor(REWRITE_RESPONSE_INTERCEPTOR).addInterceptor(REWRITE_RESPONSE_INTERCEPTOR_OFFLINE).build()
        val ret:Response
        // An IOException from execute() or an error status returns "". An empty string therefore
        // stands for a failed request as well as an empty body.
        try
        {
            ret = call.newCall(request).execute()
        }catch (e:IOException)
        {
            e.printStackTrace()
            broadCast.sendStatus(101)
            return ""
        }
        val content =
            try
            {
                val body = ret.body()
                // An error status (404, 500, ...) counts as a failed request, whatever its page says.
                if (body == null || !ret.isSuccessful)
                {
                    broadCast.sendStatus(101)
                    return ""
                }
                body.string()
            }
            catch (e: java.io.IOException)
            {
                e.printStackTrace()
                broadCast.sendStatus(101)
                ""
            }
        return content

    }



}
