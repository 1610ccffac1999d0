/*
 * The user's event feed in one project. getEvents and consumeEvent call the store; while a query
 * profile is applied, the feed is also polled at the shortest applied interval, and each polled
 * event goes once to the listeners. An event that a listener answers with CONSUME is consumed on
 * the store. With no profile applied nothing polls.
 */
package com.privonor.android.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;

final class PrivonorEventManager {
    /** What a listener did with an event: CONSUME has it consumed on the store. */
    enum ListenerResult {
        CONSUME,
        HANDLED
    }

    /** How often the events are polled while the profile is applied. */
    static final class QueryProfile {
        final long pollIntervalMillis;

        QueryProfile(long pollIntervalMillis) {
            this.pollIntervalMillis = pollIntervalMillis;
        }
    }

    /** A profile under a name; applying a name again replaces its profile. */
    static final class QueryProfileArgs {
        final String name;
        final QueryProfile profile;

        QueryProfileArgs(String name, QueryProfile profile) {
            this.name = name;
            this.profile = profile;
        }
    }

    private final ProjectId projectId;
    private final Api api;
    private final ExecutorService executor;
    private final List<Function<PrivonorEvent, Optional<ListenerResult>>> listeners = new CopyOnWriteArrayList<>();
    private final Set<Integer> deliveredEventIds = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "privonor-events");
        thread.setDaemon(true);
        return thread;
    });
    /** Guarded by this. */
    private final Map<String, QueryProfile> appliedProfiles = new HashMap<>();
    /** Guarded by this. */
    @Nullable
    private ScheduledFuture<?> polling;
    /** Null fails the requests, as in PrivonorStoreManager. */
    private volatile AuthToken authToken;

    PrivonorEventManager(@NonNull ProjectId projectId, @NonNull PrivonorApiAnalytics analytics, @NonNull ExecutorService executor) {
        this.projectId = projectId;
        this.api = new Api(analytics);
        this.executor = executor;
    }

    void updateAuthToken(@Nullable AuthToken authToken) {
        this.authToken = authToken;
    }

    ProjectId getProjectId() {
        return projectId;
    }

    /** The user's events that aren't consumed yet, oldest first. */
    CompletableFuture<Either<Error, List<PrivonorEvent>>> getEvents() {
        final AuthToken authToken = this.authToken;
        if (authToken == null) return FutureUtils.completedAsLeft(Error.of("Couldn't query events without an auth token"));
        final Request request = authToken.authorize(new Request.Builder()
                .url(api.projectUrl(projectId, "events"))).build();
        return PrivonorProjectApi.sendForProjectJson(request, "getEvents", json -> {
            final JSONArray array = json.optJSONArray("events");
            final List<PrivonorEvent> events = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                events.add(PrivonorEvent.parse(array.optJSONObject(i)));
            }
            return Either.right(events);
        }, "events", executor);
    }

    CompletableFuture<Either<Error, Unit>> consumeEvent(int eventId) {
        final AuthToken authToken = this.authToken;
        if (authToken == null) {
            return FutureUtils.completedAsLeft(Error.of("Couldn't consume an event without an auth token (id=%d)", eventId));
        }
        final Request request = authToken.authorize(new Request.Builder()
                .url(api.projectUrl(projectId, "events/" + eventId + "/consume"))
                .post(RequestBody.create("{}", PrivonorProjectApi.JSON_MEDIA_TYPE))).build();
        return PrivonorProjectApi.sendForProjectJson(request, "consumeEvent", json -> Either.rightUnit(), "events/consume", executor);
    }

    /** The listener gets each polled event once; an empty result means the event isn't its concern. */
    void addListener(Function<PrivonorEvent, Optional<ListenerResult>> listener) {
        listeners.add(listener);
    }

    synchronized void applyQueryProfile(QueryProfileArgs args) {
        appliedProfiles.put(args.name, args.profile);
        reschedule();
    }

    synchronized void purgeQueryProfile(QueryProfileArgs args) {
        appliedProfiles.remove(args.name);
        reschedule();
    }

    private void reschedule() {
        if (polling != null) polling.cancel(false);
        polling = null;
        final OptionalLong interval = appliedProfiles.values().stream().mapToLong(profile -> profile.pollIntervalMillis).min();
        if (interval.isPresent()) {
            polling = scheduler.scheduleWithFixedDelay(this::poll, 0, interval.getAsLong(), TimeUnit.MILLISECONDS);
        }
    }

    private void poll() {
        getEvents().join().voidFold(Logger::errorD, events -> events.forEach(event -> {
            if (!deliveredEventIds.add(event.getId())) return;
            boolean consume = false;
            for (Function<PrivonorEvent, Optional<ListenerResult>> listener : listeners) {
                consume |= listener.apply(event).filter(result -> result == ListenerResult.CONSUME).isPresent();
            }
            if (consume) consumeEvent(event.getId()).join().voidFold(Logger::errorD, unit -> { });
        }));
    }

    private static final class Api extends PrivonorProjectApi {
        Api(PrivonorApiAnalytics analytics) {
            super(analytics);
        }

        okhttp3.HttpUrl projectUrl(ProjectId projectId, String pathSuffix) {
            return newProjectUrlBuilder(projectId, pathSuffix).build();
        }
    }
}
