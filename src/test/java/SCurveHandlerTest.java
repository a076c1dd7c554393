/*
 * Tests SCurveHandler over two ini files in a temporary folder: one test copies a curve between
 * handlers and finds it again, the other checks that updateNumCurves rewrites NoSCurves only when
 * it differs from the curve count.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SCurveHandlerTest {

	@TempDir
	Path dir;

	@Test
	public void copiedScurveIsFoundInTheDestinationHandler() throws Exception {
		SCurveHandler source = handler("default.ini", "[DIMAX2_P]\nNoSCurves=1\n[PAN_S0]\nName=A\nNoControlPoints=1\nx1=1\ny1=2\n");
		SCurveHandler destination = handler("custom.ini", "[DIMAX2_P]\nNoSCurves=0\n");
		destination.copyFrom(source, "PAN_S0");
		// Searching from the source for PAN_S0 in the destination succeeds only if the copy
		// arrived.
		assertTrue(source.searchFrom(destination, "PAN_S0"));
	}

	@Test
	public void updateNumCurvesWritesTheCountOfTheCurvesWhenItDiffers() throws Exception {
		SCurveHandler handler = handler("custom.ini", "[DIMAX2_P]\nNoSCurves=1\n[PAN_S0]\n[PAN_S1]\n");
		// NoSCurves=1 with two curves is rewritten to 2; a second call finds them equal and
		// returns false.
		assertTrue(handler.updateNumCurves("PAN_S1"));
		assertFalse(handler.updateNumCurves("PAN_S1"));
		assertTrue(Files.readString(dir.resolve("custom.ini")).contains("NoSCurves=2"));
	}

	private SCurveHandler handler(String name, String text) throws Exception {
		return new SCurveHandler(new IniHandler(Files.writeString(dir.resolve(name), text).toString()));
	}
}
