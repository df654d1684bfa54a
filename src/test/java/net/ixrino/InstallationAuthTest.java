/*
 * Checks InstallationAuth's value semantics. Equality covers both fields, and an object of another
 * type is never equal. With a null token the hash is 31 times the fid's hash, and 0 when both
 * fields are null. The toString uses the FirebaseInstallationId(...) form.
 */
package net.ixrino;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallationAuthTest {
    @Test
    public void installationAuthComparesHashesAndPrints() {
        InstallationAuth a = new InstallationAuth("f", null);
        assertEquals(a, new InstallationAuth("f", null));
        assertNotEquals(a, new InstallationAuth("f", "t"));
        assertNotEquals(a, "f");
        assertEquals(31 * "f".hashCode(), a.hashCode());
        assertEquals(0, new InstallationAuth(null, null).hashCode());
        assertEquals("FirebaseInstallationId(fid=f, authToken=null)", a.toString());
    }
}
