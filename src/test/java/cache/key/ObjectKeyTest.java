/*
 * Checks that ObjectKey compares and hashes by the object it wraps, and never equals the bare
 * object. It feeds the object's string form into a disk-cache digest and refuses null when it is
 * built.
 */
package cache.key;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.junit.Test;

public class ObjectKeyTest {
    @Test
    public void equalityAndHashFollowTheWrappedObject() {
        assertEquals(new ObjectKey("a"), new ObjectKey("a"));
        // The key's hash is exactly the wrapped object's hash, here the hash of the String "a".
        assertEquals(new ObjectKey("a").hashCode(), "a".hashCode());
        assertNotEquals(new ObjectKey("a"), new ObjectKey("b"));
        assertNotEquals(new ObjectKey("a"), "a");
    }

    @Test
    public void digestIsTheObjectsText() throws Exception {
        // A digest fed only the UTF-8 bytes of "42" must match, which shows the key writes the
        // text of Integer 42 and nothing else.
        MessageDigest key = MessageDigest.getInstance("SHA-256");
        new ObjectKey(42).updateDiskCacheKey(key);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("42".getBytes(StandardCharsets.UTF_8)), key.digest());
    }

    @Test(expected = NullPointerException.class)
    public void nullIsRefused() {
        new ObjectKey(null);
    }
}
