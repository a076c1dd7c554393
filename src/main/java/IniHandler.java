import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * IniHandler is an INI file handler. It supports following actions
 * 1) key and its value reading based on a search [IniFile section]Key1=Value1
 * 2) section name reading based on a search word
 * 3) Method to delete key and value line.
 * 4) Method to create a new key and value line.
 * 5) Method to correct values to be inside predefined maximums and minimums.
 */
public class IniHandler {

	private String m_FileName = null;
	private boolean m_initialized = false;

	/**
	 * IniHandler Constructor. Constructing this handler requires the name of
	 * the ini file. The file name is assigned into m_FileName.
	 *
	 * @param fileName Name of the ini file.
	 */
	public IniHandler(String fileName) {
		m_FileName = fileName;
		File file = new File(fileName);
		if (!file.exists()) {
			CmdLine.printLine("ERROR: File: " + file.getPath() + " not found.");
			m_FileName = null;
		}
		// A missing file also fails this check, so both errors are printed for it.
		if (!file.canRead() || !file.canWrite()) {
			CmdLine.printLine("ERROR: No access (R/W) rights to file: " + file);
			m_FileName = null;
		}
		// m_initialized is true only when the file existed and was readable and writable at
		// construction. Every public read or write checks it first.
		if (m_FileName != null) {
			m_initialized = true;
		} else {
			m_initialized = false;
		}
	}

	public boolean isInitialized() {
		return m_initialized;
	}

	public String fullPath() {
		return m_FileName;
	}

	/**
	 * Method to test is section and key found from ini file
	 *
	 * @param section Ini file section (in []). Can be empty when
	 *	searched.
	 * @param key String key in Ini file without double quotation marks ("").
	 * @return True if the key found from ini file
	 */
	public boolean isKey(String section, String key) {
		boolean retVal = false;
		try {
			if (m_initialized) {
				// Create and feed a BufferedReader using a FileReader
				// so that we can actually read the file
				BufferedReader br = new BufferedReader(new FileReader(m_FileName));
				String strLine = null;
				while ((strLine = br.readLine()) != null) {
					// check all lines.
					String testString = "[" + section + "]";
					// Prefix match at column 0: leading spaces before "[" make the section unseen.
					// An empty section looks for "[]".
					if (strLine.regionMatches(0, testString, 0, testString.length())) {
						// section found. Look for keys
						if (!key.isEmpty()) {
							// seek this key
							while ((strLine = br.readLine()) != null) {
								// Any line holding both brackets ends the section, including a key
								// whose value contains them.
								if (strLine.contains("[") && strLine.contains("]")) {
									break; // next section reached, key not found.
								}
								// The key must start the line and be followed directly by "=" with
								// no spaces.
								if (strLine.regionMatches(0, key + "=", 0, key.length() + 1)) {
									retVal = true;
									break; // break seeking keys from this section.
								}
							}
						} else {
							retVal = true;
						}
						// Only the first matching header is searched; a repeated section later in
						// the file is ignored.
						break;
					}
				}
				// Close the input stream
				br.close();
			}
		} catch (IOException e) {
			CmdLine.printLine("isKey(" + section + ", " + key + ") throws");
			e.printStackTrace();
		}
		return retVal;
	}

	public boolean addTo(String section, String key, String keyAndValueLine) {
		boolean retVal = false;
		try {
			// An empty key always gives null here, so section-only requests take the else branch.
			String strLine = searchCorrectLine(section, key);
			if (strLine != null) {
				// An existing key is replaced in its place; a keyAndValueLine with nothing after
				// "=" removes it.
				if (saveLineToIniFile(section, keyAndValueLine)) {
					retVal = true;
				} else {
					retVal = false;
					CmdLine.printLine("ERROR: saveToIniFile(" + section + ", " + key + ", " + keyAndValueLine + ") returns false");
				}
			} else {
				if (key.isEmpty()) {
					// add the section if missing
					if (isKey(section, "") || writeMissingSection(section)) {
						retVal = true;
					}
				} else {
					retVal = writeMissingKeyAndValue(section, key, keyAndValueLine);
				}
			}
		} catch (Exception e) {
			CmdLine.printLine("writeMissingSection; section = " + section + ", key = " + key + ", keyAndValueLine = " + keyAndValueLine + " throws: " + e.getMessage());
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Method to read a double keyValue from Ini file.
	 *
	 * @param section Ini file section (in []). Can be empty when
	 * searched.
	 * @param key String key in Ini file without double quotation marks ("").
	 * @return keyValue in Ini file as double.
	 */
	public double getDoubleKeyValue(String section, String key) throws EmptyIniStringException {
		// On IOException 0 is returned without an exception.
		double retVal = 0;
		try {
			String strLine = searchCorrectLine(section, key);
			if (strLine != null) {
				int keyIndex = seekKeyvalueIndex(strLine);
				String keyValue = strLine.substring(keyIndex);
				// Only spaces are removed; a tab still makes parsing fail. For example "Key1= 2.5
				// " gives 2.5.
				keyValue = keyValue.replaceAll(" ", ""); // remove spaces
				try {
					retVal = Double.parseDouble(keyValue);
				} catch (Exception e) {
					// parsing failed
					throw new EmptyIniStringException("Illegal value at [" + section + "], key: " + key + ", keyValue = " + keyValue);
				}
			} else {
				throw new EmptyIniStringException("No key found: [" + section + "], key: " + key);
			}
		} catch (IOException e) {
			CmdLine.printLine("getDoubleKeyValue(" + section + ", " + key + ") throws IOException");
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Overload for integers, see comments at ::getDoubleKeyValue()
	 */
	public int getIntKeyValue(String section, String key) throws EmptyIniStringException {
		int retVal = 0;
		try {
			String strLine = searchCorrectLine(section, key);
			if (strLine != null) {
				int keyIndex = seekKeyvalueIndex(strLine);
				String keyValue = strLine.substring(keyIndex);
				keyValue = keyValue.replaceAll(" ", ""); // remove spaces
				try {
					// Whole numbers only: "10" parses, "1.0" or "1e3" throws
					// EmptyIniStringException.
					retVal = Integer.parseInt(keyValue);
				} catch (Exception e) {
					// parsing failed
					throw new EmptyIniStringException("Illegal value at [" + section + "], key: " + key + ", keyValue = " + keyValue);
				}
			} else {
				throw new EmptyIniStringException("No key found: [" + section + "], key: " + key);
			}
		} catch (IOException e) {
			CmdLine.printLine("getIntKeyValue(" + section + ", " + key + ") throws");
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * String overload for string values
	 */
	public String getStringKeyValue(String section, String key) throws EmptyIniStringException {
		String retVal = "";
		try {
			String strLine = searchCorrectLine(section, key);
			if (strLine != null) {
				int keyIndex = seekKeyvalueIndex(strLine);
				// The value is returned raw, spaces included: "Key1= a b" gives " a b", and
				// "Key1=" gives "".
				retVal = strLine.substring(keyIndex);
			} else {
				throw new EmptyIniStringException("No key found: [" + section + "], key: " + key);
			}
		} catch (IOException e) {
			CmdLine.printLine("getIntKeyValue(" + section + ", " + key + ") throws IOException");
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Method to seek all section names of section word: the section of that
	 * name, or the S-curves of that type. Returns the section names without
	 * brackets in a String array.
	 *
	 * @param section Section word to seek.
	 * @return String array filled with section names or null
	 * if no section is found.
	 */
	public String[] getSectionNames(String section) {

		String[] retVal = null;

		try {
			if (m_initialized) {
				// Create and feed a BufferedReader using a FileReader
				// so that we can actually read the file
				BufferedReader br = new BufferedReader(new FileReader(m_FileName));
				String strLine = null;
				int numSections = 0;
				while ((strLine = br.readLine()) != null) {
					if (strLine.contains("[") && strLine.contains("]")) {
						if (SCurveHandler.isScurve(strLine)) {
							// if SCurve, first remove starting [ and ] brackets.
							String scurve = strLine.replaceAll("\\W", "");
							// "\\W" keeps "_", and the name is cut to one character past the first
							// underscore. For example "[Ab_C7]" becomes "Ab_C". Without an
							// underscore indexOf gives -1 and only the first character is kept.
							scurve = scurve.substring(0, scurve.indexOf("_") + 2);
							if (scurve.equals(section)) {
								numSections++;
							}
						} else {
							// remove section brackets
							String testSection = strLine.replaceAll("\\W", "");
							if (testSection.equals(section)) {
								numSections++;
							}
						}
					}
				}
				// The first pass only counts, so the array can be sized exactly before the second
				// pass fills it.
				br.close(); // close & open to start from beginning again
				if (numSections != 0) {
					retVal = new String[numSections];
					br = new BufferedReader(new FileReader(m_FileName));
					strLine = null;
					int index = 0;
					while ((strLine = br.readLine()) != null) {
						if (strLine.contains("[") && strLine.contains("]")) {
							// section found in the line, tested as when counted
							String testSection = strLine.replaceAll("\\W", "");
							if (SCurveHandler.isScurve(strLine)) {
								testSection = testSection.substring(0, testSection.indexOf("_") + 2);
							}
							if (testSection.equals(section)) {
								// remove the brackets
								strLine = strLine.replaceAll("\\W", "");
								strLine = strLine.replaceAll("\\s", "");
								retVal[index] = strLine;
								index++;
								// Stops once the array is full, so index never runs past
								// numSections.
								if (index >= numSections) {
									break; // finish when all found.
								}
							}
						}
					}
				}
				// Close the input stream
				br.close();
			}
		} catch (IOException e) {
			CmdLine.printLine("getSectionNames(" + section + ") throws IOException");
			e.printStackTrace();
		}
		// null when no section matches or the handler is not initialized.
		return retVal;
	}

	/**
	 * Method to count sections of the given scurve type in Ini file
	 *
	 * @param scurveType Scurve type to count
	 * @return Number of sections of this type
	 */
	int countSCurves(String scurveType) throws IOException {
		int numCurves = 0;
		BufferedReader br = new BufferedReader(new FileReader(m_FileName));
		String line = null;
		while ((line = br.readLine()) != null) {
			if (line.contains("[")) {
				String testLine = line.replaceAll("\\W", ""); // remove brackets etc extra
				// Same cut as getSectionNames, applied to every line containing "[". No
				// m_initialized check is made here.
				testLine = testLine.substring(0, testLine.indexOf("_") + 2);
				if (testLine.equals(scurveType)) {
					numCurves++;
				}
			}
		}
		br.close();
		return numCurves;
	}

	/**
	 * Method to delete line specified by section & key in Ini file
	 *
	 * @param section Ini file section (in []).
	 * @param keyToDelete Key value to be deleted in the same line in Ini file
	 * (in addition to key=)
	 * @return true if key & value removed successfully from ini file.
	 */
	public boolean deleteLine(String section, String keyToDelete) {
		boolean retVal = false;
		try {
			String strLine = searchCorrectLine(section, keyToDelete);
			if (strLine != null) {
				// Passing "key=" asks saveLineToIniFile to drop the line. false is returned when
				// the key is absent.
				if (saveLineToIniFile(section, keyToDelete + "=")) {
					retVal = true;
				} else {
					retVal = false;
					CmdLine.printLine("ERROR: saveToIniFile(" + section + ", " + keyToDelete + ", \"\") returns false");
				}
			}
		} catch (IOException e) {
			CmdLine.printLine("ERROR: searchCorrectLine(" + section + ", " + keyToDelete + ") throws: " + e.getMessage());
		}
		return retVal;
	}

	/**
	 * Replaces scurve section index to another value.
	 *
	 * @param changeFromThis Changing this. For example "SCurveFunction1" (no
	 * brackets)
	 * @param changeToThis Changing to this. For example "Function1" (no
	 * brackets)
	 */
	public void changeScurveSectionIndex(String changeFromThis, String changeToThis) {
		// replaceIniLine matches by substring, so every line containing "[from]" is replaced
		// whole. Including "]" keeps "[X1]" from matching "[X10]".
		if (!replaceIniLine("[" + changeFromThis + "]", "[" + changeToThis + "]")) {
			System.out.println("ERROR: changeScurveSectionIndex(" + changeFromThis + ", " + changeToThis + " fails.");
		}
	}

	/**
	 * Method to search correct section & key line from ini file.
	 *
	 * @param section Ini file section, for example AA685jOutputs for
	 * [AA685jOutputs]Key1=10
	 * @param key key value in section, for example Key1 for
	 * [AA685jOutputs]Key1=10
	 * @return Ini file line key=value, or null if not found or key is empty.
	 */
	private String searchCorrectLine(String section, String key) throws IOException {

		String retString = null;
		if (m_initialized) {
			if (!key.isEmpty()) {
				// Create and feed a BufferedReader using a FileReader
				// so that we can actually read the file
				BufferedReader br = new BufferedReader(new FileReader(m_FileName));
				String strLine = null;
				boolean sectionFound = false;
				while ((strLine = br.readLine()) != null) {
					// ignore empty lines
					if (strLine.isEmpty()) {
						continue;
					}
					if (strLine.contains("[") && strLine.contains("]")) {
						// test if this is the section searched.
						String thisSection = strLine.replaceAll("\\W", "");
						if (thisSection.equals(section)) {
							sectionFound = true;
							continue;
						} else {
							sectionFound = false;
							continue;
						}
					} else {
						if (sectionFound) {
							// test if section found and correct key
							if (strLine.contains("=")) {
								// The key is the exact text before the first "=", so "Key1 =10"
								// does not match "Key1". The first match in the section wins.
								String thisKey = strLine.substring(0, strLine.indexOf("="));
								if (thisKey.equals(key)) {
									// correct section & key found.
									retString = strLine;
									break;
								}
							}
						} // sectionFound
					} // !section line
				} // END while readLine
				// Close the input stream
				br.close();
			}
		}
		return retString;
	}

	/**
	 * Method to return index of keyvalue found from ini line. (after the first
	 * "=" skip to first character of value)
	 *
	 * @param keyvalue Line to be seeked
	 */
	private int seekKeyvalueIndex(String keyvalue) {
		// Without "=" this gives -1 + 1 = 0 and the whole line is the value. "Key1=10" gives 5.
		int retVal = keyvalue.indexOf("="); // first "=" is after "Key"
		retVal++; // point to char after the 1st ="
		return retVal;
	}

	/**
	 * Method to append a line to the end of Ini file
	 *
	 * @param lineToSave Line to be written to ini file.
	 * @return true if given line successfully added to file.
	 */
	private boolean saveLineToIniFile(String lineToSave) {
		boolean retVal = false;
		if (m_initialized) {
			try {
				File originalFile = new File(m_FileName);
				if (!originalFile.exists()) {
					originalFile.createNewFile();
				}
				// Create new temporary copy
				File tmpFile = new File(m_FileName + ".tmp");
				if (tmpFile.exists()) {
					tmpFile.delete();
				}
				tmpFile.createNewFile();
				originalFile.setWritable(true);
				tmpFile.setWritable(true);
				BufferedReader reader = new BufferedReader(new FileReader(m_FileName));
				PrintWriter writer = new PrintWriter(new FileWriter(tmpFile));
				String line = null;
				while ((line = reader.readLine()) != null) {
					writer.println(line);
				}
				line = "";
				writer.println(line); // empty line for separating
				// A blank line is written before the appended line to separate it from the
				// previous content.
				line = lineToSave;
				writer.println(line);
				// Close reader and writer.
				reader.close();
				writer.close();
				//
				// Rename back to original name and replace
				//
				originalFile.delete();
				retVal = tmpFile.renameTo(originalFile);
			} catch (Exception e) {
				CmdLine.printLine("saveToIniFile(" + lineToSave + ") throws: " + e.getMessage());
				e.printStackTrace();
			}
		}
		return retVal;
	}

	/**
	 * Method to replace line in Ini file
	 *
	 * @param lineToReplace Original line in Ini file to be replaced. (note: not
	 * exact string)
	 * @param replacingLine New line to be written to ini file.
	 * @return true is line replaced in Ini file
	 */
	private boolean replaceIniLine(String lineToReplace, String replacingLine) {
		boolean retVal = false;
		if (m_initialized) {
			try {
				File originalFile = new File(m_FileName);
				if (!originalFile.exists()) {
					originalFile.createNewFile();
				}

				// Create new temporary copy
				File tmpFile = new File(m_FileName + ".tmp");
				if (tmpFile.exists()) {
					tmpFile.delete();
				}
				tmpFile.createNewFile();
				originalFile.setWritable(true);
				tmpFile.setWritable(true);
				BufferedReader reader = new BufferedReader(new FileReader(m_FileName));
				PrintWriter writer = new PrintWriter(new FileWriter(tmpFile));
				String line = null;
				// loop lines in original ini file
				while ((line = reader.readLine()) != null) {
					// test if found replacing target
					if (line.contains(lineToReplace)) {
						// replace original line with replacingLine
						writer.println(replacingLine);
					} else {
						writer.println(line);
					}
				}
				// Close reader and writer.
				reader.close();
				writer.close();
				//
				// Rename back to original name and replace
				//
				originalFile.delete();
				retVal = tmpFile.renameTo(originalFile);
			} catch (Exception e) {
				CmdLine.printLine("replaceIniLine(" + lineToReplace + ", " + replacingLine + ") throws: " + e.getMessage());
				e.printStackTrace();
			}
		}
		return retVal;
	}

	/**
	 * Method to write a line into Ini file in correct section.
	 *
	 * @param section Section of line to be written in Ini file file.
	 * @param toSave Line to be saved in form key=value. A line with an empty
	 * value deletes the key.
	 * @return True if writing successful
	 */
	private boolean saveLineToIniFile(String section, String toSave) {
		boolean retVal = false;
		if (m_initialized) {
			try {
				File originalFile = new File(m_FileName);
				// A missing file gives false without writing anything.
				if (originalFile.exists()) {
					// Create new temporary copy
					File tmpFile = new File(m_FileName + ".tmp");
					if (tmpFile.exists()) {
						tmpFile.delete();
					}
					tmpFile.createNewFile();
					originalFile.setWritable(true);
					tmpFile.setWritable(true);
					BufferedReader reader = new BufferedReader(new FileReader(m_FileName));
					PrintWriter writer = new PrintWriter(new FileWriter(tmpFile));
					String line = null;
					boolean sectionFound = false;
					boolean written = false;
					// loop lines in original ini file
					while ((line = reader.readLine()) != null) {
						// ignore empty lines
						if (line.isEmpty()) {
							continue;
						}
						// test section
						if (line.contains("[") && line.contains("]")) {
							// section label -> test if correct
							String thisSection = line.replaceAll("\\W", "");
							if (thisSection.equals(section)) {
								// this is correct section
								sectionFound = true;
								writer.println(line);
								continue;
							} else {
								// The next header ends the target section, so a new key is written
								// just before it, after the section's last line.
								if (sectionFound && !written) {
									// add the key & line after last keyvalue in correct section.
									writer.println(toSave);
									written = true;
								}
								// write this line
								writer.println(line);
								//
								// not the wanted section
								sectionFound = false;
								continue;
							}
						} else {
							// this line is not section
							if (sectionFound && !written && line.contains("=")) {
								// key ?
								String keyFromLine = line.substring(0, line.indexOf("="));
								// toSave must contain "=", else substring(0, -1) throws, the catch
								// below logs it and false is returned.
								String keyToSave = toSave.substring(0, toSave.indexOf("="));
								if (keyFromLine.equals(keyToSave)) {
									// replace existing key value
									// (as long as value is not "=")
									if (!toSave.substring(toSave.indexOf("=")).equals("=")) {
										// No newline if deleting line (empty string).
										// Adding key value
										writer.println(toSave);
									}
									// Only the first matching key in the section is replaced;
									// later duplicates are copied unchanged.
									written = true;
									// do not add the original line
									continue;
								}
							}
							// not a correct key
							writer.println(line);
						}
					}
					//
					// write to last line & new section if not found
					//
					if (!written) {
						// sectionFound still true here means the target was the last section, so
						// the line is appended without a header.
						if (!sectionFound) {
							writer.println("[" + section + "]");
						}
						writer.println(toSave); // add last line + new section
					}
					// Close reader and writer.
					reader.close();
					writer.close();
					//
					// Rename back to original name and replace
					//
					originalFile.delete();
					retVal = tmpFile.renameTo(originalFile);
				} // END original exists
			} catch (Exception e) {
				CmdLine.printLine("saveToIniFile(" + section + ", " + toSave + ") throws: " + e.getMessage());
				e.printStackTrace();
			}
		} // END initialized
		return retVal;
	}

	/**
	 * Method to write new section into end of the ini file.
	 *
	 * @param section Writes this section to the end of Ini file.
	 * @return True if append successful
	 */
	private boolean writeMissingSection(String section) throws IOException {
		boolean retVal = false;
		if (m_initialized) {
			// An S-curve section is placed after the last section of its type instead of at the
			// end of the file.
			if (SCurveHandler.isScurve(section)) {
				if (saveScurveSectionNameToIniFile("[" + section + "]")) {
					retVal = true;
				}
			} else {
				if (saveLineToIniFile("[" + section + "]")) {
					retVal = true;
				}
			}
		}
		return retVal;
	}

	/**
	 * Method to write new scurve to the end of its type. For example
	 * SCurveToque3 would be appended after SCurveToque2. If no previous
	 * SCurve of the same type is found, it is appended to the end of the file.
	 *
	 * @param scurve Writes this section to the Ini file.
	 * @return True if append successful
	 */
	private boolean saveScurveSectionNameToIniFile(String scurve) {
		boolean retVal = false;
		if (m_initialized) {
			try {
				String scurveType = SCurveHandler.getScurveType(scurve);
				int count = countSCurves(scurveType);
				// Assumes indexes of this type run contiguously from 0, so the last one is count -
				// 1. For example, three sections of the type give count 3 and the search for
				// scurveType + "2"; with count 0 the "-1" name never matches and the header goes
				// to the end of the file.
				String lastSameTypeScurve = scurveType + Integer.toString(count - 1);

				File originalFile = new File(m_FileName);
				if (originalFile.exists()) {
					// Create new temporary copy
					File tmpFile = new File(m_FileName + ".tmp");
					if (tmpFile.exists()) {
						tmpFile.delete();
					}
					tmpFile.createNewFile();
					originalFile.setWritable(true);
					tmpFile.setWritable(true);
					BufferedReader reader = new BufferedReader(new FileReader(m_FileName));
					PrintWriter writer = new PrintWriter(new FileWriter(tmpFile));
					String line = null;
					boolean thisSection = false;
					boolean written = false;
					// loop lines in original ini file
					while ((line = reader.readLine()) != null) {
						if (thisSection) {
							if (line.contains("[") && line.contains("]")) {
								// Next [section] point reached -> write scurve
								writer.println(scurve);
								thisSection = false;
							}
							// Blank lines inside the target section are dropped so the inserted
							// header follows its content directly.
							if (!line.isEmpty()) {
								writer.println(line);
							}
						} else {
							writer.println(line);
						}
						// The header test runs after the copy, so the matching header is written
						// before thisSection is set. The continue keeps it set.
						if (line.contains("[") && line.contains("]")) {
							// section label -> test if correct
							if (line.contains("[" + lastSameTypeScurve + "]")) {
								thisSection = true;
								written = true;
								continue;
							}
							// lastSameTypeScurve not reached yet
							thisSection = false;
						}
					}
					// check if written ( end of ini file with no next section )
					if (!written || thisSection) {
						writer.println(scurve);
						written = true;
					}
					// Close reader and writer.
					reader.close();
					writer.close();
					//
					// Rename back to original name and replace
					//
					originalFile.delete();
					retVal = tmpFile.renameTo(originalFile);
				}
			} catch (Exception e) {
				CmdLine.printLine("saveScurveSectionNameToIniFile(" + scurve + ") throws: " + e.getMessage());
				e.printStackTrace();
			}
		}
		return retVal;
	}

	/**
	 * Method to write keyAndValueLine into end of section.
	 *
	 * @param section Writes to this section
	 * @param key Checks line contents
	 * @param keyAndValue Writes this key & value
	 * @return True if the key was found or written
	 */
	private boolean writeMissingKeyAndValue(String section, String key, String keyAndValue) throws IOException {
		boolean retVal = true;
		boolean keyFound = false;
		// is key found without brackets etc extra?
		if (m_initialized) {
			BufferedReader br = new BufferedReader(new FileReader(m_FileName));
			String strLine = null;
			boolean sectionFound = false;
			while ((strLine = br.readLine()) != null) {
				// All whitespace is removed before comparing, unlike searchCorrectLine, so "Key1 =
				// 5" is found here as "Key1". A key found here is not written again and true is
				// returned.
				strLine = strLine.replaceAll("\\s", ""); // remove whitespace
				// ignore empty lines
				if (strLine.isEmpty()) {
					continue;
				}
				if (strLine.contains("[") && strLine.contains("]")) {
					// test if this is the section searched.
					String thisSection = strLine.replaceAll("\\W", "");
					if (thisSection.equals(section)) {
						sectionFound = true;
						continue;
					} else {
						if (!sectionFound) {
							sectionFound = false;
							continue;
						}
						// end of the searched section reached
						break;
					}
				} else if (strLine.contains("=")) {
					// test if correct key
					String thisKey = strLine.substring(0, strLine.indexOf("="));
					if (sectionFound && thisKey.equals(key)) {
						// correct key found.
						keyFound = true;
						break;
					}
				}
			}
			br.close();
		}
		//
		// Add key & keyAndValue if not found
		//
		if (keyFound == false) {
			retVal = saveLineToIniFile(section, keyAndValue);
		}
		return retVal;
	}

	/**
	 * Method to check that double value is between minimum & maximum values If
	 * not, return min or max.
	 *
	 * @param value Value to be checked.
	 * @param min Minimum value.
	 * @param max Maximum value.
	 */
	double checkRange(double value, double min, double max) {
		double retVal = 0.0;

		// With NaN both comparisons are false and NaN is returned. If min > max, a low value gets
		// min. For example checkRange(15, 0, 10) gives 10.
		if (value < min) {
			retVal = min;
		} else if (value > max) {
			retVal = max;
		} else {
			retVal = value;
		}

		return retVal;
	}

	/**
	 * Method to check that integer value is between minimum & maximum values If
	 * not, return min or max.
	 *
	 * @param value Value to be checked.
	 * @param min Minimum value.
	 * @param max maximum value.
	 */
	int checkRange(int value, int min, int max) {
		int retVal = 0;
		//
		// Check if beneath minimum
		//
		if (value < min) {
			retVal = min;
		} else if (value > max) {
			retVal = max;
		} else {
			retVal = value;
		}

		return retVal;
	}
}
