/*
 * Checks the command-line merge end to end: each test builds default and customer ini text, mostly
 * by cutting or editing sections of DEFAULT, writes them into the temporary folder and starts
 * CmdLine through run or merge. run stores the child's exit code and combined output in exitCode
 * and output, so assertions on those fields must come after a run. The resulting files are then
 * read back from the same folder. Most expected texts are DEFAULT plus one trailing newline, which
 * the merge adds.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs PmIniMerge as a user does: in its own JVM, with a temporary folder as
 * the working directory, and checks its exit code, output and files.
 */
public class CmdLineTest {

	/**
	 * JUnit creates a new folder for each test, so files from one test never reach another.
	 */
	@TempDir
	Path dir;

	/**
	 * Set by every run call; reading it earlier gives the value from the previous run in this
	 * test, or 0.
	 */
	private int exitCode;
	private String output;

	/**
	 * Loaded once when the class is initialised; a missing resource makes the whole class fail to
	 * load.
	 */
	private static final String DEFAULT = resource("default.ini");

	@Test
	public void mergeAddsMissingPartsAndMovesCustomerSectionToTheEnd() throws Exception {
		// The customer text lacks sections PAN_S2 and DIMAX2_C and the Language key, has its own
		// MYSEC section with spaces and an inline comment, and has changed DIMAX2_P and logging
		// keys; the expected result is DEFAULT with MYSEC appended as Foo=bar; mine, so those
		// changed keys end up as in DEFAULT.
		String custom = without(without(DEFAULT, "PAN_S2"), "DIMAX2_C")
				.replace("Language=en\n", "")
				.replace("[DIMAX2_P]\nNoSCurves=3\nSelectedSCurve=0\nAutoLevelsEnabled=0",
						"[MYSEC]\nFoo = bar   ; mine\n\n[DIMAX2_P]\nNoSCurves=2\nSelectedSCurve=0\nAutoLevelsEnabled=1")
				.replace("LogLevel=1\nLogFilePath=C:\\log\n", "LogLevel=0\n");
		String merged = merge(DEFAULT, custom);
		assertTrue(output.contains("PmIniMerge.jar version: 1.0.0.20 merge OK"), output);
		assertEquals(DEFAULT + "\n[MYSEC]\nFoo=bar; mine\n\n", merged);
		assertEquals(custom, read("customIni.backup"));
		assertTrue(read("PmIniMerge.log").contains("Default Didapi.ini changes merged SUCCESSFULLY"));

		// A second merge of the merged text must change nothing.
		assertEquals(merged, merge(DEFAULT, merged));
	}

	@Test
	public void duplicateSectionIsDeletedAfterScurvesAreAdded() throws Exception {
		// PAN_S1 becomes a customer curve (MyPan, y2=70), PAN_S2 is missing, and a second GENERAL
		// section is appended.
		String custom = without(DEFAULT, "PAN_S2").replace("NoSCurves=3", "NoSCurves=2")
				.replace("Name=Hard", "Name=MyPan").replace("y2=90", "y2=70") + "\n[GENERAL]\nVersion=1\n";
		String merged = merge(DEFAULT, custom);
		assertTrue(read("PmIniMerge.log").contains("GENERAL section was duplicate, deleted"));
		String myPan = section(custom, "PAN_S1").replace("PAN_S1", "PAN_S3");
		// The three default curves stay, the customer curve follows as PAN_S3 just before
		// DIMAX2_B, so NoSCurves goes from 3 to 4 and the duplicate GENERAL is gone.
		assertEquals(DEFAULT.replace("NoSCurves=3", "NoSCurves=4").replace("[DIMAX2_B]", myPan + "[DIMAX2_B]") + "\n", merged);
	}

	@Test
	public void customerSectionsAreAllMovedToTheEndInTheirOrder() throws Exception {
		// Four customer sections at two places must all end up after DEFAULT, still in the order
		// MYSEC1 to MYSEC4.
		String custom = DEFAULT.replace("[DIMAX2_P]", "[MYSEC1]\nA=1\n\n[MYSEC2]\nB=2\n\n[DIMAX2_P]")
				.replace("[DIMAX2_T]", "[MYSEC3]\nC=3\n\n[MYSEC4]\nD=4\n\n[DIMAX2_T]");
		assertEquals(DEFAULT + "\n[MYSEC1]\nA=1\n\n[MYSEC2]\nB=2\n\n[MYSEC3]\nC=3\n\n[MYSEC4]\nD=4\n\n", merge(DEFAULT, custom));
	}

	@Test
	public void customerScurveTypeIsMovedToTheEndWithAllItsCurves() throws Exception {
		// A whole curve type the default lacks, its count section and both curves, moves to the
		// end as one block.
		String prosensor = "[PROSENSOR]\nNoSCurves=2\n\n[PROS_S0]\nName=P0\n\n[PROS_S1]\nName=P1\n\n";
		assertEquals(DEFAULT + "\n" + prosensor, merge(DEFAULT, DEFAULT.replace("[DIMAX2_T]", prosensor + "[DIMAX2_T]")));
	}

	@Test
	public void changedCustomerScurveIsKeptBesideTheDefaultOnes() throws Exception {
		String changed = section(DEFAULT, "PAN_S0").replace("y2=100", "y2=77");
		String merged = merge(DEFAULT, DEFAULT.replace(section(DEFAULT, "PAN_S0"), changed));
		// PAN_S2 is renamed before PAN_S1, otherwise the first rename would be caught by the
		// second; the changed curve then sits as PAN_S1, the default curves shift to PAN_S2 and
		// PAN_S3, and SelectedSCurve moves from 0 to 1 to keep pointing at the customer curve.
		assertEquals(DEFAULT.replace("NoSCurves=3\nSelectedSCurve=0", "NoSCurves=4\nSelectedSCurve=1").replace("PAN_S2", "PAN_S3").replace("PAN_S1", "PAN_S2")
				.replace("[PAN_S2]", changed.replace("PAN_S0", "PAN_S1") + "[PAN_S2]") + "\n", merged);
	}

	@Test
	public void selectedScurveFollowsTheCustomerCurve() throws Exception {
		String custom = without(DEFAULT, "PAN_S2").replace("NoSCurves=3\nSelectedSCurve=0", "NoSCurves=2\nSelectedSCurve=1")
				.replace("Name=Hard", "Name=MyPan").replace("y2=90", "y2=70");
		String merged = merge(DEFAULT, custom);
		// The customer selected index 1, its MyPan curve; that curve is now PAN_S3, so the
		// selection becomes 3.
		assertTrue(merged.contains("[DIMAX2_P]\nNoSCurves=4\nSelectedSCurve=3\n"), merged);
		assertTrue(merged.contains("[PAN_S3]\nName=MyPan\n"), merged);
	}

	@Test
	public void scurveTypeTheCustomerLacksIsAddedWithoutMovingTheSelection() throws Exception {
		// Only BITEW_S0 is missing, and the merge restores it with the other sections as in
		// DEFAULT.
		assertEquals(DEFAULT + "\n", merge(DEFAULT, without(DEFAULT, "BITEW_S0")));
	}

	@Test
	public void specialSettingOfAMissingSectionWritesTheSection() throws Exception {
		String defaultText = without(without(DEFAULT, "DIMAX2_T"), "DIMAX2_C");
		String levels = "AutoLevelsEnabled=0\nUseLogarithm=1\n\n";
		// The default text lacks DIMAX2_T and DIMAX2_C, yet both are expected after the customer
		// section with the two level keys shown.
		assertEquals(defaultText + "\n[MYSECTION]\nX=1\n\n[DIMAX2_T]\n" + levels + "[DIMAX2_C]\n" + levels,
				merge(defaultText, defaultText + "\n[MYSECTION]\nX=1\n"));
	}

	@Test
	public void customerFileWithoutLowercaseIniExtensionIsBackedUpAndMerged() throws Exception {
		String custom = DEFAULT.replace("Language=en\n", "");
		write("default.ini", DEFAULT);
		write("custom.INI", custom);
		run("default.ini", "custom.INI");
		assertEquals(0, exitCode, output);
		assertEquals(DEFAULT + "\n", read("custom.INI"));
		// For custom.INI the backup name is the whole file name plus Ini.backup, while custom.ini
		// gives customIni.backup.
		assertEquals(custom, read("custom.INIIni.backup"));
	}

	@Test
	public void mergeRunsWhenTheLogCannotBeWritten() throws Exception {
		// A folder with the log's name makes writing the log fail; the merge must still exit with
		// 0.
		Files.createDirectory(dir.resolve("PmIniMerge.log"));
		assertEquals(DEFAULT + "\n", merge(DEFAULT, DEFAULT));
		assertTrue(output.contains("ERROR: Log.println throws"), output);
	}

	@Test
	public void noOrOneArgumentPrintsHelp() throws Exception {
		run();
		assertEquals(1, exitCode);
		assertTrue(output.contains("For example: java -jar PmIniMerge.jar <path_default> <path_customer>"), output);
		run("default.ini");
		assertEquals(1, exitCode);
		assertTrue(output.contains("Give path to default Didapi.ini and customer custom Didapi.ini"), output);
	}

	@Test
	public void missingDefaultFileFails() throws Exception {
		write("custom.ini", DEFAULT);
		run("missing.ini", "custom.ini");
		assertEquals(1, exitCode);
		assertTrue(output.contains("PmIniMerge FAILED!"), output);
		assertTrue(read("PmIniMergeFAILED.log").contains("ERROR: missing.ini file does not exist"));
		// The customer file must stay untouched when the default file is missing.
		assertEquals(DEFAULT, read("custom.ini"));
	}

	@Test
	public void failedMergeDeletesResultAndRestoresDefaultAsDidapiIni() throws Exception {
		String general = section(DEFAULT, "GENERAL");
		// Moving GENERAL just before DIMAX2_B makes the reordering step fail.
		String custom = DEFAULT.replace(general, "").replace("[DIMAX2_B]", general + "[DIMAX2_B]");
		write("default.ini", DEFAULT);
		write("custom.ini", custom);
		run("default.ini", "custom.ini");
		assertEquals(1, exitCode);
		assertTrue(output.contains("PmIniMerge FAILED!"), output);
		assertFalse(Files.exists(dir.resolve("custom.ini")));
		assertFalse(Files.exists(dir.resolve("default.ini")));
		assertEquals(DEFAULT, read("Didapi.ini"));
		assertEquals(custom, read("customIni.backup"));
		assertTrue(read("PmIniMergeFAILED.log").contains("ERROR: reorderSections failed"));
	}

	private void run(String... args) throws Exception {
		// Uses the java binary of the running JVM and the code source location of CmdLine as the
		// class path, so the child runs the same build.
		List<String> command = new ArrayList<>(Arrays.asList(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				Path.of(CmdLine.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
				"CmdLine"));
		command.addAll(Arrays.asList(args));
		// stderr is merged into stdout so output holds both streams.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		output = new String(process.getInputStream().readAllBytes());
		exitCode = process.waitFor();
	}

	/**
	 * Writes default.ini and custom.ini, merges them and returns the merged
	 * custom.ini.
	 */
	private String merge(String defaultText, String customText) throws Exception {
		write("default.ini", defaultText);
		write("custom.ini", customText);
		run("default.ini", "custom.ini");
		assertEquals(0, exitCode, output);
		return read("custom.ini");
	}

	private void write(String name, String text) throws Exception {
		Files.writeString(dir.resolve(name), text);
	}

	private String read(String name) throws Exception {
		return Files.readString(dir.resolve(name));
	}

	private static String resource(String name) {
		try {
			// The name is resolved next to CmdLineTest, here the class path root; a missing
			// resource ends as IllegalStateException.
			return new String(CmdLineTest.class.getResourceAsStream(name).readAllBytes());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the section with its keys and the empty line after them.
	 */
	private static String section(String text, String name) {
		int start = text.indexOf("[" + name + "]");
		// The section ends at the next '[', so for "[A]\nx=1\n\n[B]" section A is "[A]\nx=1\n\n";
		// the last section runs to the end of the text.
		int end = text.indexOf("[", start + 1);
		return text.substring(start, end < 0 ? text.length() : end);
	}

	private static String without(String text, String name) {
		// Removes every occurrence of the exact section text.
		return text.replace(section(text, name), "");
	}
}
