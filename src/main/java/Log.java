import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Class Log writes lines to log file.
 */
public class Log {

	/**
	 * Writes string to log file.
	 *
	 * @param line Line to append to the log file.
	 */
	public static void println(String line) {
		// Relative names resolve against the working directory.
		File logFile = new File("PmIniMerge.log");
		File tmpFile = new File("PmIniMerge.temporary");
		BufferedReader reader = null;
		PrintWriter writer = null;
		// The whole log is copied to a temporary file on every call, so each call costs time in
		// proportion to the log size.
		try {
			logFile.createNewFile();
			tmpFile.createNewFile();
			reader = new BufferedReader(new FileReader(logFile));
			writer = new PrintWriter(new FileWriter(tmpFile));
			if (reader != null && writer != null) {
				String readLine = "beginning";
				while ((readLine = reader.readLine()) != null) {
					writer.println(readLine);
				}
				// add line
				writer.println(line);
			}
			// Close reader and writer.
			reader.close();
			writer.close();
			//
			// Rename back to original name and replace
			//
			logFile.delete();
			tmpFile.renameTo(new File(logFile.getPath()));
		} catch (IOException e) {
			System.out.println("ERROR: Log.println throws: " + e.getMessage());
		}
	}

	/**
	 * Rename log file to make FAILED file version.
	 */
	public static void renameFailedLog() {
		File logFile = new File("PmIniMerge.log");
		// A later println finds no log and starts a new one, because createNewFile makes it.
		logFile.renameTo(new File("PmIniMergeFAILED.log"));
	}
}
