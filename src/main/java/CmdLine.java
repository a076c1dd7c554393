/*
 * Merges a default ini file into a customer ini file, with the two paths given as command-line
 * arguments. It checks both paths and writes a line-by-line backup of the customer file. A fixed
 * sequence of passes then copies missing S-curve sections, deletes duplicate sections, inserts
 * missing sections and keys, moves customer-only sections to the end, reorders sections and
 * S-curves to the default order, applies fixed settings and reformats the file. Most passes stream
 * the customer file into a sibling temporary file, delete the original and rename the temporary
 * file over it, so each pass re-reads the file from disk. Shared state lives in static fields, and
 * any failure goes through goToExit, which never returns.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class CmdLine {


	/**
	 * When true, printLine only writes to the log. The console then shows only the final one-line
	 * result, the help text and the failure banner.
	 */
	private static boolean suppressMessages = true;

	/**
	 * Built over m_source and m_destination. addMissingScurves rebuilds the destination instance
	 * after each write, so later lookups see the new sections.
	 */
	private static SCurveHandler m_sourceScurves = null;
	private static SCurveHandler m_destinationScurves = null;

	/**
	 * Set first in main, because goToExit prints it on every failure after the argument check.
	 */
	private static Date m_date = null;

	/**
	 * Stays null until the argument check passes, and goToExit uses that to decide whether to run
	 * restoreDefault. Argument errors therefore exit without touching any file.
	 */
	private static File m_sourceFile = null;
	/**
	 * An empty value means no backup exists, and restoreDefault then refuses to rename the default
	 * file.
	 */
	private static String m_backUpPath = "";

	/**
	 * m_destination is written through addTo by findAndAddMissingKeyToCustomer and
	 * doSpecialSettings; m_source is only read.
	 */
	private static IniHandler m_destination = null;
	private static IniHandler m_source = null;

	private final static String version = "1.0.0.20";

	public static void main(String[] args){

		/**
		 *	1. Store args' Didapi.ini paths
		 *	2. Check that paths are valid
		 *	3. Back up customer custom Didapi.ini
		 *	4. Initialize SCurvehandlers
		 *	5. Add missing SCurves to custom Didapi.ini
		 *	6. Sort sections according default section order and put custom only sections at the end of the file
		 *	7. Handle some custom preferred special settings
		 *	8. trim merged custom Didapi.ini
		 */

		//1.

		m_date = new Date();

		// The header goes to the log, and also to the console when messages are not suppressed.
		printLine("-----------------------------");
		printLine(m_date.toString());
		printLine("PmIniMerge.jar merge utility version: " + version);
		printLine("");

		String sourcePath = null;
		String destinationPath = null;

		// Fewer than two arguments makes args[0] or args[1] throw. goToExit("") then exits with
		// status 1, and because m_sourceFile is still null no file is touched.
		try {
			sourcePath = args[0];
			destinationPath = args[1];
		} catch (Exception e) {
			printHelp();
			goToExit("");
		}

		if(sourcePath == null || destinationPath == null){
			printHelp();
			goToExit("");
		}

		//2.
		m_sourceFile = new File(sourcePath);
		// Both files must exist before the backup is made, because makeBackUpFile reads the
		// destination file.
		if(! m_sourceFile.exists()){
			printLine("ERROR: " + sourcePath + " file does not exist");
			goToExit("");
		}
		else printLine("Source (default) file: " + sourcePath);

		File destinationFile = new File(destinationPath);
		if(! destinationFile.exists()){
			printLine("ERROR: " + destinationPath + " file does not exist");
			goToExit("");
		}
		else {
			printLine("Destination (customer custom) file: " + destinationFile);
		}

		printLine("");

		//3.
		m_backUpPath = makeBackUpFile(destinationPath);
		// The backup is written before any pass rewrites the customer file, so an empty result
		// aborts while the customer file is still unchanged.
		if(! m_backUpPath.isEmpty()) printLine("Original customer custom Didapi.ini backed up to file: " + m_backUpPath);
		else {
			printLine("ERROR: Could not back up customer custom Didapi.ini -file");
			goToExit("");
		}

		printLine("");

		//4.

		m_source = new IniHandler(sourcePath);
		// The source handlers are built before the destination ones, because addMissingScurves
		// compares the destination S-curves against m_sourceScurves.
		if(!m_source.isInitialized()) {
			printLine("ERROR: Cannot initialize default Didapi.ini handler");
			goToExit("");
		}

		try{
			m_sourceScurves = new SCurveHandler(m_source);
		} catch (Exception e) {
			printLine("ERROR: cannot initialize " + sourcePath + " SCurve handler. Throws: " + e.getMessage());
			goToExit("");
		}
		// Built only after the backup succeeds; until the merge passes start, every failure exit
		// passes an empty path, so the customer file is left in place.
		m_destination = new IniHandler(destinationPath);
		if(!m_destination.isInitialized()) {
			printLine("ERROR: Cannot initialize customer custom Didapi.ini-handler");
			goToExit("");
		}

		try{
			m_destinationScurves = new SCurveHandler(m_destination);
		} catch (Exception e) {
			printLine("ERROR: cannot initialize " + destinationPath + " SCurve handler. Throws: " + e.getMessage());
			goToExit("");
		}

		//5.
		boolean retVal = true;

		// From here on, failures pass destinationPath to goToExit, which deletes the partly merged
		// customer file; the original survives at m_backUpPath.
		retVal = addMissingScurves(sourcePath, destinationPath);
		if(! retVal) {
			printLine("ERROR: addMissingScurves failed");
			goToExit(destinationPath);
		}

		//6.
		retVal = reorderSections(sourcePath, destinationPath);
		// reorderSections must run after addMissingScurves. Its section-order lists then already
		// include the copied S-curves.
		if(! retVal) {
			printLine("ERROR: reorderSections failed");
			goToExit(destinationPath);
		}

		printLine("");

		// sortScurves runs after reorderSections because getOutOfPlaceSCurve checks that the
		// section before each S-curve run matches the default order.
		retVal = sortScurves(sourcePath, destinationPath);
		if(! retVal) {
			printLine("ERROR: sortScurves failed");
			goToExit(destinationPath);
		}

		printLine("");

		//7.
		doSpecialSettings();

		printLine("");

		//8.
		try {
			// trimIni runs last so that its whitespace and blank-line normalisation covers the
			// output of every earlier pass.
			trimIni(destinationPath);
		} catch (Exception e) {
			printLine("ERROR: trimIni fails");
			goToExit(destinationPath);
		}

		printLine("Original Didapi.ini can be found from: " + m_backUpPath);
		printLine("");
		printLine("Default Didapi.ini changes merged SUCCESSFULLY to custom Didapi.ini");
		printLine(m_date.toString());
		printLine("-----------------------------");

		// With messages suppressed, this single line is the whole console output of a successful
		// run.
		if(suppressMessages) System.out.println("PmIniMerge.jar version: " + version + " merge OK");
  	}

	/**
	 * Every line goes to Log.println whatever the suppress flag, so the log always holds the full
	 * session record.
	 */
	public static void printLine(String line){
		if(!suppressMessages) System.out.println(line);
		Log.println(line);
	}

	/**
	 * Never returns and always exits with status 1. The restore, the failure banner and
	 * Log.renameFailedLog run only once m_sourceFile is set, which excludes argument errors.
	 */
	private static void goToExit(String failedPath){
		printLine("");

		if(m_sourceFile != null){
			restoreDefault(failedPath);

			printLine("");
			printLine("PmIniMerge session FAILED!");
			printLine(m_date.toString());
			printLine("-----------------------------");

			Log.renameFailedLog();

			System.out.println();
			System.out.println("PmIniMerge FAILED!");
		}
		
		System.exit(1);
	}

	/**
	 * Makes two passes over the file: the first counts entries to size the array, the second fills
	 * it, so both must treat the same headers as new entries. Consecutive S-curve headers of one
	 * type collapse to one entry cut from after '[' to the character after the first '_'. For
	 * example, if [FOO_B0] and [FOO_B1] are S-curves, [A], [FOO_B0], [FOO_B1], [C] gives A, FOO_B,
	 * C. Other headers are stripped of non-word characters.
	 */
	private static String[] getSectionOrder(String path) throws IOException{

		String[] sections = null;
		File sourceFile = new File(path);
		BufferedReader br = new BufferedReader(new FileReader(sourceFile));

		String line = "";
		int sectionCount = 0;
		boolean scurveCounted = false;
		String countedScurveType = "";

		while( (line = br.readLine()) != null){
			if(line.contains("[") && line.contains("]")){
				if(SCurveHandler.isScurve(line)){
					// A header that does not contain the last counted type starts a new run, so a
					// type that appears again later is counted again.
					if(!line.contains(countedScurveType)) scurveCounted = false;
					if(!scurveCounted){
						countedScurveType = line.substring(1, line.indexOf("_") + 2);
						scurveCounted = true;
						sectionCount++;
					}
				}
				else sectionCount++;
			}
		}

		br.close();

		br = new BufferedReader(new FileReader(sourceFile));

		sections = new String[sectionCount];

		int ii = 0;
		scurveCounted = false;
		countedScurveType = "";

		while( (line = br.readLine() ) != null){
			if(line.contains("[") && line.contains("]") ){

				if(SCurveHandler.isScurve(line)) {

					if(!line.contains(countedScurveType)) scurveCounted = false;	//This might be a second SCurve starting

					if(!scurveCounted){
						line = line.substring(1, line.indexOf("_") + 2);
						line = line.replaceAll("\\s","");
						sections[ii] = line;
						countedScurveType = line;
						scurveCounted = true;
						ii++;
					}
				}
				else {
					line = removeBrackets(line);
					sections[ii] = line;
					ii++;
				}
			}
		}

		br.close();
		return sections;
	}

	/**
	 * Unlike getSectionOrder, this keeps every header, including each S-curve and any duplicate,
	 * in file order with non-word characters removed.
	 */
	private static String[] getAllSections(String path) throws IOException {

		String[] sections = null;
		BufferedReader br = new BufferedReader(new FileReader(path));

		String line = "";
		int count = 0;

		while( (line = br.readLine()) != null){
			if(line.contains("[") && line.contains("]")){
				count++;
			}
		}

		sections = new String[count];

		br.close();
		br = new BufferedReader(new FileReader(path));

		int ii = 0;
		while( (line = br.readLine()) != null){
			if(line.contains("[") && line.contains("]")){
				line = removeBrackets(line);
				sections[ii] = line;
				ii++;
			}
		}

		br.close();
		return sections;
	}

	/**
	 * Runs five stages in order: delete duplicates, add missing sections, add missing keys, move
	 * customer-only sections to the end, then fix positions. Each loop re-reads the file after
	 * every change and gives up through a counter when it stops making progress. correctOrder is
	 * read once and reused by every stage.
	 */
	private static boolean reorderSections(String correctPath, String testPath){

		boolean retVal = true;
		String[] correctOrder = null;

		//Get sections from correct file
		try {
			correctOrder = getSectionOrder(correctPath);
		} catch (Exception e1) {
			printLine("ERROR: getSectionOrder(" + correctPath + ") throws: " + e1.getMessage());
			retVal = false;	//We are fucked. Get out
		}
		if(!retVal) return retVal;
		// Each seekAndDeleteDuplicates call removes every later copy of one duplicated name. The
		// list is therefore re-read before the next search.
		try{
			String[] testOrder = getAllSections(testPath);

			int incrementCounter = 0;

			//Remove duplicates from test
			do{
				if(! seekAndDeleteDuplicates(testOrder, testPath)){
					break;
				}
				testOrder = getAllSections(testPath);	//Update the section since it's shape changed

				// Post-increment makes this true on the 22nd successful deletion, so a file that
				// needs more than 21 rounds fails.
				if(incrementCounter++ > 20) {
					printLine("ERROR: break out from seekAndDeleteDuplicates() loop via increment counter");
					retVal = false;
					break;
				}

			} while(true);

		} catch (Exception e) {
			printLine("ERROR: seekAndDeleteDuplicates() loop throws: " + e.getMessage());
			retVal = false;	//We are fucked. Get out
		}

		if(! retVal) return retVal;

		//Add sections that are missing from test, but are in correct
		try{
			String[] testOrder = getSectionOrder(testPath);

			// Finds the first default entry missing from the customer list. The counter is never
			// reset, so the third insertion attempt for the same name breaks the loop: the first
			// re-check sets prevDifference, and the next two repeats reach 2.
			String difference = getMissing(correctOrder, testOrder, false);
			String prevDifference = "";
			int incrementCounter = 0;

			do {
				if(difference.isEmpty()) break;
				printLine(difference + " was missing section, added to customer custom Didapi.ini");
				addMissingSection(difference, correctPath, testPath);

				testOrder = getSectionOrder(testPath);
				difference = getMissing(correctOrder, testOrder, false);

				if(difference.equals(prevDifference)) incrementCounter++;
				else prevDifference = difference;

				if(incrementCounter > 1) {
					printLine("ERROR: break out from addMissingSection() loop via increment counter");
					retVal = false;			//Ok, we made no progress
					break;
				}
			} while (true);

		} catch (Exception e) {
			printLine("ERROR: addMissingSection() loop throws: " + e.getMessage());
			retVal = false;	//We are fucked. Get out
		}

		if(! retVal) return retVal;

		//Add missing keys
		try{
			// Runs only after the section stages, so every default section already exists in the
			// customer file when keys are looked up.
			findAndAddMissingKeyToCustomer(correctPath, testPath);
		} catch (Exception e) {
			printLine("ERROR: addMissingKeys() loop throws: " + e.getMessage());
			retVal = false;	//We are fucked. Get out
		}

		//Move sections to the end of test that are missing from correct
		try{
			String[] testOrder = getSectionOrder(testPath);

			// With the last argument true, only the first correctOrder.length customer entries are
			// checked. Sections already moved past that length stop being reported, which lets the
			// loop end.
			String difference = getMissing(testOrder, correctOrder, true);
			String prevDifference = "";
			int incrementCounter = 0;

			do {
				if(difference.isEmpty()) break;

				moveToTheEnd(difference, testPath);

				printLine(difference + " was not found from default Didapi.ini, moved to the end of customer custom Didapi.ini");

				testOrder = getSectionOrder(testPath);
				difference = getMissing(testOrder, correctOrder, true);

				if(difference.equals(prevDifference)) incrementCounter++;
				else prevDifference = difference;

				// A name that stays reported after being moved fails on the fourth move, because
				// the first repeat only sets prevDifference.
				if(incrementCounter > 2) {
					printLine("ERROR: break out from moveToTheEnd() loop via increment counter");
					retVal = false;
					break;
				}
			} while (true);

		} catch (IOException e) {
			printLine("ERROR: moveToTheEnd() loop throws: " + e.getMessage());
			retVal = false;	//We are fucked. Get out
		}

		if(! retVal) return retVal;

		//Bring test sections to the right place
		try{

			String[] testOrder = getSectionOrder(testPath);

			// Picks one section that is out of place; moveSection then places it right after its
			// predecessor in the default order.
			String difference = getDifference(correctOrder, testOrder);
			String prevDifference = "";
			int incrementCounter = 0;

			do {
				if(difference.isEmpty()) break;

				moveSection(difference, correctPath, testPath);
				printLine(difference + " section moved to the correct place");
				testOrder = getSectionOrder(testPath);
				difference = getDifference(correctOrder, testOrder);

				if(difference.equals(prevDifference)) incrementCounter++;
				else prevDifference = difference;

				if(incrementCounter > 2) {
					printLine("ERROR: break out from moveSection() loop via increment counter");
					retVal = false;			//We made no progress
					break;
				}
			} while(true);

		} catch (Exception e) {
			printLine("ERROR: moveSection() loop throws: " + e.getMessage());
			retVal = false;	//We are fucked. Get out
		}

		return retVal;
	}

	/**
	 * Walks the default file key by key and reopens the customer file for each key through
	 * compareSectionKeyToCustomerIni. The cost therefore grows with keys times customer lines.
	 * Keys under S-curve sections are skipped.
	 */
	private static void findAndAddMissingKeyToCustomer(String defaultPath, String customerPath) throws IOException{
		BufferedReader br = new BufferedReader(new FileReader(defaultPath));

		String section = "";
		String key = "";
		String strLine;

		while((strLine = br.readLine()) != null){
			if(! isValidKeyOrSection(strLine)) continue;

			if(strLine.contains("[") && strLine.contains("]")) {
				// A header such as "[LOG FILE]" becomes "LOGFILE". compareSectionKeyToCustomerIni
				// applies the same normalisation, so both sides match.
				section = strLine.replaceAll("\\W", ""); 	//Remove all chars except alphanumeric
				continue;
			}

			if(SCurveHandler.isScurve(section)) continue;

			// A line with both brackets was handled as a header above, so this line must contain
			// '='; indexOf cannot return -1 here.
			key = strLine.substring(0, strLine.indexOf("=")).trim();

			if(!compareSectionKeyToCustomerIni(section, key, customerPath)) {
				m_destination.addTo(section, key, strLine);
				printLine("Added missing [" + section + "]: " + key + " - key to customer custom Didapi.ini,");
			}
		}

		br.close();
	}

	/**
	 * Returns true on the first match of targetKey inside any header that normalises to
	 * targetSection. Returns false when the section or the key is absent.
	 */
	private static boolean compareSectionKeyToCustomerIni(String targetSection, String targetKey, String targetFile) throws IOException{

		boolean isPresent = false;
		BufferedReader br = new BufferedReader(new FileReader(targetFile));
		boolean targetSectionFound = false;
		String strLine;

		while((strLine = br.readLine()) != null){
			if(! isValidKeyOrSection(strLine)) continue;

			if(strLine.contains("[") && strLine.contains("]") ) {
				String thisSection = strLine.replaceAll("\\W", ""); 	//Remove all chars except alphanumeric
				if(thisSection.equals(targetSection)) targetSectionFound = true;
				else targetSectionFound = false;
				continue;
			}

			if(! targetSectionFound) continue;

			String thisKey = strLine.substring(0, strLine.indexOf("=")).trim();
			if(thisKey.equals(targetKey)) {
				isPresent = true;
				break;
			}
		}

		br.close();

		return isPresent;
	}

	/**
	 * Blank lines and comments without '=' fail this test. A line such as "; a=b" passes and is
	 * later treated as a key named "; a".
	 */
	private static boolean isValidKeyOrSection(String line){
		boolean retVal = false;

		if( (line.contains("[") && line.contains("]")) || line.contains("=") ) retVal = true;

		return retVal;
	}

	/**
	 * Compares the lists index by index and finds the first mismatch that is not an S-curve; the
	 * loop stops before the last index of correct. For correct A,B,C,D and test A,C,B,D, the
	 * mismatch is C at index 1. Because test[0] equals A and test[2] equals correct[1] (B), C is
	 * returned and moved after B.
	 */
	private static String getDifference(String[] correct, String[] test){

		String retVal = "";

		String foundDifference = "";
		int testIndex = -1;

		for(int ii = 0; ii < test.length && ii != correct.length - 1; ii++){
			if(! test[ii].equals(correct[ii]) &&
				!SCurveHandler.isScurve(test[ii])){
				foundDifference = test[ii];
				testIndex = ii;
				break;
			}
		}

		if(! foundDifference.isEmpty()){

			//The difference was the first or the last section: Which one is the correct one? Probably the test one
			if(testIndex == 0 || testIndex == test.length - 1) retVal = foundDifference;

			//The found difference is right in the middle. The following should be the same as correct
			else if(test[testIndex - 1].equals( correct [testIndex - 1]) &&
					test[testIndex + 1].equals( correct[testIndex]) ){

				retVal = foundDifference;
			}
			else if( ! SCurveHandler.isScurve(correct[testIndex] ) ) {
				retVal = correct[testIndex];
			}
		}

		return retVal;
	}

	private static void moveToTheEnd(String section, String path) throws IOException{

		// A bare S-curve type, one equal to its own getScurveType, is expanded into its individual
		// sections, and each of them is moved.
		if(SCurveHandler.isScurve(section) && section.equals(SCurveHandler.getScurveType(section))){
			//An SCurve type: move each of its SCurves
			for(String scurve : new IniHandler(path).getSectionNames(section)) moveToTheEnd(scurve, path);
			return;
		}

		File file = new File(path);
		// ".ini" is removed wherever it occurs and ".temporary" appended, so "conf/Didapi.ini"
		// becomes "conf/Didapi.temporary". Several passes reuse this name, and each renames it
		// away before returning.
		String tempPath = path.replace(".ini", "") + ".temporary";
		File tmpFile = new File(tempPath);

		BufferedReader reader = new BufferedReader(new FileReader(file));
		PrintWriter writer = new PrintWriter(new FileWriter(tmpFile));

		String line = "";
		boolean skipLine = false;

		while ((line = reader.readLine()) != null) {

				// Only an exact header line matches. Every copy of the section, header and body,
				// is left out here until the next header.
				if( line.equals("[" + section + "]")){
					skipLine = true;
					continue;
				}

				else if (line.contains("[") && line.contains("]")){
					skipLine = false;
				}

				if(! skipLine){
					writer.println(line);
				}
			}

		reader.close();
		reader = new BufferedReader(new FileReader(file));

		boolean sectionFound = false;

		// The second pass appends a blank line and then the first copy of the section, stopping at
		// the next header. If the section is absent, the file is rewritten unchanged.
		while((line = reader.readLine()) != null){

			if(! sectionFound){

				if(line.equals("[" + section + "]") || sectionFound ){

					sectionFound = true;
					writer.println();
					writer.println(line);
				}
			}
			else if(line.contains("[") && line.contains("]")) break;
			else{
				writer.println(line);
			}
		}

		reader.close();
		writer.close();
		// The temporary file can only be renamed over the original after the original has been
		// deleted.
		file.delete();
		tmpFile.renameTo(new File(path));
	}

	/**
	 * Finds the missing header in the default file and remembers the header before it. The output
	 * is the customer file up to the end of that previous section, then the missing section from
	 * the default, then the rest of the customer file.
	 */
	private static void addMissingSection(String missing, String inPath, String outPath) throws IOException{

		BufferedReader inReader = new BufferedReader(new FileReader(inPath));

		String tempOutPath = outPath.replace(".ini", "") + ".temp";

		File tempFile = new File(tempOutPath);

		BufferedReader outReader = new BufferedReader(new FileReader(outPath));
		PrintWriter outWriter = new PrintWriter(new FileWriter(tempFile));

		String inLine = "";
		String previousSection = "";

		while( (inLine = inReader.readLine()) != null){
			if(inLine.contains("[") && inLine.contains("]")){

				if(inLine.equals("[" + missing + "]") ) break;

				previousSection = inLine;
			}
		}

		String outLine = "";	//Set and defined in two loop scope blocks

		if(inLine != null){

			// If the missing section is first in the default file, outLine stays "". The section
			// is then written at the top, followed by a blank line and the whole customer file.
			if(!previousSection.isEmpty()){
				boolean lastSection = false;

				while ( (outLine = outReader.readLine()) != null ) {

					if(outLine.contains("[") && outLine.contains("]") ){

						// If previousSection never matches, this loop reads to the end. outLine
						// becomes null, and the missing section ends up appended at the end.
						if(lastSection) break;	//The next section is found

						if(outLine.equals(previousSection)){
							lastSection = true;
						}
					}
					outWriter.println(outLine);
				}
			}
			outWriter.println(inLine);

			while ((inLine = inReader.readLine()) != null) {

				if(inLine.contains("[") && inLine.contains("]")) break;	//The next section is found

				outWriter.println(inLine);
			}

			if(outLine != null){

				// This header ended the copy loop but was read without being written, so it goes
				// out before the remainder.
				outWriter.println(outLine);

				while( (outLine = outReader.readLine()) != null){
					outWriter.println(outLine);
				}
			}

			//Cleanup
			outReader.close();
			inReader.close();
			outWriter.close();
			File file = new File(outPath);

			file.delete();
			tempFile.renameTo(new File(outPath));
		}

		else{
			//Cleanup, missing section wasn't found from inputfile. Do nothing
			outReader.close();
			inReader.close();
			outWriter.close();
		}
	}

	/**
	 * Rebuilds the customer file so that target directly follows previousCorrect, its predecessor
	 * in the default file. The output has three parts: the file up to the section after
	 * previousCorrect with target removed, then the first copy of target, then everything from the
	 * section after previousCorrect onwards. A final pass drops any target copy not directly after
	 * previousCorrect.
	 */
	private static void moveSection(String target, String correctPath, String testPath) throws IOException{

		String[] correct = getAllSections(correctPath);

		String tempPath = testPath.replace(".ini", "") + ".temporary";
		File file = new File(testPath);
		File tempFile = new File(tempPath);

		BufferedReader reader = new BufferedReader(new FileReader(file));
		PrintWriter writer = new PrintWriter(new FileWriter(tempFile));

		String previousCorrect = "";
		for(int ii = 0; ii < correct.length; ii++){

			//We are dealing with SCurves we might want to go back in the array
			if(SCurveHandler.isScurve(target)){
				// All digits in the name are joined, so "SC_A12" gives 12 and any digit inside the
				// type counts too.
				int targetNum = Integer.parseInt(target.replaceAll("\\D+", ""));

				// Checked on the first iteration, so for such an S-curve the predecessor is the
				// previous number of the same type and the scan is skipped.
				if(targetNum >= m_sourceScurves.getNoSCurves(target)){
					previousCorrect = SCurveHandler.getScurveType(target) + (targetNum - 1);
					break;

				}
			}

			if(correct[ii].equals(target)) break;

			previousCorrect = correct[ii];
		}

		String line = "";
		boolean skipLine = false;
		boolean stop = false;	//We want to go until second section after previous one

		while ((line = reader.readLine()) != null) {

				if (line.contains("[") && line.contains("]")) {

					// The first part stops at the header after previousCorrect's header, so
					// previousCorrect's own body is included.
					if(stop) break;

					// With no predecessor, only the lines before the first header are copied, so
					// target goes to the top.
					if(previousCorrect.isEmpty()) break;

					if(skipLine) skipLine = false;

					if(line.contains("[" + previousCorrect + "]" ) ) stop = true;

					if(line.contains("[" + target + "]")){
						skipLine = true;
					}
				}
				if(! skipLine){
					writer.println(line);
				}
			}

		reader.close();

		//Append the target section
		reader = new BufferedReader(new FileReader(file));
		// Starts copying at the first header containing "[target]" and stops at the next header.
		skipLine = true;

		while((line = reader.readLine()) != null){
			if(line.contains("[") && line.contains("]") ){
				if(! skipLine) break;	//moved section is found again.
				if(line.contains("[" + target + "]")) skipLine = false;
			}
			if(! skipLine){
				writer.println(line);
			}
		}

		reader.close();

		//Append the rest of the file starting from the section after the previous correct one

		reader = new BufferedReader(new FileReader(file));
		// Resumes at the header that follows previousCorrect's. A target copy there gets through,
		// and the filter pass below removes it.
		skipLine = true;

		boolean nextSectionStarted = false;

		while((line = reader.readLine()) != null){
			if(line.contains("[") && line.contains("]") ){

				if(nextSectionStarted) {
					nextSectionStarted = false;
					skipLine = false;
				}
				if(line.contains("[" + previousCorrect + "]")) nextSectionStarted = true;
			}

			if(! skipLine){
				writer.println(line);
			}
		}

		reader.close();
		writer.close();
		file.delete();

		//Remove target sections that are not right after the previous correct section
		String tempPath2 = testPath.replace(".temporary", ".temporary2");
		File tempFile2 = new File(tempPath2);

		reader = new BufferedReader(new FileReader(tempPath));
		writer = new PrintWriter(new FileWriter(tempFile2));
		skipLine = false;

		boolean previousHit = false;

		// Keeps a target header and body only when the header just before it contained
		// previousCorrect, so the one copy placed after previousCorrect survives.
		while((line = reader.readLine()) != null){
			if(line.contains("[") && line.contains("]") ){

				if(line.contains("[" + target + "]")){
					if(! previousHit) skipLine = true;
					else previousHit = false;
				}
				else skipLine = false;

				if(line.contains("[" + previousCorrect + "]")) previousHit = true;
				else previousHit = false;
			}
			if(! skipLine){
				writer.println(line);
			}
		}
		reader.close();
		writer.close();
		tempFile.delete();
		tempFile2.renameTo(new File(testPath));
	}

	/**
	 * Returns the first entry of fromHere that is absent from toHere, or "" when every checked
	 * entry is present. With breakAfterToHereLen, fromHere A,B,C,X against toHere A,B,C checks
	 * only indices 0 to 2, so X is not reported.
	 */
	private static String getMissing(String[] fromHere, String[] toHere, boolean breakAfterToHereLen){
		String retVal = "";

		for(int ii = 0; ii < fromHere.length; ii++){

			if(breakAfterToHereLen && (ii >= toHere.length)) break;	//it can be possible that test has different scurve count once scurves are skipped

			String searchThis = fromHere[ii];
			boolean found = false;

			for(int jj = 0; jj < toHere.length; jj++){
				if(toHere[jj].equals(searchThis)){
					found = true;
					break;
				}
			}
			if(!found){
				retVal = searchThis;
				break;
			}
		}

		return retVal;
	}

	/**
	 * The pairwise scan keeps the last matching pair it finds, so each call handles one duplicated
	 * name. The file is then rewritten, keeping the first header of that name with its body and
	 * dropping every later copy with its body.
	 */
	private static boolean seekAndDeleteDuplicates(String[] test, String path) throws IOException{

		boolean retVal = false;
		String duplicate = "";

		for(int ii = 0; ii < test.length; ii++){
			for(int jj = ii + 1; jj < test.length; jj++){
				if(test[ii].equals(test[jj])){
					retVal = true;
					duplicate = test[jj];
				}
			}
		}

		if(retVal){
			File file = new File(path);

			String tempPath = path.replace(".ini", "") + ".temporary";
			File tmpFile = new File(tempPath);

			BufferedReader reader = new BufferedReader(new FileReader(file));
			PrintWriter writer = new PrintWriter(new FileWriter(tmpFile));

			String line = "";
			boolean skipLine = false;
			boolean written = false;

			while ((line = reader.readLine()) != null) {

					if( line.contains("[") && line.contains("]") && skipLine ){
						skipLine = false;		//Stop only when next section is encountered but not the first section where it all starts
					}

					// The first matching header is written. Later ones set skipLine after the
					// reset above, so their header and body lines are dropped.
					if( line.contains("[" + duplicate + "]") ){

						if(!written){
							written = true;
						}
						else {
							skipLine = true;
						}
					}

					if(! skipLine){
						writer.println(line);
					}
				}
			writer.close();
			reader.close();
			file.delete();

			tmpFile.renameTo(new File(path));

			printLine(duplicate + " section was duplicate, deleted from customer custom Didapi.ini");
		}

		return retVal;
	}

	/**
	 * Removes every non-word character, not only brackets: "[Foo Bar-1]" becomes "FooBar1", since
	 * letters, digits and '_' are kept.
	 */
	private static String removeBrackets(String line){
		return line.replaceAll("\\W", "");
	}

	/**
	 * For each S-curve header in the default file, searchFrom checks the destination. When it
	 * reports no match, copyFrom writes the section and returns the name it got, and the mother
	 * section's NoSCurves key is then updated. The destination handler is rebuilt after each write
	 * so the next comparison reads the changed file.
	 */
	private static boolean addMissingScurves(String defaultPath, String customPath){

		boolean retVal = true;

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(defaultPath));
		} catch (FileNotFoundException e) {
			printLine("ERROR: addMissingScurves BufferedReader() throws: " + e.getMessage());
			retVal = false;
		}

		String line = "";

		if(retVal){

			try {
				while( (line = reader.readLine()) != null ){

					if( (line.contains("[") & line.contains("]")) &&
						SCurveHandler.isScurve(line)) {

						String testSection = removeBrackets(line);

						if(!m_sourceScurves.searchFrom(m_destinationScurves,testSection)){
							printLine(testSection + " SCurve is not the same (or missing) in customer custom Didapi.ini");

							String newScurve = m_destinationScurves.copyFrom(m_sourceScurves, testSection);
							printLine(testSection + " from default Didapi.ini written as " + newScurve + " to customer custom Didapi.ini");

							m_destinationScurves = new SCurveHandler(m_destination);
							int NoSCurves = m_destinationScurves.getNoSCurves(testSection);
							// A negative count is taken to mean there is no count to update, so
							// the update is skipped.
							if(NoSCurves >= 0 && m_destinationScurves.updateNumCurves(testSection)){
								printLine(SCurveHandler.getScurveType(testSection) + " mother section NoSCurves -key updated from " +
											NoSCurves + " to " + m_destinationScurves.getNoSCurves(testSection));
								m_destinationScurves = new SCurveHandler(m_destination);
							}
						}

					}
				}
			} catch (Exception e) {
				printLine("ERROR: addMissingScurves(), search & add throws: " + e.getMessage());
				e.printStackTrace();
				retVal = false;
			}
		}

		// If opening failed, reader is null and this close throws; the catch absorbs it, and
		// retVal is already false.
		try {
			reader.close();
		} catch (Exception e) {
			printLine("ERROR: addMissingScurves() reader.close() throws: " + e.getMessage());
			retVal = false;
		}

		return retVal;
	}

	/**
	 * Repeatedly moves the first out-of-place S-curve reported by getOutOfPlaceSCurve. The counter
	 * rises when the same name comes back, or when the new name is contained in the previous one.
	 * Any string contains "", so the final empty result adds one too. The loop fails once the
	 * counter exceeds MAX_COUNT.
	 */
	private static boolean sortScurves(String correctPath, String customPath){

		boolean retVal = true;
		int incrementCounter = 0;
		int MAX_COUNT = 3;

		try{
			String outOfPlace = getOutOfPlaceSCurve(correctPath, customPath);
			String prevOutOfPlace = "";

			do{
				if(outOfPlace.isEmpty()) break;

				moveSection(outOfPlace, correctPath, customPath);
				printLine(outOfPlace + " SCurve moved to the correct place");

				if(outOfPlace.equals(prevOutOfPlace)) incrementCounter++;
				else prevOutOfPlace = outOfPlace;

				outOfPlace = getOutOfPlaceSCurve(correctPath, customPath);

				if(prevOutOfPlace.contains(outOfPlace)) incrementCounter++;

				if(incrementCounter > MAX_COUNT){
					printLine("ERROR: Break out from sortScurves with increment counter");
					retVal = false;
					break;
				}
			} while(true);

		} catch (Exception e) {
			printLine("ERROR: moveSection w/ scurves throws: " + e.getMessage());
			retVal = false;	//We are fucked. Get out
		}

		return retVal;
	}

	/**
	 * For each S-curve type in the default order, finds the first customer section whose name
	 * contains the type. It checks that the section before it matches the default predecessor,
	 * that numbering starts at 0, and that numbers run in order up to the count from
	 * m_destinationScurves. For FOO_B with count 3 and customer FOO_B0, FOO_B2, FOO_B1, the result
	 * is "FOO_B1".
	 */
	private static String getOutOfPlaceSCurve(String correctPath, String customPath) throws IOException {

		String retVal = "";
		String[] correct = getSectionOrder(correctPath);
		String[] custom = getAllSections(customPath);

		for(int ii = 0; ii < correct.length; ii++){
			if(ii >= custom.length) {
				printLine("ERROR: default Didapi.ini section types is longer than customer custom full Didapi.ini");
				break;
			}

			if(SCurveHandler.isScurve(correct[ii])){
				String scurve = correct[ii];
				int numCurves = -1;
				int index = -1;


				// A type absent from the customer file leaves index at -1. The custom[index]
				// lookup below then throws, and sortScurves catches that as a failure.
				for(int jj = 0; jj < custom.length; jj++){
					if(custom[jj].contains(scurve)){
						numCurves = m_destinationScurves.getNoSCurves(correct[ii]);
						index = jj;
						break;
					}
				}

				if(ii >  0 && index > 0 &&
					( ! custom[index - 1].contains(correct[ii - 1])) ){
					//previous section is not even the same. Don't bother ;)
					printLine("SCurve: " + custom[index] + " is NOT in correct place. Previous section: " + custom[index - 1] + " is wrong");
					retVal = custom[index];
					break;
				}

				//We are in the correct place with curves but the index is not 0
				if(! custom[index].equals(scurve + 0)){
					printLine("SCurve: " + custom[index] + " is in WRONG PLACE. The index should start at zero");
					retVal = scurve + 0;
					break;
				}

				for(int kk = 0; kk < numCurves; kk++){
					if(index + kk < custom.length){
						if( ! custom[index + kk].equals(scurve + kk)){
							retVal = scurve + kk;
							return retVal;
						}
					}
					else printLine("ERROR: all customer SCurves do not fit in section");
				}
			}
		}
		return retVal;
	}

	private static String makeBackUpFile(String path){

		String retVal = "";
		File fileToBackUp = new File(path);
		// "Didapi.ini" becomes "DidapiIni.backup", next to the original. An existing file with
		// that name is overwritten.
		String backupPath = path.replace(".ini", "") + "Ini.backup";
		File backupFile =  new File(backupPath);
		try{
			//Copy the file line by line to the backup path

			BufferedReader reader = new BufferedReader(new FileReader(fileToBackUp));
			PrintWriter writer = new PrintWriter(new FileWriter(backupFile));

			String line;
			while((line = reader.readLine()) != null){
				writer.println(line);
			}
			// line is always null once the loop ends, so reaching this point means the whole file
			// was read without an exception.
			if(line == null) retVal = backupPath;

			writer.close();
			reader.close();
		}
		catch (Exception e){
			printLine("makeBackUpFile() reader throws: " + e.getMessage());
			retVal = "";
		}

		return retVal;
	}

	/**
	 * Deletes the failed merge result if a path is given. It then renames the default file to
	 * "Didapi.ini" in the working directory, but only when a backup exists. If the first rename
	 * fails, any existing "Didapi.ini" there is deleted and the rename is retried once.
	 */
	private static void restoreDefault(String failedPath){

		if( ! failedPath.isEmpty() ){

			File failed = new File(failedPath);

			if(! failed.delete()) printLine("ERROR: Cannot delete failed merge result: " + failedPath);
		}

		if(m_sourceFile != null){

			if(m_sourceFile.exists()){
				String oldDefault = m_sourceFile.getName();

				if(! m_backUpPath.isEmpty() ){

					if(! m_sourceFile.renameTo(new File("Didapi.ini")) ) {
						File file = new File("Didapi.ini");
						if(file.exists()) file.delete();

						if(! m_sourceFile.renameTo(new File("Didapi.ini"))){
							printLine("ERROR: Cannot rename given default " + m_sourceFile.getPath() + " -file as Didapi.ini");
						}
						else{
							printLine("Given default " + oldDefault + " -file renamed as Didapi.ini");
						}
					}
					else{
						printLine("Given default " + oldDefault + " -file renamed as Didapi.ini");
					}
				}

				else printLine("ERROR: Cannot rename given default " + oldDefault + " -file as Didapi.ini. " +
							   "Backup of a customer custom Didapi.ini is not be available.");
			}

			else printLine("ERROR: Given default -file does not exist");
		}
	}

	/**
	 * Trims every line and drops empty ones. It writes one blank line before each header except
	 * the first written line, normalises key=value lines and ends with a blank line. lineNumber
	 * counts written lines, so leading blank lines in the input do not add a blank line before the
	 * first header.
	 */
	private static void trimIni(String path) throws IOException {

		File file = new File(path);

		String tempPath = path.replace(".ini", "") + ".temporary";
		File tempFile = new File(tempPath);

		BufferedReader reader = new BufferedReader(new FileReader(file));
		PrintWriter writer = new PrintWriter(new FileWriter(tempFile));

		String line;
		int lineNumber = 0;

		while ((line = reader.readLine()) != null) {

			line = line.trim();

			if(line.isEmpty()) continue;

			if(line.contains("[") && line.contains("]") && lineNumber > 0){
				writer.println(); 	//Make spacelines before every section so file is more readable
			}

			line = trimKeyValuePair(line);
			writer.println(line);
			lineNumber++;
		}

		writer.println();	//Last empty line is better to have

		writer.close();
		reader.close();
		file.delete();
		tempFile.renameTo(new File(path));
	}

	/**
	 * Splits at the first '=' only, so '=' inside a value survives. "Key = 5 ; note" becomes
	 * "Key=5; note": key and value are trimmed, but the text after the first ';' is kept as it is.
	 */
	private static String trimKeyValuePair(String line){

		if(line.contains("=")){
			String[] keyValuePair = line.split("=", 2);

			String key = keyValuePair[0].trim();
			String value = keyValuePair[1].trim();
			String comment = "";

			if(value.contains(";")){
				String[] valueCommentPair = value.split(";", 2);

				value = valueCommentPair[0].trim();
				comment = valueCommentPair[1];
			}

			line = key + "=" + value;
			if(!comment.isEmpty()) line = line + ";" + comment;
		}

		return line;
	}

	private static void printHelp(){
		printLine("");
		printLine("PmIniMerge version: " + version);
		printLine("");
		printLine("This tool is meant to aid merging default Didapi.ini to" );
		printLine("customer custom Didapi.ini. Merge will add new default Didapi.ini" );
		printLine("sections and scurves to customer Didapi.ini. Merge will not" );
		printLine("change existing sections in customer Didap.ini. Customer custom" );
		printLine("Dipapi.ini sections will be sorted according default Didapi.ini." );
		printLine("Customer custom sections or SCurves that are not present in default" );
		printLine("Didapi.ini will be moved to the end of the file." );
		printLine("");
		printLine("Give path to default Didapi.ini and customer custom Didapi.ini as an" );
		printLine("arguments (in that order).");
		printLine("");
		printLine("For example: java -jar PmIniMerge.jar <path_default> <path_customer>");

		// printLine already prints to the console when messages are not suppressed, so this repeat
		// makes the help appear on the console exactly once in either mode.
		if(suppressMessages) {
			System.out.println("");
			System.out.println("PmIniMerge version: " + version);
			System.out.println("");
			System.out.println("This tool is meant to aid merging default Didapi.ini to" );
			System.out.println("customer custom Didapi.ini. Merge will add new default Didapi.ini" );
			System.out.println("sections and scurves to customer Didapi.ini. Merge will not" );
			System.out.println("change existing sections in customer Didap.ini. Customer custom" );
			System.out.println("Dipapi.ini sections will be sorted according default Didapi.ini." );
			System.out.println("Customer custom sections or SCurves that are not present in default" );
			System.out.println("Didapi.ini will be moved to the end of the file." );
			System.out.println("");
			System.out.println("Give path to default Didapi.ini and customer custom Didapi.ini as an" );
			System.out.println("arguments (in that order).");
			System.out.println("");
			System.out.println("For example: java -jar PmIniMerge.jar <path_default> <path_customer>");
		}
	}

	/**
	 * For the four sections, a negative AutoLevelsEnabled becomes 0 and a negative UseLogarithm
	 * becomes 1. When both are 1, AutoLevelsEnabled is set to 0, so AutoLevelsEnabled=1 with
	 * UseLogarithm empty ends as 0 and 1. LogLevel at or below 0 becomes 1, and a LogFilePath that
	 * reads as null is set to "".
	 */
	private static void doSpecialSettings(){

		//DIMAX2_P, DIMAX2_B, DIMAX2_T, DIMAX2_C - AutoLevelsEnabled, UseLogarithm

		String section = "DIMAX2_P";

		// Loop index 0 keeps the initial "DIMAX2_P"; indices 1 to 3 switch the section name before
		// any reads.
		for (int ii = 0; ii < 4; ii++){

			if(ii == 1) section = "DIMAX2_B";
			else if(ii == 2) section = "DIMAX2_T";
			else if(ii == 3) section = "DIMAX2_C";

			// autoLevels is updated locally after a write, so the combined check below uses the
			// value just set.
			int autoLevels = getAutoLevelsEnabled(section, m_destination);
			if(autoLevels < 0){
				setAutoLevelsEnabled(section, 0, m_destination);
				autoLevels = 0;
			}

			int useLog = getUseLogarithm(section, m_destination);
			if(useLog < 0){
				setUseLogarithm(section, 1, m_destination);
				useLog = 1;
			}
			if(autoLevels == 1 && useLog == 1) setAutoLevelsEnabled(section, 0, m_destination);
		}

		//LOGFILE - LogLevel

		if(getLogLevel(m_destination) <= 0){
			// A getter result of -1 also covers an empty key, since EmptyIniStringException is
			// mapped to -1.
			setLogLevel(1, m_destination);
		}

		//LOGFILE - LogFilePath

		if(getLogFilePath(m_destination) == null){
			// Null comes only from EmptyIniStringException, so any value the handler returns is
			// left unchanged.
			setLogFilePath(m_destination, "");
		}

		return;
	}

	/**
	 * EmptyIniStringException becomes -1, which callers read as "not set". Any other exception
	 * from getIntKeyValue is not caught here.
	 */
	private static int getAutoLevelsEnabled(String section, IniHandler iniHandler){
		int retVal = -1;
		String key = "AutoLevelsEnabled";

		try {
			retVal = iniHandler.getIntKeyValue(section, key);
		} catch (EmptyIniStringException e) {
			printLine(section + ", key: " + key + " is empty.");
			retVal = -1;
		}
		return retVal;
	}

	/**
	 * Passes addTo both the bare key and the full "key=value" line, with the int value
	 * concatenated as decimal text.
	 */
	private static void setAutoLevelsEnabled(String section, int value, IniHandler iniHandler){
		String key = "AutoLevelsEnabled";
		String line = key + "=" + value;
		printLine(section + " set: " + line);

		iniHandler.addTo(section, key, key + "=" + value);
	}

	private static int getUseLogarithm(String section, IniHandler iniHandler){
		int retVal = -1;
		String key = "UseLogarithm";

		try {
			retVal = iniHandler.getIntKeyValue(section, key);
		} catch (EmptyIniStringException e) {
			printLine(section + ", key: " + key + " is empty.");
			retVal = -1;
		}
		return retVal;
	}

	private static void setUseLogarithm(String section, int value, IniHandler iniHandler){
		String key = "UseLogarithm";
		String line = key + "=" + value;
		printLine(section + " set: " + line);

		iniHandler.addTo(section, key, key + "=" + value);
	}


	/**
	 * Same -1 convention as getAutoLevelsEnabled, fixed to LOGFILE/LogLevel.
	 */
	private static int getLogLevel(IniHandler iniHandler){
		int retVal = -1;

		String section = "LOGFILE";
		String key = "LogLevel";

		try {
			retVal = iniHandler.getIntKeyValue(section, key);
		} catch (EmptyIniStringException e) {
			printLine(section + ", key: " + key + " is empty.");
			retVal = -1;
		}
		return retVal;
	}

	private static void setLogLevel(int value, IniHandler iniHandler){
		String section = "LOGFILE";
		String key = "LogLevel";
		String line = key + "=" + value;
		printLine(section + " set: " + line);

		iniHandler.addTo(section, key, key + "=" + value);
	}

	/**
	 * Returns null only on EmptyIniStringException; otherwise it returns whatever
	 * getStringKeyValue gives.
	 */
	private static String getLogFilePath(IniHandler iniHandler){
		String retVal = "";

		String section = "LOGFILE";
		String key = "LogFilePath";

		try {
			retVal = iniHandler.getStringKeyValue(section, key);
		} catch (EmptyIniStringException e) {
			retVal = null;
		}
		return retVal;
	}

	/**
	 * Writes "LogFilePath=" followed by value, so the empty string passed in yields
	 * "LogFilePath=".
	 */
	private static void setLogFilePath(IniHandler iniHandler, String value){
		String section = "LOGFILE";
		String key = "LogFilePath";
		String line = key + "=" + value;
		printLine(section + " set: " + line);

		iniHandler.addTo(section, key, key + "=" + value);
	}

 }
