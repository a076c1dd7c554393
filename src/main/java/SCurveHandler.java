/*
 * Keeps an in-memory Scurve snapshot of each of seven curve families read through IniHandler, and
 * edits the file's numbered curve sections. A family's sections are its type plus an index, such
 * as PAN_S0 and PAN_S1, and each family also has an owning section holding NoSCurves and
 * SelectedSCurve. searchFrom asks another handler whether it holds a curve with the same content.
 * copyFrom inserts a source handler's curve into this one: it closes gaps in the indices, shifts
 * later sections up, writes the keys, then rebuilds that family's snapshot. A snapshot reflects
 * file edits only when the constructor or copyFrom builds it.
 */
import java.io.IOException;

public class SCurveHandler {
    
    /**
     * Each snapshot field stays null when its family had no sections; getScurve hands these fields
     * out directly, so callers must allow null.
     */
    private Scurve pan = null;
    private Scurve bitew = null;
    private Scurve tomo = null;
    private Scurve ceph = null;
    private Scurve dixi = null;
    private Scurve prosensor = null;
    private Scurve proceph = null;
    
    private IniHandler iniHandler = null;


    public SCurveHandler(IniHandler iniHandler) throws IOException
    {
	this.iniHandler = iniHandler;

	int numCurves = 0;
	
	String curve = "PAN_S";		// Pan Curves
	numCurves = this.iniHandler.countSCurves(curve);
	// A family with zero sections gets no Scurve, leaving its field null.
	if ( numCurves > 0 ){
	    this.pan = new Scurve(this.iniHandler, curve, numCurves);
	}
	    
	curve = "BITEW_S";		// Bitew Curves
	numCurves = this.iniHandler.countSCurves(curve);
	if ( numCurves > 0 ){
	    this.bitew = new Scurve(this.iniHandler, curve, numCurves);
	}
	    
	curve = "TOMO_S";		// Tomo Curves
	numCurves = this.iniHandler.countSCurves(curve);
	if ( numCurves > 0 ){
	    this.tomo = new Scurve(this.iniHandler, curve, numCurves);
	}
	    
	curve = "CEPH_S";		// Ceph Curves
	numCurves = this.iniHandler.countSCurves(curve);
	if ( numCurves > 0 ){
	    this.ceph = new Scurve(this.iniHandler, curve, numCurves);
	}
	    
	curve = "DIXI_S";		// Dixi Curves
	numCurves = this.iniHandler.countSCurves(curve);
	if ( numCurves > 0 ){
	    this.dixi = new Scurve(this.iniHandler, curve, numCurves);
	}
	    
	curve = "PROS_S";		// ProSensor Curves
	numCurves = this.iniHandler.countSCurves(curve);
	if ( numCurves > 0 ){
	    this.prosensor = new Scurve(this.iniHandler, curve, numCurves);
	}
	  
	curve = "PROCEPH_S";		// proceph Curves
	numCurves = this.iniHandler.countSCurves(curve);
	if ( numCurves > 0 ){
	    this.proceph = new Scurve(this.iniHandler, curve, numCurves);
	}
    }

    public static boolean isScurve(String line)
    {
	boolean retVal = false;
	// Reducing the line to its type name means "[PAN_S3]" becomes "PAN_S" and matches, while an
	// owning section such as DIMAX2_P becomes DIMAX_P and does not.
	String typeName = SCurveHandler.getScurveType(line);
	if ( typeName.equals("PAN_S")|| typeName.equals("BITEW_S") || 
		 typeName.equals("TOMO_S") ||typeName.equals("CEPH_S") ||
		 typeName.equals("DIXI_S") || typeName.equals("PROS_S") ||
	     typeName.equals("PROCEPH_S"))
	{
	    retVal = true;
	}
	return retVal;
    }

    /**
     * Takes this handler's curve stored under sectionToLook and asks the target's snapshot whether
     * any of its curves of that family has the same content, at whatever index; false when the
     * target has no curves of that family.
     */
    public boolean searchFrom(SCurveHandler targetHandler, String sectionToLook)
    {
	boolean retVal = false;

	String curveType = SCurveHandler.getScurveType(sectionToLook);

	Scurve thisScurve = this.getScurve(this, curveType);
	
	Scurve targetScurve = this.getScurve(targetHandler, curveType);
	
	// The null check comes first, so compare is never called on a missing target snapshot.
	if (targetScurve != null && targetScurve.compare(thisScurve, sectionToLook) )
	{
	    retVal = true;
	}

	return retVal;
    }

    public String copyFrom(SCurveHandler sourceHandler, String sectionToCopy) throws IOException
    {
	
	/*
	 * okay, at this point you have to know that this = the destination 
	 * in this application.
	 * 
	 */
	String curveType = SCurveHandler.getScurveType(sectionToCopy);
	// Counted before sorting and shifting, so it stays the number of existing sections and bounds
	// both steps.
	int numScurves = this.iniHandler.countSCurves(curveType);

	// Sorting first makes indices contiguous from 0, which makeRoomForScurve relies on when it
	// shifts by plain index arithmetic.
	this.sortDestinationScurves(curveType, numScurves);

	Scurve thisScurve = this.getScurve(this, curveType);

	Scurve sourceScurve = this.getScurve(sourceHandler, curveType);

	// The digits after the last S give the index, e.g. "PROS_S2" gives 2; this works because each
	// family name ends in "_S".
	int newCurveIndex = Integer.parseInt(sectionToCopy.substring(sectionToCopy.lastIndexOf("S")+1));
	
	this.makeRoomForScurve(curveType, newCurveIndex, numScurves);

	int selectedScurve = this.getSelectedScurveIndex(curveType);
	// A selected curve at or above the insertion point has moved up one, so the pointer follows
	// it. With selection 2, insertion at 1 and three curves, it becomes 3. A missing selection
	// (-1) is left alone.
	if ( selectedScurve >= newCurveIndex && selectedScurve < numScurves ){
	    this.setSelectedScurveIndex(curveType, selectedScurve + 1);
	}
	
	
	
	if ( this.iniHandler.isKey(sectionToCopy, "") == false ){
	    this.iniHandler.addTo(sectionToCopy, "", "");
	}
	
	/*
	 * From here we just copy the scurve from the source(Donor Curve class)
	 * to the destination (reciever scurve class)
	 */
	this.deleteExcessCurveModeKey(sourceScurve, sectionToCopy);
	
	// Name is always written; CurveMode only when the source has one, in which case the call above
	// has already removed the old line.
	this.writeScurveNameKey(sourceScurve, sectionToCopy);
	this.writeScurveCurveModeKey(sourceScurve, sectionToCopy);
	
	

	// -1 when this handler had no snapshot of the family, which makes the excess-point deletion
	// run zero times.
	int numOldPoints = (thisScurve == null) ? -1 : thisScurve.getNoControlPoints(sectionToCopy);
/*
 *  number of controll points is 1 based indexing so numControll points of 5 means you have x1,y1...x5,y5
 */	
	int numPoints = this.writeScurveNoControlPointsKey(sourceScurve, sectionToCopy);

	
	// The percent keys are deleted here and written again last, after the control points.
	this.deleteExcessScurveInputAndOutputPerCentKeys(sectionToCopy);

	
	this.deleteExcessScurveXAndYControlPointKeys(sectionToCopy, numPoints, numOldPoints);
	this.writeScurveXAndYControlPointKeys(sourceScurve, sectionToCopy, numPoints);
	
	this.writeScurveInputPerCentKey(sourceScurve, sectionToCopy);
	this.writeScurveOutputPerCentKey(sourceScurve, sectionToCopy);
	
	int numCurves = this.iniHandler.countSCurves(curveType);
	// The old snapshot's section names are stale after the shift and insert, so it is rebuilt from
	// the file and the switch stores it in the family's field.
	thisScurve = new Scurve(this.iniHandler, curveType, numCurves);
	switch (curveType) {
	    case "PAN_S": this.pan = thisScurve; break;
	    case "BITEW_S": this.bitew = thisScurve; break;
	    case "TOMO_S": this.tomo = thisScurve; break;
	    case "CEPH_S": this.ceph = thisScurve; break;
	    case "DIXI_S": this.dixi = thisScurve; break;
	    case "PROS_S": this.prosensor = thisScurve; break;
	    case "PROCEPH_S": this.proceph = thisScurve; break;
	}
	
	return sectionToCopy;
    }

    /**
     * Renames sections so indices 0 to numCurves-1 all exist. With PAN_S0, PAN_S2 and PAN_S3,
     * index 1 is missing, so PAN_S2 becomes PAN_S1. Index 2 is then missing, so PAN_S3 becomes
     * PAN_S2.
     */
    private void sortDestinationScurves(String curveType, int numCurves)
    {
	
	for ( int ii = 0; ii < numCurves ; ii++ ){
	    String curveToTest = curveType + ii;
	    if (this.iniHandler.isKey(curveToTest, "") == false ){
		int jj = ii + 1;
		int biggestScurveIndex = this.getBiggestScurveIndex(curveType);
		// The search stops past the largest index in the file, so a run of missing indices cannot
		// loop forever.
		while (this.iniHandler.isKey(curveType + jj, "") == false){
		    jj++;
		    if ( jj > biggestScurveIndex ){
			break;		// should never happen!
		    }
		}
		this.iniHandler.changeScurveSectionIndex(curveType + jj, curveType + ii);
	    }
	}
    }

    /**
     * Returns the largest number found after the last S of the family's section names, or 0 when
     * there are none.
     */
    private int getBiggestScurveIndex(String curveType)
    {
	int retVal = 0;
	
	String[] scurveSections = this.iniHandler.getSectionNames(curveType);
	
	int test = 0;
	for ( int ii = 0; ii < scurveSections.length; ii++ ){
	    test = Integer.parseInt(scurveSections[ii].substring(scurveSections[ii].lastIndexOf("S")+1));
	    if ( test > retVal )
	    {
		retVal = test;
	    }
	}

	return retVal;
    }

    private void makeRoomForScurve(String curveType, int newCurveIndex,	int numCurves)
    {
	// Runs from the top down so each target index is already vacated before a section moves into
	// it. With three curves and insertion at 1, it moves S3 to S4, S2 to S3, then S1 to S2,
	// leaving S1 free.
	for ( int ii = numCurves; ii >= newCurveIndex; ii-- ){
	    this.iniHandler.changeScurveSectionIndex(curveType + ii, curveType + (ii+1));
	}
    }

    /**
     * A section absent from the source snapshot yields -1, which is written as
     * "OutputPerCent=-1.0"; the InputPerCent writer behaves the same.
     */
    private void writeScurveOutputPerCentKey(Scurve scurve,	String section)
    {
	String key = "OutputPerCent";
	String lineToWrite = key + "=" + scurve.getOutputPerCent(section);
	this.iniHandler.addTo(section, key, lineToWrite);
    }

    private void writeScurveInputPerCentKey(Scurve scurve, String section)
    {
	String key = "InputPerCent";
	String lineToWrite = key + "=" + scurve.getInputPerCent(section);
	this.iniHandler.addTo(section, key, lineToWrite);
    }

    /**
     * Removes points the old curve had beyond the new count: numPoints 3 and numOldPoints 5 delete
     * x4, y4, x5 and y5.
     */
    private void deleteExcessScurveXAndYControlPointKeys(String section, int numPoints, int numOldPoints)
    {
	for ( int ii = numPoints + 1; ii <= numOldPoints; ii++ ){
	    this.iniHandler.deleteLine(section, "x"+ii);
	    this.iniHandler.deleteLine(section, "y"+ii);
	}
    }

    /**
     * Keys are 1-based while the arrays are 0-based, so index ii writes x(ii+1). If the source
     * lacks the section, numPoints is -1 and the loop never reads the null arrays.
     */
    private void writeScurveXAndYControlPointKeys(Scurve scurve, String section, int numPoints)
    {
	String key = "";
	String lineToWrite = "";
	int[] temporaryX = scurve.getX(section);
	int[] temporaryY = scurve.getY(section);
	
	for ( int ii = 0; ii < numPoints; ii++ ){
	    key = "x" + String.valueOf(ii+1);
	    lineToWrite = key + "=" + temporaryX[ii];
	    this.iniHandler.addTo(section, key, lineToWrite);
	    
	    key = "y" + String.valueOf(ii+1);
	    lineToWrite = key + "=" + temporaryY[ii];
	    this.iniHandler.addTo(section, key, lineToWrite);
	}
    }

    /**
     * Removes the existing CurveMode line only when the source has a CurveMode for this section.
     */
    private void deleteExcessCurveModeKey(Scurve scurve, String section)
    {
	if(scurve.getCurveMode(section) != null){
	    this.iniHandler.deleteLine(section, "CurveMode");
	}
    }

    private void deleteExcessScurveInputAndOutputPerCentKeys(String destinationSection)
    {
	this.iniHandler.deleteLine(destinationSection, "InputPerCent");
	this.iniHandler.deleteLine(destinationSection, "OutputPerCent");
    }

    /**
     * Returns the count it wrote, so copyFrom sizes both the deletion and the writing of points
     * from one value; -1 when the source lacks the section.
     */
    private int writeScurveNoControlPointsKey(Scurve scurve, String section)
    {
	String key = "NoControlPoints";
	int numPoints = scurve.getNoControlPoints(section);
	String lineToWrite = key + "=" + numPoints;
	this.iniHandler.addTo(section, key, lineToWrite);
	
	return numPoints;
    }

    private void writeScurveCurveModeKey(Scurve scurve, String section)
    {
	if(scurve.getCurveMode(section) != null){
	    String key = "CurveMode";
	    String lineToWrite = key + "=" + scurve.getCurveMode(section);
	    this.iniHandler.addTo(section, key, lineToWrite);
	}
    }

    private void writeScurveNameKey(Scurve scurve, String section)
    {
	String key = "Name";
	String lineToWrite = key + "=" + scurve.getName(section);
	this.iniHandler.addTo(section, key, lineToWrite);
    }
    
    /**
     * Removes non-word characters, then digits, keeping underscores, so "[CEPH_S12]" becomes
     * "CEPH_S".
     */
    public static String getScurveType(String sectionName)
    {
	String typeName = sectionName;
	typeName = typeName.replaceAll("\\W","");
	typeName = typeName.replaceAll("\\d","");
	typeName = typeName.replaceAll("\\s","");
	return typeName;
    }

    /**
     * Reads NoSCurves from the family's owning section, checks it against the counted sections,
     * and rewrites it when they differ.
     */
    public int getNoSCurves(String scurve)
    {
	int retVal = -1;
	String type = SCurveHandler.getScurveType(scurve);
	String section = this.getSectionFromSCurveType(type);
	String key = "NoSCurves";
	
	try {
	    retVal = this.iniHandler.getIntKeyValue(section, key);
	} catch (EmptyIniStringException e) {
	    retVal = -1;
	}
	
	try {
	    int curveCount = this.iniHandler.countSCurves(type);
	    if ( curveCount != retVal ){
		this.setNoSCurves(section, curveCount);
		retVal = curveCount;
	    }
	} catch (IOException e1) {
	    CmdLine.printLine("getNoSCurves(" + scurve +
		    ") countSCurves throws: " + e1.getMessage());
	}

	return retVal;
    }

    /**
     * Accepts either a curve section name, mapped to its owning section, or any other section
     * name, which is used as given.
     */
    public void setNoSCurves(String scurve, int value)
    {
	String section = "";
	if (SCurveHandler.isScurve(scurve))
	{
	    String type = SCurveHandler.getScurveType(scurve);
	    section = this.getSectionFromSCurveType(type);
	}
	else
	{
	    section = scurve;
	}
	
	// The key is written only when the section exists.
	if (this.iniHandler.isKey(section, "") )
	{
	    String key = "NoSCurves";
	    String keyAndValue = key + "=" + value;
	    this.iniHandler.addTo(section, key, keyAndValue);
	}
    }

    /**
     * Returns true only when the stored NoSCurves differed from the count and was rewritten.
     */
    public boolean updateNumCurves(String scurve)
    {
	boolean retVal = false;
	
	String type = SCurveHandler.getScurveType(scurve);
	int numCurves = -1;
	try {
	    numCurves = this.iniHandler.getIntKeyValue(this.getSectionFromSCurveType(type), "NoSCurves");
	} catch (EmptyIniStringException e) {
	    numCurves = -1;
	}

	int countCurves = -1;
	try {
	    countCurves = this.iniHandler.countSCurves(type);
	} catch (IOException e) {
	    CmdLine.printLine("ERROR: countSCurves(" + scurve
		    + ") throws: " + e.getMessage());
	}

	// If counting failed, countCurves is still -1, so any stored value other than -1 is
	// overwritten with -1.
	if (numCurves != countCurves)
	{
	    this.setNoSCurves(scurve, countCurves);
	    retVal = true;
	}
	
	return retVal;
    }

    /**
     * Returns "" for a type outside the seven families.
     */
    private String getSectionFromSCurveType(String SCurveType)
    {
	String sectionName = "";
	
	if (SCurveType.equals("PAN_S") ){
	    sectionName = "DIMAX2_P";
	}
	else if ( SCurveType.equals("BITEW_S")){
	    sectionName = "DIMAX2_B";
	}
	else if ( SCurveType.equals("TOMO_S")){
	    sectionName = "DIMAX2_T";
	}
	else if ( SCurveType.equals("CEPH_S")){
	    sectionName = "DIMAX2_C";
	}
	else if ( SCurveType.equals("DIXI_S")){
	    sectionName = "DIXI2";
	}
	else if ( SCurveType.equals("PROS_S")){
	    sectionName = "PROSENSOR";
	}
	else if ( SCurveType.equals("PROCEPH_S")){
	    sectionName = "PROCEPH" ;
	}

	return sectionName;
    }
    
    /**
     * Reads the private fields of the handler passed in, which may be another instance; null for
     * an unknown type or a family with no curves.
     */
    private Scurve getScurve(SCurveHandler handler, String curveType)
    {
	Scurve retScurve = null;
	if (curveType.equals("PAN_S")){
	    retScurve = handler.pan ;
	}
	else if (curveType.equals("BITEW_S")){
	    retScurve = handler.bitew;
	}
	else if (curveType.equals("TOMO_S")){
	    retScurve = handler.tomo;
	}
	else if (curveType.equals("CEPH_S")){
	    retScurve = handler.ceph;
	}
	else if (curveType.equals("DIXI_S")){
	    retScurve = handler.dixi;
	}
	else if (curveType.equals("PROS_S")){
	    retScurve = handler.prosensor;
	}
	else if (curveType.equals("PROCEPH_S")){
	    retScurve = handler.proceph;
	}	
	
	return retScurve;
    }

    /**
     * -1 when the key is empty, as the caught exception shows, or when the type is unknown.
     */
    private int getSelectedScurveIndex(String curveType)
    {
	int retVal = -1;
	String key = "SelectedSCurve";
	try {
	    if (curveType.equals("PAN_S")){
		retVal = this.iniHandler.getIntKeyValue("DIMAX2_P", key);
	    }
	    else if (curveType.equals("BITEW_S")){
		retVal = this.iniHandler.getIntKeyValue("DIMAX2_B", key);
	    }
	    else if (curveType.equals("TOMO_S")){
		retVal = this.iniHandler.getIntKeyValue("DIMAX2_T", key);
	    }
	    else if (curveType.equals("CEPH_S")){
		retVal = this.iniHandler.getIntKeyValue("DIMAX2_C", key);
	    }
	    else if (curveType.equals("DIXI_S")){
		retVal = this.iniHandler.getIntKeyValue("DIXI2", key);
	    }
	    else if (curveType.equals("PROS_S")){
		retVal = this.iniHandler.getIntKeyValue("PROSENSOR", key);
	    }
	    else if (curveType.equals("PROCEPH_S")){
		retVal = this.iniHandler.getIntKeyValue("PROCEPH", key);
	    }
	} catch (EmptyIniStringException e) {
	    retVal = -1;
	}

	return retVal;
    }

    private void setSelectedScurveIndex(String curveType, int newSelectedSCurve)
    {
	String key = "SelectedSCurve";
	String keyAndValueLine = key + "=" + newSelectedSCurve;
	String section = "";
	
	if (curveType.equals("PAN_S")){
	    section = "DIMAX2_P";
	}
	else if (curveType.equals("BITEW_S")){
	    section = "DIMAX2_B";
	}
	else if (curveType.equals("TOMO_S")){
	    section = "DIMAX2_T";
	}
	else if (curveType.equals("CEPH_S")){
	    section = "DIMAX2_C";
	}
	else if (curveType.equals("DIXI_S")){
	    section = "DIXI2";
	}
	else if (curveType.equals("PROS_S")){
	    section = "PROSENSOR";
	}
	else if (curveType.equals("PROCEPH_S")){
	    section = "PROCEPH";
	}
	
	// The selection is written only when the owning section exists.
	if ( this.iniHandler.isKey(section, "") )
	{
	    this.iniHandler.addTo(section, key, keyAndValueLine);
	}
    }

}
