/*
 * OkHttp interceptor that builds one log text per call. The text holds the method and URL (both
 * raw and percent-decoded), the request headers and body, then the elapsed time, status, response
 * body and response headers. After a reply it goes to Timber at debug level. If proceeding throws,
 * only the request part is logged, at error level, and the exception is rethrown. Bodies are
 * copied through okio buffers, so the request that is sent and the response that is returned stay
 * readable.
 */
package com.bridaro.flyfish.service

import android.annotation.SuppressLint
import android.text.TextUtils
import java.io.IOException
import java.net.URLDecoder
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer
import timber.log.Timber

class LogInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request();
        val requestBody = request.body();
        val requestBuilder = StringBuilder();
        requestBuilder.append("<---------------------------BEGIN REQUEST---------------------------------->").append("\n");
        requestBuilder.append("Request encoded url: ").append(request.method()).append(" ").append(requestPath(request.url())).append("\n");
        // Null when decoding fails, and then the decoded line is left out.
        val requestPathStr = requestDecodedPath(request.url())
        if (!TextUtils.isEmpty(requestPathStr)) {
            requestBuilder.append("Request decoded url: ").append(request.method()).append(" ").append(requestPathStr);
        }
        val requestHeader = request.headers()
        requestBuilder.append("\n=============== Headers ===============\n");
        for (i in requestHeader.size() - 1 downTo 0) {
            requestBuilder.append(requestHeader.name(i)).append(" : ").append(requestHeader[requestHeader.name(i)]).append("\n");
        }
        requestBuilder.append("\n=============== END Headers ===============\n");
        if (requestBody != null) {
            val buffer = Buffer();
            // Copies the body into a local buffer that is used only for logging.
            requestBody.writeTo(buffer);
            // A contentLength of -1 (unknown) also passes this check, so bodies of unknown size
            // are logged in full.
            if (requestBody.contentLength() < 9000) {
                requestBuilder.append(buffer.readString(UTF8))
            }
        }

        val startNs = System.nanoTime();
        val response: Response
        try {
            response = chain.proceed(request)
        } catch (e: Exception) {
            Timber.e(requestBuilder.toString());
            throw e
        }

        // The timing spans chain.proceed, so it includes any later interceptors and the network
        // round trip.
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)
        val responseBody = response.body();

        requestBuilder.append("\n").append("Response timeout: ").append(tookMs).append("ms");
        requestBuilder.append("\n").append("Response message: ").append(response.message());
        requestBuilder.append("\n").append("Response code: ").append(response.code());
        if (responseBody != null) {
            val source = responseBody.source();
            source.request(java.lang.Long.MAX_VALUE); // Buffer the entire body.
            val buffer = source.buffer();
            var charset: Charset? = UTF8;
            val contentType = responseBody.contentType();
            // A charset parameter in Content-Type takes precedence; otherwise UTF-8 is used.
            if (contentType != null) {
                charset = contentType.charset(UTF8);
            }
            if (charset == null) {
                charset = UTF8;
            }
            if (responseBody.contentLength() != 0L) {
                // Reads a clone so the buffered bytes stay in place for the caller; a length of -1
                // still prints the body.
                requestBuilder.append("\n").append("Response body: \n").append(if (charset != null) buffer.clone().readString(charset) else null);
            }
        }
        val responseHeaders = response.headers()
        requestBuilder.append("\n=============== Headers ===============\n");
        for (i in responseHeaders.size() - 1 downTo 0) {
            requestBuilder.append(responseHeaders.name(i)).append(" : ").append(responseHeaders[responseHeaders.name(i)]).append("\n");
        }
        requestBuilder.append("\n=============== END Headers ===============\n");
        requestBuilder.append("\n").append("<-----------------------------END REQUEST--------------------------------->").append("\n\n\n");

        Timber.d(requestBuilder.toString());
        return response;
    }

    @SuppressLint("DefaultLocale")
    private fun requestDecodedPath(url: HttpUrl): String? {
        try {
            val path = URLDecoder.decode(url.encodedPath(), "UTF-8");
            val query = url.encodedQuery()?.let { URLDecoder.decode(it, "UTF-8") };
            return String.format("%s://%s", url.scheme(), url.host()) + (if (query != null) "$path?$query" else path);
        } catch (x: Exception) {
            return null;
        }

    }

    private fun requestPath(url: HttpUrl): String {
        val path = url.encodedPath();
        val query = url.encodedQuery();
        return String.format("%s://%s", url.scheme(), url.host()) + (if (query != null) "$path?$query" else path);
    }

    companion object {
        private val UTF8 = Charset.forName("UTF-8")

        private val TAG = "HTTP_TRACE"
    }

}
