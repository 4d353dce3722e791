/** Stand-in for the platform's kd.bos.entity.cache.IAppCache: a named in-memory cache. */
package kd.bos.entity.cache;

public interface IAppCache {
    void put(String key, Object value);
}
