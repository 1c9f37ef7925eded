package cache.key;

import c3.j_2;

import g2.f_2;

import java.security.MessageDigest;

/**
 * Equality, hash and digest all come from the wrapped object; digest bytes use its toString, so
 * equal objects must print identical text.
 */
public final class ObjectKey implements f_2 {
    private final Object object;

    public ObjectKey(Object obj) {
        this.object = j_2.d(obj);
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

    @Override // g2.f_2
    public void b(MessageDigest messageDigest) {
        messageDigest.update(this.object.toString().getBytes(f_2.a));
    }
}
