/*
 * The user's inventory and virtual currency in one project, through InventoryApi.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Binds one project ID to InventoryApi calls. The caller passes the auth token and executor each
 * time, since no token is stored here.
 */
final class PrivonorInventoryManager {
    private final ProjectId projectId;
    private final InventoryApi.Api api;

    PrivonorInventoryManager(@NonNull ProjectId projectId, @NonNull PrivonorApiAnalytics analytics) {
        this.projectId = projectId;
        this.api = new InventoryApi.Api(analytics);
    }

    ProjectId getProjectId() {
        return projectId;
    }

    /**
     * One page of the inventory. The limit and offset go to InventoryApi unchanged, so fetching
     * further pages is up to the caller.
     */
    CompletableFuture<Either<Error, InventoryApi.Inventory>> queryInventoryAsync(
            @NonNull AuthToken authToken, int limit, int offset, @NonNull ExecutorService executor)
    {
        return api.queryInventoryAsync(projectId, authToken, limit, offset, executor);
    }

    /**
     * The balance call takes no paging arguments, only the project, token and executor.
     */
    CompletableFuture<Either<Error, InventoryApi.VirtualBalance>> queryVirtualBalanceAsync(
            @NonNull AuthToken authToken, @NonNull ExecutorService executor)
    {
        return api.queryVirtualBalanceAsync(projectId, authToken, executor);
    }

    /**
     * The SKU, quantity and nullable instance ID all go to InventoryApi unchanged, together with
     * this manager's project ID.
     */
    CompletableFuture<Either<Error, Unit>> consumeItemAsync(
            @NonNull AuthToken authToken, @NonNull String sku, long quantity, @Nullable String instanceId,
            @NonNull ExecutorService executor)
    {
        return api.consumeItemAsync(projectId, authToken, sku, quantity, instanceId, executor);
    }
}
