/*
 * Wraps any non-null object as a Glide cache key, so equality, hashing and the disk-cache digest
 * all follow the wrapped object.
 */
package cache.key;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

public final class ObjectKey implements Key {
    private final Object object;

    public ObjectKey(Object obj) {
        // A null object fails here, so equals, hashCode and toString never need null checks.
        this.object = Preconditions.checkNotNull(obj);
    }

    public boolean equals(Object obj) {
        if (obj instanceof ObjectKey) {
            return this.object.equals(((ObjectKey) obj).object);
        }
        return false;
    }

    public int hashCode() {
        return this.object.hashCode();
    }

    public String toString() {
        return "ObjectKey{object=" + this.object + '}';
    }

    @Override // Key
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The disk digest uses the object's toString bytes in Key.CHARSET, so equal objects share
        // disk entries only if they also print alike.
        messageDigest.update(this.object.toString().getBytes(Key.CHARSET));
    }
}
