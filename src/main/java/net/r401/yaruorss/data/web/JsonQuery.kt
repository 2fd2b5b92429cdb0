/*
 * Loads feed lists from a JSON web API with Retrofit and turns them into ItemList values. get
 * hands a Base to fetch. fetch chooses one endpoint interface from the ordinal of base.type, runs
 * it synchronously, posts a status through mLB and converts the body with JIConverter. Each fetch
 * builds a new OkHttp client and Retrofit adapter that share one disk cache. Their interceptors
 * set a five-minute freshness rule and use the cache only when offline. base.order carries the
 * HTTP status, or -1 when get catches an IOException.
 */
package net.r401.yaruorss.data.web

import android.content.Context

import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.TimeUnit

import net.r401.android.UserAgent.ClientCacheHelper
import net.r401.android.UserAgent.UserAgentFormat
import net.r401.android.common.LocalBroadCast
import net.r401.android.common.Util
import net.r401.yaruorss.data.model.Base
import net.r401.yaruorss.data.model.Item
import net.r401.yaruorss.data.model.ItemList
import net.r401.yaruorss.data.model.ListType

import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

class JsonQuery(private val mContext: Context, r18_:Boolean)
{

    /**
     * This is a network interceptor, so it runs for responses fetched from the server and not for
     * cache hits. Responses with no Cache-Control, or with one that limits caching, are stored as
     * public, max-age=300. For example, no-store becomes five minutes of caching. Any other value
     * becomes public, only-if-cached, max-age=300.
     */
    private val REWRITE_RESPONSE_INTERCEPTOR: Interceptor = object : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalResponse = chain.proceed(chain.request())
            val cacheControl: String? = originalResponse.header("Cache-Control")
            val ret:Response
            if (cacheControl == null || cacheControl.contains("no-store") || cacheControl.contains("no-cache") ||
                cacheControl.contains("must-revalidate") || cacheControl.contains("max-age=0")) {
                ret = originalResponse.newBuilder().removeHeader("Pragma").header("Cache-Control", "public, max-age=300").addHeader("User-Agent",UserAgentFormat.getUserAgent(mContext)).build()
            } else {
                ret = originalResponse.newBuilder().removeHeader("Pragma").header("Cache-Control", "public, only-if-cached, max-age=300").addHeader("User-Agent",UserAgentFormat.getUserAgent(mContext)).build()
            }
            return ret
        }
    }
    // Serves the request from the cache while offline
    private val REWRITE_RESPONSE_INTERCEPTOR_OFFLINE: Interceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            var request: Request = chain.request()
            // Offline, the request may be answered only from the cache. When nothing usable is
            // stored, OkHttp returns a 504 response rather than throwing.
            if (!Util.isNetworkConnected(mContext)) {
                request = request.newBuilder().removeHeader("Pragma").header("Cache-Control", "public, only-if-cached").addHeader("User-Agent",UserAgentFormat.getUserAgent(mContext)).build()
            }
            return chain.proceed(request)
        }
    }
    private val mLB: LocalBroadCast = LocalBroadCast(mContext)
    /**
     * Sent as the r18 query parameter, 1 for true and 0 for false, and fixed for the life of this
     * instance.
     */
    private val r18: Int = if (r18_) 1 else 0

    companion object {
        private const val TAG = "JsonQuery"

    }


    /**
     * The branches are ListType ordinals, so they depend on the declaration order of that enum.
     * Ordinal 2, and any ordinal above 16, falls to the default Archives endpoint. Paired ordinals
     * such as 3 and 5 share one endpoint.
     */
    private fun fetch(base: Base):ItemList
    {
        val adapter = initAdapter()
        // Cases are ListType ordinals
        when (base.type.ordinal) {
            0 -> {
                val query = adapter.create(C_TOP::class.java)
                // The list endpoints take the same five parameters: base.layout is sent as order,
                // base.count as page, base.query as s, then r18, and base.column as sort.
                val call = query.get( base.layout,base.count,base.query,r18,base.column).execute()
                mLB.sendStatus(70)
                // Retrofit's body() is null for a non-2xx status, so the converter gets either a
                // parsed body or null, together with the status code.
                return JIConverter.archivesToItemList(call.body(),base,call.code())
            }
            1 -> {
                val query = adapter.create(Archive::class.java)
                // The single-archive lookup sends only the id. r18 and the paging parameters are
                // not used here.
                val call = query.get( base.sourceId).execute()
                mLB.sendStatus(10)
                val v = call.body()
                val ret = ItemList()
                // When the body is null, this status code is what the caller sees in base.order.
                // With a body, base is replaced by the result of stemToBase.
                ret.base.order = call.code()
                if (v != null) {
                    ret.base = JIConverter.stemToBase(v.stem,base)
                    // A non-null body must carry a leaf. A missing leaf throws a
                    // NullPointerException, which get does not catch.
                    val leaf = v.leaf!!
                    val items = ArrayList<Item>()
                    // The list holds exactly one item. Missing numbers become 0 and missing
                    // strings become "". A missing type falls back to ARCHIVE, and a missing date
                    // to 0 ms.
                    val item = Item()
                    item.sourceId = leaf.id ?: 0
                    item.title = leaf.name ?: ""
                    val type = leaf.type
                    item.type = if (type != null) ListType.fromValue(type) else ListType.ARCHIVE
                    val date = leaf.date
                    item.date = if (date != null) JIConverter.parseDateToMillis(date) else 0L
                    item.parentId = leaf.site_id ?: 0
                    item.author = leaf.site_name ?: ""
                    item.rank = leaf.category_id ?: 0
                    item.summary = leaf.category_name ?: ""
                    item.position = leaf.author_id ?: 0
                    item.link = leaf.author_trip ?: ""
                    item.description = leaf.selector ?: ""
                    item.content = leaf.url ?: ""
                    item.searchKey = leaf.search ?: ""
                    item.label = leaf.desc ?: ""
                    items.add(item)
                    ret.items = items
                }
                return ret
            }
            3, 5 -> {
                val query = adapter.create(Author::class.java)
                val call = query.get( base.sourceId,base.layout,base.count,base.query,r18,base.column).execute()
                mLB.sendStatus(70)
                return JIConverter.archivesToItemList(call.body(),base,call.code())
            }
            // The index endpoints for authors, sites and tags return a stem with leaves. As in the
            // archive branch, base.order keeps the status only when the body is null.
            4 -> {
                val query = adapter.create(Authors::class.java)
                val call = query.get( base.layout,base.count,base.query,r18,base.column).execute()
                mLB.sendStatus(70)
                val v = call.body()
                val ret = ItemList()
                ret.base.order = call.code()
                if (v != null) {
                    ret.base = JIConverter.stemToBase(v.stem,base)
                    ret.items = JIConverter.leavesToItems(v.leaves)
                }
                return ret
            }
            6, 8 -> {
                val query = adapter.create(Site::class.java)
                val call = query.get( base.sourceId,base.layout,base.count,base.query,r18,base.column).execute()
                mLB.sendStatus(70)
                return JIConverter.categoriesToItemList(call.body(),base,call.code())
            }
            7 -> {
                val query = adapter.create(Sites::class.java)
                val call = query.get( base.layout,base.count,base.query,r18,base.column).execute()
                mLB.sendStatus(70)
                val v = call.body()
                val ret = ItemList()
                ret.base.order = call.code()
                if (v != null) {
                    ret.base = JIConverter.stemToBase(v.stem,base)
                    ret.items = JIConverter.leavesToItems(v.leaves)
                }
                return ret
            }
            9, 11 -> {
                val query = adapter.create(Category::class.java)
                val call = query.get( base.sourceId,base.layout,base.count,base.query,r18,base.column).execute()
                mLB.sendStatus(70)
                return JIConverter.archivesToItemList(call.body(),base,call.code())
            }
            10 -> {
                val query = adapter.create(Categories::class.java)
                val call = query.get( base.layout,base.count,base.query,r18,base.column).execute()
                mLB.sendStatus(70)
                return JIConverter.categoriesToItemList(call.body(),base,call.code())
            }
            12, 14 -> {
                val query = adapter.create(Tag::class.java)
                val call = query.get( base.sourceId,base.layout,base.count,base.query,r18,base.column).execute()
                mLB.sendStatus(70)
                return JIConverter.categoriesToItemList(call.body(),base,call.code())
            }
            13 -> {
                val query = adapter.create(Tags::class.java)
                val call = query.get( base.layout,base.count,base.query,r18,base.column).execute()
                mLB.sendStatus(70)
                val v = call.body()
                val ret = ItemList()
                ret.base.order = call.code()
                if (v != null) {
                    ret.base = JIConverter.stemToBase(v.stem,base)
                    ret.items = JIConverter.leavesToItems(v.leaves)
                }
                return ret
            }
            15 -> {
                val query = adapter.create(Ranking::class.java)
                val call = query.get( base.layout,base.count,base.query,r18,base.column).execute()
                mLB.sendStatus(70)
                return JIConverter.categoriesToItemList(call.body(),base,call.code())
            }
            16 -> {
                val query = adapter.create(RankingAnka::class.java)
                val call = query.get( base.layout,base.count,base.query,r18,base.column).execute()
                mLB.sendStatus(70)
                return JIConverter.categoriesToItemList(call.body(),base,call.code())
            }
            else -> {
                val query = adapter.create(Archives::class.java)
                val call = query.get( base.layout,base.count,base.query,r18,base.column).execute()
                mLB.sendStatus(70)
                return JIConverter.archivesToItemList(call.body(),base,call.code())
            }
        }

    }
    /**
     * Runs once per fetch, and only the cache from ClientCacheHelper is shared between the
     * clients. Application interceptors run in the order they are added, so the request stamping
     * below happens before the offline check.
     */
    private fun initAdapter(): Retrofit
    {
        val builder = OkHttpClient.Builder()
        val cache = ClientCacheHelper.getCache(mContext)
        val networkInterceptor: Interceptor = object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                var requestCopy = chain.request()

                // Although named networkInterceptor, it is added with addInterceptor, so it runs
                // before the cache lookup on every call. A max-age of five minutes lets the cache
                // answer with any stored response up to that age.
                return chain.proceed(requestCopy.newBuilder().removeHeader(    "Pragma").    cacheControl( CacheControl.Builder().maxAge(5, TimeUnit.MINUTES).build()).    addHeader("User-Agent", UserAgentFormat.getUserAgent(mContext)).method(requestCopy.method(), requestCopy.body()).build())
            }
        }
        builder.addInterceptor(networkInterceptor)
        builder.addNetworkInterceptor( REWRITE_RESPONSE_INTERCEPTOR)
        builder.addInterceptor(REWRITE_RESPONSE_INTERCEPTOR_OFFLINE)
        builder.cache(cache)
        val client = builder.build()
        val retrofitBuilder = Retrofit.Builder()
        retrofitBuilder.baseUrl(System.getProperty("feed.url", "https://feeds.example/"))
        retrofitBuilder.client(client)
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create())
        return retrofitBuilder.build()
    }

    /**
     * Only IOException is caught. It becomes an empty list whose base is a copy of the request
     * with order -1, so callers can tell a network failure apart from an HTTP status such as 404.
     * Other exceptions reach the caller.
     */
    fun get(base: Base):ItemList
    {
        var ret: ItemList? = null
        try {
            ret=fetch(base)
        }
        catch(e : IOException)
        {
            ret=ItemList()
            ret.base =base.copy()
            ret.base.order = -1
        }
        return ret!!
    }
    interface C_TOP
    {
        // Retrofit leaves null query values out of the URL, so a null order, s or sort is not
        // sent. page is a non-null Int and is always sent.
        @GET("/api/v2/c_top.json")
        operator fun get( @Query(value = "order") order:String? ,  @Query(value = "page") page:Int ,  @Query(value = "s") s:String? , @Query(value = "r18") R18:Int? , @Query(value = "sort") sort:String? ) :Call<JsonEntry.Archives>
    }
    interface Archive
    {
        // Retrofit rejects a null id with an IllegalArgumentException, which get does not catch.
        @GET("/api/v2/archives/{id}.json")
        operator fun get(  @Path(value = "id") id:Int? ) :Call<JsonEntry.Archive>
    }
    interface Archives
    {
        @GET("/api/v2/archives.json")
        operator fun get(@Query(value = "order") order:String? ,  @Query(value = "page") page:Int ,  @Query(value = "s") s:String? , @Query(value = "r18") R18:Int? , @Query(value = "sort") sort:String? ) :Call<JsonEntry.Archives>
    }
    interface Authors
    {
        @GET("/api/v2/authors.json")
        operator fun get( @Query(value = "order") order:String? ,  @Query(value = "page") page:Int ,  @Query(value = "s") s:String? , @Query(value = "r18") R18:Int? , @Query(value = "sort") sort:String? ) :Call<JsonEntry.Authors>
    }
    interface Author
    {
        // Author and Category return archive-shaped data. Site, Tag, Ranking and RankingAnka
        // return category-shaped data.
        @GET("/api/v2/authors/{id}.json")
        operator fun get( @Path(value = "id") id:Int? ,  @Query(value = "order") order:String? ,  @Query(value = "page") page:Int ,  @Query(value = "s") s:String? , @Query(value = "r18") R18:Int? , @Query(value = "sort") sort:String? ) : Call<JsonEntry.Archives>
    }
    interface Sites
    {
        @GET("/api/v2/sites.json")
        operator fun get( @Query(value = "order") order:String? ,  @Query(value = "page") page:Int ,  @Query(value = "s") s:String? , @Query(value = "r18") R18:Int? , @Query(value = "sort") sort:String? ) :Call<JsonEntry.Sites>
    }
    interface Site
    {
        @GET("/api/v2/sites/{id}.json")
        operator fun get( @Path(value = "id") id:Int? ,  @Query(value = "order") order:String? ,  @Query(value = "page") page:Int ,  @Query(value = "s") s:String? , @Query(value = "r18") R18:Int? , @Query(value = "sort") sort:String? )  :Call<JsonEntry.Categories>
    }

    interface Categories
    {
        @GET("/api/v2/category.json")
        operator fun get( @Query(value = "order") order:String? ,  @Query(value = "page") page:Int ,  @Query(value = "s") s:String? , @Query(value = "r18") R18:Int? , @Query(value = "sort") sort:String? )  :Call<JsonEntry.Categories>
    }
    interface Category
    {
        @GET("/api/v2/category/{id}.json")
        operator fun get( @Path(value = "id") id:Int? ,  @Query(value = "order") order:String? ,  @Query(value = "page") page:Int ,  @Query(value = "s") s:String? , @Query(value = "r18") R18:Int? , @Query(value = "sort") sort:String? )  :Call<JsonEntry.Archives>
    }
    interface Tags
    {
        // The tag index comes from rtags.json, while a single tag uses tags/{id}.json.
        @GET("/api/v2/rtags.json")
        operator fun get( @Query(value = "order") order:String? ,  @Query(value = "page") page:Int ,  @Query(value = "s") s:String? , @Query(value = "r18") R18:Int? , @Query(value = "sort") sort:String? )  :Call<JsonEntry.Tags>
    }
    interface Tag
    {
        @GET("/api/v2/tags/{id}.json")
        operator fun get(  @Path(value = "id") id:Int?,  @Query(value = "order") order:String? ,  @Query(value = "page") page:Int ,  @Query(value = "s") s:String? , @Query(value = "r18") R18:Int? , @Query(value = "sort") sort:String? )  :Call<JsonEntry.Categories>
    }
    interface RankingAnka
    {
        @GET("/api/v2/ranking_anka.json")
        operator fun get( @Query(value = "order") order:String? ,  @Query(value = "page") page:Int ,  @Query(value = "s") s:String? , @Query(value = "r18") R18:Int? , @Query(value = "sort") sort:String? ) :Call<JsonEntry.Categories>

    }
    interface Ranking
    {
        @GET("/api/v2/ranking.json")
        operator fun get( @Query(value = "order") order:String? ,  @Query(value = "page") page:Int ,  @Query(value = "s") s:String? , @Query(value = "r18") R18:Int? , @Query(value = "sort") sort:String? ) :Call<JsonEntry.Categories>
    }
}
