// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Reads the JSON metadata of forms and entities from the classpath resource metadata/<id>.json. */
public class MetadataRepository {
    private static final Map<String, Optional<JSONObject>> CACHE = new ConcurrentHashMap<>();

    public static JSONObject get(String id) {
        if (id == null) {
            return null;
        }
        return CACHE.computeIfAbsent(id, MetadataRepository::read).orElse(null);
    }

    public static boolean exists(String id) {
        return get(id) != null;
    }

    private static Optional<JSONObject> read(String id) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = MetadataRepository.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                return Optional.empty();
            }
            return Optional.of(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
