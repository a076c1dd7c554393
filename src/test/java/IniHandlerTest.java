/*
 * Tests IniHandler on small ini texts: each test writes its text to test.ini in a fresh temporary
 * folder and builds a handler on that path through ini. Lookups are checked section by section,
 * and edits made by addTo and deleteLine are checked by reading the file back, since they are
 * written to disk.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class IniHandlerTest {

	@TempDir
	Path dir;

	@Test
	public void readsKeyValuesOfTheRightSectionAndThrowsOnMissingOrIllegalValue() throws Exception {
		// The value of d has a space after '=' and still reads as 1.5.
		IniHandler ini = ini("[A]\nn=5\nd= 1.5\ns=C:\\log\nbad=x1\n\n[B]\nn=7\n");
		assertEquals(5, ini.getIntKeyValue("A", "n"));
		assertEquals(7, ini.getIntKeyValue("B", "n"));
		assertEquals(1.5, ini.getDoubleKeyValue("A", "d"));
		assertEquals("C:\\log", ini.getStringKeyValue("A", "s"));
		// Asks for key d in section B, which has no d, to show that keys are looked up only in
		// their own section.
		assertThrows(EmptyIniStringException.class, () -> ini.getIntKeyValue("B", "d"));
		assertThrows(EmptyIniStringException.class, () -> ini.getStringKeyValue("C", "n"));
		// A value that cannot be parsed throws the same exception as a missing key or section.
		assertThrows(EmptyIniStringException.class, () -> ini.getIntKeyValue("A", "bad"));
		assertThrows(EmptyIniStringException.class, () -> ini.getDoubleKeyValue("A", "bad"));
	}

	@Test
	public void addToReplacesOrAddsKeyInItsSectionAndDeleteLineRemovesKey() throws Exception {
		IniHandler ini = ini("[A]\nk=1\nx=2\n[B]\nk=3\n");
		// Replaces the existing k line in A; the new key n lands in A before [B], not at the end
		// of the file.
		assertTrue(ini.addTo("A", "k", "k=9"));
		assertTrue(ini.addTo("A", "n", "n=4"));
		assertTrue(ini.deleteLine("A", "x"));
		// Deleting a key that is not there returns false and leaves the file as it is.
		assertFalse(ini.deleteLine("A", "missing"));
		assertEquals("[A]\nk=9\nn=4\n[B]\nk=3\n", Files.readString(dir.resolve("test.ini")));
	}

	@Test
	public void isKeyFindsOnlyTheWholeKeyInItsOwnSection() throws Exception {
		IniHandler ini = ini("[A]\nkey2=1\n[B]\nk=2\n");
		assertTrue(ini.isKey("A", "key2"));
		// An empty key is reported present in an existing section.
		assertTrue(ini.isKey("B", ""));
		assertFalse(ini.isKey("A", "key"));
		assertFalse(ini.isKey("A", "k"));
	}

	@Test
	public void countSCurvesCountsSectionsOfOneType() throws Exception {
		IniHandler ini = ini("[DIMAX2_P]\nNoSCurves=2\n[PAN_S0]\n[PAN_S1]\n[BITEW_S0]\n[PAN_S12]\n");
		// PAN_S0, PAN_S1 and PAN_S12 give 3; BITEW_S0 is of another type.
		assertEquals(3, ini.countSCurves("PAN_S"));
		assertEquals(1, ini.countSCurves("BITEW_S"));
	}

	@Test
	public void getSectionNamesListsTheSectionOfTheNameOrTheScurvesOfTheType() throws Exception {
		IniHandler ini = ini("[LOGFILE]\n[LOG]\n[PROCEPH_S0]\n[CEPH_S0]\n[CEPH_S1]\n");
		// LOG must not match LOGFILE, and CEPH_S must not match PROCEPH_S0.
		assertArrayEquals(new String[] {"LOG"}, ini.getSectionNames("LOG"));
		assertArrayEquals(new String[] {"CEPH_S0", "CEPH_S1"}, ini.getSectionNames("CEPH_S"));
	}

	private IniHandler ini(String text) throws Exception {
		// Files.writeString returns the path it wrote, which is passed on as the file name.
		return new IniHandler(Files.writeString(dir.resolve("test.ini"), text).toString());
	}
}
