/**
 * Snapshot of all curves of one type, held in parallel arrays indexed in the order getSectionNames
 * returned; later ini edits are not reflected.
 */
public class Scurve {

    private int numberOfSCurves = 0;

    private String sectionName[];
    private String Name[];
    private String CurveMode[];
    private int NoControlPoints[];
    private int x[][];
    private int y[][];
    private double InputPerCent[];
    private double OutputPerCent[];
    private double DefaultOutputPerCent[];

    public Scurve(IniHandler iniHandler, String scurve, int numCurves)
    {
	this.numberOfSCurves = numCurves;

	this.Name = new String[numberOfSCurves];
	this.CurveMode =  new String[numberOfSCurves];
	this.NoControlPoints =  new int[numberOfSCurves];

	this.InputPerCent =  new double[numberOfSCurves];
	this.OutputPerCent =  new double[numberOfSCurves];
	this.DefaultOutputPerCent =  new double[numberOfSCurves];
	
	// there can never be more that 50 control points!!!!
	this.x =  new int[numberOfSCurves][50];
	// A NoControlPoints value above 50 makes the point loop throw ArrayIndexOutOfBoundsException.
	this.y =  new int[numberOfSCurves][50];


	for ( int ii = 0; ii < this.numberOfSCurves; ii++ )
	{
	    // Assumes at least numCurves section names come back, in the same order on every call.
	    this.sectionName = iniHandler.getSectionNames(scurve);
	    String key = "Name";
	    try {
		this.Name[ii] = iniHandler.getStringKeyValue(this.sectionName[ii], key);
	    } catch (EmptyIniStringException e) {
		this.Name[ii] = "";
	    }

	    key = "CurveMode";
	    try{
		this.CurveMode[ii] = iniHandler.getStringKeyValue(this.sectionName[ii], key);
	    } catch (EmptyIniStringException e) {
		// Null marks an absent CurveMode; callers test for null to decide whether to delete or
		// write the key.
		this.CurveMode[ii] = null;
	    }

	    key = "NoControlPoints";
	    try{
		this.NoControlPoints[ii] = iniHandler.getIntKeyValue(this.sectionName[ii], key);
	    } catch (EmptyIniStringException e) {
		this.NoControlPoints[ii] = 0;
	    }

	    // now time for the x and y controll points
	    for ( int jj = 0; jj < this.NoControlPoints[ii]; jj++ )
	    {
		key = "x" + Integer.toString(jj+1);
		try{
		    this.x[ii][jj] = iniHandler.getIntKeyValue(this.sectionName[ii], key);
		} catch (EmptyIniStringException e) {
		    // Missing points and percentages are stored as -1, and a missing point count as 0, so
		    // no points are read.
		    this.x[ii][jj] = -1;
		}
		key = "y" + Integer.toString(jj+1);
		try{
		    this.y[ii][jj] = iniHandler.getIntKeyValue(this.sectionName[ii], key);
		} catch (EmptyIniStringException e) {
		    this.y[ii][jj] = -1;
		}
	    }

	    //InputPerCent
	    key = "InputPerCent";
	    try {
		this.InputPerCent[ii] = iniHandler.getDoubleKeyValue(this.sectionName[ii], key);
	    } catch (EmptyIniStringException e) {
		this.InputPerCent[ii] = -1;
	    }

	    //OutputPerCent
	    key = "OutputPerCent";
	    try {
		this.OutputPerCent[ii] = iniHandler.getDoubleKeyValue(this.sectionName[ii], key);
	    } catch (EmptyIniStringException e) {
		this.OutputPerCent[ii] = -1;
	    }

	    //DefaultOutputPerCent
	    key = "DefaultOutputPerCent";
	    try {
		this.DefaultOutputPerCent[ii] = iniHandler.getDoubleKeyValue(this.sectionName[ii], key);
	    } catch (EmptyIniStringException e) {
		this.DefaultOutputPerCent[ii] = -1;
	    }
	}
    }

    /**
     * Getters match the exact section name and return null, or -1, when it is not in this
     * snapshot.
     */
    public String getName(String section)
    {
	String retVal = null;
	for ( int ii = 0; ii < this.numberOfSCurves; ii++ ){
	    if ( section.equals(this.sectionName[ii]) ){
		retVal = this.Name[ii];
		break;
	    }
	}
	
	return retVal;
    }
    
    public String getCurveMode(String section)
    {
	String retVal = null;
	for ( int ii = 0; ii < this.numberOfSCurves; ii++ ){
	    if ( section.equals(this.sectionName[ii]) ){
		retVal = this.CurveMode[ii];
		break;
	    }
	}
	
	return retVal;
    }

    public int getNoControlPoints(String section)
    {
	int retVal = -1;
	for ( int ii = 0; ii < this.numberOfSCurves; ii++ ){
	    if ( section.equals(this.sectionName[ii]) ){
		retVal = this.NoControlPoints[ii];
		break;
	    }
	}
	
	return retVal;
    }

    /**
     * Returns a copy trimmed to the point count, or null when the section is not in this snapshot.
     */
    public int[] getX(String section)
    {
	int[] retVal = null;
	
	for ( int ii = 0; ii < this.numberOfSCurves; ii++ ){
	    if ( section.equals(this.sectionName[ii]) ){
		retVal = new int[this.NoControlPoints[ii]];
		for ( int jj = 0; jj < this.NoControlPoints[ii]; jj++ ){
		    retVal[jj] = this.x[ii][jj];
		}
		break;
	    }
	}
	
	return retVal;
    }
    
    public int[] getY(String section)
    {
	int[] retVal = null;
	
	for ( int ii = 0; ii < this.numberOfSCurves; ii++ ){
	    if ( section.equals(this.sectionName[ii]) ){
		retVal = new int[this.NoControlPoints[ii]];
		for ( int jj = 0; jj < this.NoControlPoints[ii]; jj++ ){
		    retVal[jj] = this.y[ii][jj];
		}
		break;
	    }
	}
	
	return retVal;
    }

    public double getInputPerCent(String section)
    {
	double retVal = -1;
	for ( int ii = 0; ii < this.numberOfSCurves; ii++ ){
	    if ( section.equals(this.sectionName[ii]) ){
		retVal = this.InputPerCent[ii];
		break;
	    }
	}
	
	return retVal;
    }

    public double getOutputPerCent(String section)
    {
	double retVal = -1;
	for ( int ii = 0; ii < this.numberOfSCurves; ii++ ){
	    if ( section.equals(this.sectionName[ii]) ){
		retVal = this.OutputPerCent[ii];
		break;
	    }
	}
	
	return retVal;
    }
    
    public double getDefaultOutputPerCent(String section)
    {
	double retVal = -1;
	for ( int ii = 0; ii < this.numberOfSCurves; ii++ ){
	    if ( section.equals(this.sectionName[ii]) ){
		retVal = this.DefaultOutputPerCent[ii];
		break;
	    }
	}
	
	return retVal;
    }

    /**
     * True when any curve here matches the test section in CurveMode, point count, every x/y pair,
     * InputPerCent and OutputPerCent; Name and DefaultOutputPerCent are ignored and the doubles
     * use exact ==.
     */
    public boolean compare(Scurve test, String testSection)
    {
	boolean retVal = false;
	/*
	 * This method is to determine if the content not WHERE the content is (i.e the Sections) that 
	 * is important. In other words it will not matter where on the ini file the scurve is only that
	 * the scurve contents are the same.
	 * 
	 * The comparison runs in order: CurveMode, then NoControlPoints with the x and y
	 * matrix, then InputPerCent and OutputPerCent.
	 */
	int ii = 0;

	String testCurveMode = test.getCurveMode(testSection);
	int testNoControlPoints = test.getNoControlPoints(testSection);
	int[] testX = test.getX(testSection);
	int[] testY = test.getY(testSection);

	double testInputPerCent = test.getInputPerCent(testSection);
	double testOutputPerCent = test.getOutputPerCent(testSection);
	
	
	/*
	 * If the curve is identical the curve content will be the same at the same index.
	 * Therefore we know that no curve is identical, unless ALL aspects are the same.
	 * We can break out of loop once found.
	 * 
	 * if none found in the loop then we can say for certain that there isnt a match.
	 * 
	 */
	for ( ii = 0; ii < this.numberOfSCurves; ii++ )
	{
	    if (this.compareCurveMode(testCurveMode, ii)==false)
	    {
		/*
		 *  one mismatch anywhere on the sequence means there is no point to carry on, 
		 *  this is not the same curve in another index.
		 */
		retVal = false;
	    }
	    else
	    {
		retVal = true;
	    }
    
	    if ( (retVal == true) &&(testNoControlPoints == this.NoControlPoints[ii] ))
	    {
		
		for ( int jj = 0; jj < testNoControlPoints; jj++ )
		{
		    if ( testX[jj] == this.x[ii][jj] )
		    {
		    	retVal = true;
		    }
		    else{
		    	retVal = false;
		    	break;
		    }
		    if ( testY[jj] == this.y[ii][jj] )
		    {
		    	retVal = true;
		    }
		    else{
		    	retVal = false;
		    	break;
		    }
		}
		
		// A point mismatch moves on to the next curve instead of ending the search.
		if ( retVal == false )
		{
		    continue;
		}
		
		
		if ( testInputPerCent == this.InputPerCent[ii] )
		{
		    retVal = true;
		}
		else{
		    retVal = false;
		    continue;
		}
		
		if ( testOutputPerCent == this.OutputPerCent[ii] )
		{
		    retVal = true;
		}
		else{
		    retVal = false;
		    continue;			// move to next iteration
		}
		
		// Reached only on a full match, leaving retVal true; if the last curve tried mismatches,
		// the result is false.
		break;			// match found no need to continue to next level
		
	    }
	    else{
		retVal = false;
	    }
	}// end of for loop

   
	return retVal;
    }

    public boolean sectionNameExists(String seekSection)
    {
	boolean retVal = false;

	for ( int ii = 0; ii < this.sectionName.length; ii++ )
	{
	    if ( this.sectionName[ii].equals(seekSection) )
	    {
		retVal = true;
		break;
	    }
	}
	
	return retVal;
    }

    /**
     * Ignores whitespace, so "A B" equals "AB"; two null modes count as equal, and a single null
     * does not.
     */
    private boolean compareCurveMode(String testCurveMode, int index)
    {
	boolean retVal = false;
	
	if ( (this.CurveMode[index] != null) && (testCurveMode != null) )
	{
	    String thisMode =  this.CurveMode[index].replaceAll("\\s","");
	    String testMode = testCurveMode.replaceAll("\\s","");
	    if ( thisMode.equals(testMode) ){
		retVal = true;
	    }
	}
	else
	{
	    if((this.CurveMode[index] == null) && (testCurveMode == null) ){
		retVal = true;
	    }
	}
	return retVal;
    }
    
 }
