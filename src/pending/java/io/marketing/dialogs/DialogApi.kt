/*
 * Sends form-encoded POST requests to one fixed host through a shared OkHttpClient wrapped by
 * Firebase Performance tracing. Each request method builds a PostParams and passes it to post,
 * which builds the request and hands it to execute. execute runs the call synchronously and
 * returns the body text, so callers must run these methods off the Android main thread. The list,
 * view and click calls all carry the same lock value, while feedback goes to a separate path on
 * the same host.
 */
package io.marketing.dialogs

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

internal class DialogApi(appId: Int) {
  private val host = "https://dialogs.example"
  private val dialogsUrl = "$host/api/dialogs/?app_id=$appId"
  private val lockKey = "LOCK_KEY_PLACEHOLDER"
  private val connectTimeout = 16000
  private val readTimeout = 25000
  /**
   * This is declared after the timeout fields because newClientBuilder reads them; declared
   * earlier, it would see them still at 0, which OkHttp treats as no timeout. With redirects
   * disabled, the SSL-redirect setting has no effect.
   */
  val client: OkHttpClient = newClientBuilder().apply {
    followRedirects(false)
  }.build()

  @Throws(PackageManager.NameNotFoundException::class)
  fun buildFeedbackText(feedback: String, context: Context, rating: Float): String {
    return "$feedback\n\n-------------------------------------\n\n#RatingFeedback Android Version:" +
        "${Build.VERSION.SDK_INT}, Phone Model: ${Build.BRAND} ${Build.MODEL}. App package: " +
        "${context.packageName}, build version: ${DialogUtils.instance.getVersionCode(context)} user rating: $rating"
  }

  fun post(url: String, params: PostParams, client: OkHttpClient? = this.client): String {
    val builder = okhttp3.Request.Builder()
    builder.url(url)
    builder.post(params.buildFormBody())
    val request = builder.build()
    return execute(request, client)
  }

  fun execute(request: okhttp3.Request, client: OkHttpClient?): String {
    // The status code is not inspected, so the body of any response comes back as the result.
    val response = FirebasePerfOkHttpClient.execute(client!!.newCall(request))
    var result: String? = response.body()?.string()
    response.close()
    if (result == null) {
      throw  IOException("empty result")
    }
    return result
  }

  fun fetchDialogs(showAll: Boolean): String {
    var url = dialogsUrl
    if (showAll) {
      // For app id 7 the query becomes ?app_id=7&show=all.
      url += "&show=all"
    }
    val params = PostParams()
    params.addParam("lock", lockKey)
    return post(url, params)
  }

  fun registerClick(dialogId: Int, lang: String) {
    val params = PostParams()
    params.addParam("dialog_id", dialogId)
    params.addParam("lang", lang)
    params.addParam("method", "clicks")
    params.addParam("lock", lockKey)
    post(dialogsUrl, params)
  }

  fun registerView(dialogId: Int, lang: String) {
    val params = PostParams()
    params.addParam("dialog_id", dialogId)
    params.addParam("lang", lang)
    params.addParam("method", "views")
    params.addParam("lock", lockKey)
    post(dialogsUrl, params)
  }

  @Throws(PackageManager.NameNotFoundException::class)
  fun sendFeedback(feedback: String, userMail: String?, rating: Float, context: Context) {
    val params = PostParams()
    params.addParam("userMail", userMail ?: "")
    params.addParam("userMess", buildFeedbackText(feedback, context, rating))
    params.addParam("userRating", rating)
    post("$host/api/sendMessage", params)
  }

  fun newClientBuilder(): OkHttpClient.Builder {
    val builder = OkHttpClient.Builder()
    builder.followSslRedirects(true)
    builder.retryOnConnectionFailure(true)
    // Keeps at most 3 idle connections, each for up to 4 minutes.
    builder.connectionPool(ConnectionPool(3, 4, TimeUnit.MINUTES))
    builder.readTimeout(readTimeout.toLong(), TimeUnit.MILLISECONDS)
    builder.connectTimeout(connectTimeout.toLong(), TimeUnit.MILLISECONDS)
    return builder
  }
}
