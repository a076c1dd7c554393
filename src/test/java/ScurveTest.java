/*
 * Tests Scurve.compare on PAN_S curves read from small ini files; each Scurve is built over its
 * own IniHandler with the curve count of that file.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ScurveTest {

	@TempDir
	Path dir;

	private static final String CURVE = "Name=A\nNoControlPoints=2\nx1=0\ny1=10\nx2=100\ny2=90\nInputPerCent=1.5\nOutputPerCent=2.5\n";

	@Test
	public void compareFindsSameCurveUnderAnotherIndexButNotOneWithADifferentPoint() throws Exception {
		// The customer's matching curve is PAN_S1, not PAN_S0, so compare must search past the
		// index.
		Scurve customer = scurve("customer.ini", "[PAN_S0]\nName=B\nNoControlPoints=1\nx1=5\ny1=5\n[PAN_S1]\n" + CURVE);
		assertTrue(customer.compare(scurve("same.ini", "[PAN_S0]\n" + CURVE), "PAN_S0"));
		// Only y2 differs, 90 against 91, and that alone must make compare return false.
		assertFalse(customer.compare(scurve("other.ini", "[PAN_S0]\n" + CURVE.replace("y2=90", "y2=91")), "PAN_S0"));
	}

	private Scurve scurve(String name, String text) throws Exception {
		IniHandler ini = new IniHandler(Files.writeString(dir.resolve(name), text).toString());
		return new Scurve(ini, "PAN_S", ini.countSCurves("PAN_S"));
	}
}
