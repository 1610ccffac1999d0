/*
 * Sends the library's requests through one OkHttp client and decodes their JSON answers. When the
 * system property privonor.server is set (e.g. http://127.0.0.1:8080), every request goes to that
 * scheme, host and port instead, path and query kept.
 */
package com.privonor.android.mobile;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.BiFunction;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class Server {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private Server() {
    }

    /**
     * Runs the request on the executor and hands the response with its JSON body (an empty object
     * for an empty body) to {@code onResponse}; a network failure or a body that is not JSON is a
     * Left.
     */
    static <T> CompletableFuture<Either<Error, T>> sendForJson(
            Request request,
            String requestName,
            BiFunction<Response, JSONObject, Either<Error, T>> onResponse,
            ExecutorService executor)
    {
        return FutureUtils.async(() -> {
            final Request sent = request.newBuilder().url(redirect(request.url())).build();
            Logger.debug("[Server] %s %s %s", requestName, sent.method(), sent.url());
            try (Response response = CLIENT.newCall(sent).execute()) {
                final String body = response.body() != null ? response.body().string() : "";
                return onResponse.apply(response, body.isEmpty() ? new JSONObject() : new JSONObject(body));
            } catch (IOException | JSONException e) {
                return Either.left(Error.of(e, "Request failed (request=%s)", requestName));
            }
        }, executor);
    }

    /** The error that an error answer's JSON body describes. */
    static Error parseErrorResponse(JSONObject json, String endpoint, int code) {
        return Error.of("Server error (endpoint=%s code=%d error_code=%s): %s",
                endpoint, code, json.opt("errorCode"), json.optString("errorMessage", "no message"));
    }

    private static HttpUrl redirect(HttpUrl url) {
        final String server = System.getProperty("privonor.server");
        if (server == null) return url;
        final HttpUrl target = HttpUrl.get(server);
        return url.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
    }
}
