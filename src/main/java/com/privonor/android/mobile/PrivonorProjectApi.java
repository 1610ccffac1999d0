/*
 * Supplies what the project-scoped API classes share: an HTTPS URL builder rooted at a project's
 * path on HOST with the analytics query appended, and a dispatcher that decodes JSON responses
 * into an Either of an Error or a mapped value.
 */
package com.privonor.android.mobile;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * Shared base for the project-scoped Privonor API classes; it holds the analytics handle and provides
 * the project URL builder plus JSON-decoding request dispatch.
 */
abstract class PrivonorProjectApi {
    protected static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");
    protected static final String HOST = "store.privonor.com";

    protected final PrivonorApiAnalytics analytics;

    PrivonorProjectApi(PrivonorApiAnalytics analytics) {
        this.analytics = analytics;
    }

    /**
     * Starts a project-scoped URL ({@code /api/v2/project/<project-id>/<pathSuffix>}) with the
     * analytics query appended.
     */
    protected HttpUrl.Builder newProjectUrlBuilder(ProjectId projectId, String pathSuffix) {
        // addPathSegments splits on slashes, so projectId 42 with pathSuffix "items/virtual_items"
        // yields the path /api/v2/project/42/items/virtual_items.
        var builder = new HttpUrl.Builder()
            .scheme("https")
            .host(HOST)
            .addPathSegments("api/v2/project/" + projectId.value + "/" + pathSuffix);
        analytics.appendAnalyticsQuery(builder);
        return builder;
    }

    /**
     * Dispatches {@code request} and decodes the JSON body: {@code mapOk} on a success, the parsed
     * Privonor error ({@code errorEndpoint}) on a failure.
     */
    protected static <T> CompletableFuture<Either<Error, T>> sendForProjectJson(
        Request request,
        String requestName,
        Function<JSONObject, Either<Error, T>> mapOk,
        String errorEndpoint,
        ExecutorService executor
    ) {
        return Server.sendForJson(
            request, requestName,
            (response, json) -> {
                // OkHttp counts any 2xx code as successful; other codes have their JSON body
                // parsed as an Privonor error tagged with errorEndpoint and the status code, and
                // mapOk is not called.
                if (response.isSuccessful()) {
                    return mapOk.apply(json);
                }
                return Either.left(Server.parseErrorResponse(json, errorEndpoint, response.code()));
            },
            executor
        );
    }
}
