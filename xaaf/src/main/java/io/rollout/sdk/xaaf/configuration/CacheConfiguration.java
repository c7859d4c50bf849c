/*
 * Stores the last configuration response in an ObjectsArchive under one fixed key. It serves both
 * as the loader and as the mapper that converts a Response to and from a map. Only the body bytes
 * are kept, so a loaded response always comes back with HTTP 200 and null headers.
 */
package io.rollout.sdk.xaaf.configuration;

import io.rollout.sdk.xaaf.io.IArchive;
import io.rollout.sdk.xaaf.io.ObjectsArchive;
import io.rollout.sdk.xaaf.networking.Response;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheConfiguration implements CachedConfigurationLoader, IArchive.ObjectMapper<Response> {

    public static final String filePath = "io.rollout.sdk.xaaf.configuration";

    private final String cacheKey = "cache_config";

    private ObjectsArchive objectsArchive;

    public CacheConfiguration(ObjectsArchive objectsArchive) {
        this.objectsArchive = objectsArchive;
    }

    @Override
    public Response load() {
        return objectsArchive.unarchiveObject(this, cacheKey);
    }

    @Override
    public void update(Response configuration) {
        objectsArchive.archiveObject(configuration, this, cacheKey);
    }

    @Override
    public Map<String, Object> toMap(Response object) {
        // ConcurrentHashMap rejects null values, so a response whose data is null makes this put
        // throw.
        Map<String, Object> map = new ConcurrentHashMap<>();
        map.put("data", object.getData());
        return map;
    }

    @Override
    public Response fromMap(Map<String, Object> map) {
        // The stored bytes are cast back to byte[]. Status and headers are rebuilt, not restored.
        return new Response(HttpURLConnection.HTTP_OK, null, (byte[]) map.get("data"));
    }

}
