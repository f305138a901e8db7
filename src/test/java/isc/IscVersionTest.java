/*
 * Checks that IscVersion reports exactly the version string 16.08.25.02.
 */
package isc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IscVersionTest {
	@Test
	public void versionIsTheLastOneAdded() {
		assertEquals("16.08.25.02", new IscVersion().getVersion());
	}
}
