package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * Parses a ';'-separated dynamic params string into DynamicParamEntry objects and
 * evaluates them against the variables of an invocation.
 * Instances are cached per dynamic params string.
 */

public final class DynamicParamsProcessor 
{
	
	/**
	 * Cache keyed only by the params string; the feedback channel and ACTUAL_CORR_ID from later
	 * calls are ignored once an entry exists. Access is guarded by the synchronized getInstance.
	 */
	private static HashMap sInstance = new HashMap();
	 
	public static final synchronized DynamicParamsProcessor getInstance(IModuleFeedbackChannel feedback, 
												 String formattingName,
											     String ACTUAL_CORR_ID)
		throws Exception
  	{
      	DynamicParamsProcessor schema = (DynamicParamsProcessor)sInstance.get(formattingName);
  		if(schema==null)
  		{
  			schema = new DynamicParamsProcessor(feedback, formattingName, ACTUAL_CORR_ID);
  			sInstance.put(formattingName, schema);
  		}
  		return schema;
  	}
	
	private DynamicParamEntry[] fParams = new DynamicParamEntry[0];
	private boolean referencesInvocationReturn = false;
	private final IModuleFeedbackChannel fFeedback;
	
	public DynamicParamsProcessor(IModuleFeedbackChannel feedback, 
								  String formattingName,
								  String ACTUAL_CORR_ID)
		throws Exception
  	{
		fFeedback = feedback;
		
		fFeedback.debug("Processing dynamic params with syntax: " + formattingName + ", ACTUAL_CORR_ID: " + ACTUAL_CORR_ID);
		initDynamicParams(formattingName, ACTUAL_CORR_ID);
	}
	
	public final DynamicParamEntry[] getDynamicParamEntries() 
	{
		return fParams;	
	}
	
	/**
	 * Determines if any dynamic params reference the invocation's return value. 
	 * 
	 * @return True if any dynamic params reference the invoation's return value
	 * otherwise false.
	 */
	public final boolean isInvocationReturnReferenced() 
	{
		return referencesInvocationReturn;
	}
	
	/**
	 * Determines if the configured dynamic params contain the parameter given.
	 * 
	 * @param paramName The name of the parameter to test for.
	 * 
	 * @return True if the parameter is contained within the dynamic params 
	 * otherwise false.
	 */
	public final boolean hasParam(String paramName) 
	{
		for(int i = 0; i<fParams.length; i++) 
		{
			if(fParams[i].getParamName().equals(paramName))
				return true;
		}
		return false;
	}
	
	private final void initDynamicParams(String formattingName,String ACTUAL_CORR_ID)
		throws Exception
	{
		LinkedList permittedLocalVariables = new LinkedList();
		
		StringTokenizer paramsStrs = new StringTokenizer(formattingName.trim(), ";");
		LinkedList dynParamsList = new LinkedList();
		DynamicParamEntry paramEntry;
		while(paramsStrs.hasMoreTokens()){
			String currParamString = paramsStrs.nextToken().trim();
			// Each entry may only reference names of entries defined before it, so the order of
			// entries in the string matters.
			paramEntry = new DynamicParamEntry(fFeedback,currParamString, permittedLocalVariables, ACTUAL_CORR_ID);
			//add this entry's name to the variables later entries may reference
			permittedLocalVariables.add(paramEntry.getParamName());
			dynParamsList.add(paramEntry);
			//Determine if the invocation's return value is referenced by any dynamic parameter
			if(paramEntry.isInvocationReturnReferenced()) {
				referencesInvocationReturn = true;
			}
			fFeedback.debug("Added Dynamic Param -- " + paramEntry);
		}
		fParams = new DynamicParamEntry[dynParamsList.size()];
		fParams = (DynamicParamEntry[])dynParamsList.toArray(fParams);
	}
		
	 
	/**
	 * Returns a map of the param=values starting from the first and stopping at the end of the list
	 */
	public final HashMap processDynamicParams(InvocationData data) {
		return processDynamicParams(data, fParams.length);
	}
	
	public final void addBuiltIns(HashMap localVariables)
	{
		String[] utilities = { "Collections" };
		try
		{
			for(int i=0; i<utilities.length; i++)
			{
				localVariables.put( "Local_" + utilities[i],
				Class.forName("java.util." + utilities[i]) );
			}
		}
		catch(ClassNotFoundException c)
		{
			fFeedback.debug("addBuiltIns Error while adding java.util classes" + c );
		}
		
		//empty string as a variable
		localVariables.put("Local_EMPTY_STRING", ""); 
	}
	
	
	/**
	 * Returns a map of the param=values until but not including the stopAtIndex
	 * so if stopAtIndex is 0, this method will always return an empty map and also will not
	 * process the first dynamic param
	 */
	public final HashMap processDynamicParams(InvocationData data, int stopAtIndex) 
	{
	   
		HashMap dynamicProperties = new HashMap(); //the dynamic param=value that user possible refers to in the naming pattern

		/**
		 * create a map of all variables that can be referenced by the dynamic params:
		 * InvocationData, InvocationClass, InvocationObject, InvocationParam-<N>, InvocationReturn
		 */
	    int numOfElements = 1//the variable InvocationClass 
	    				+ 1 //the 'this' object
	    				+ 1 //the InvocationData object
	                    + data.getInvocationParameterCount()  //the number of invocation params
	                    + fParams.length;  //the number of INTERNAL invocation params 
	    // Sized so the map does not rehash under the 0.75 load factor. Example: 3 fixed plus 2
	    // params plus 1 entry gives 6, so (7*4)/3+1 = 10.
	    int initialCapacity = ( ( (numOfElements + 1) * 4) / 3) + 1; //because default load capa is .75

		HashMap localVariables = new HashMap(initialCapacity);
		
		//Add this data object so the macro may use it		 
		localVariables.put("InvocationData", data);
		
		Object invocationObject = data.getInvocationObject();	
		if( invocationObject != null )
		{
		   localVariables.put("InvocationClass", invocationObject.getClass());	
		   localVariables.put("InvocationObject", invocationObject);
		}
		//add all of the invocation parameters to the list of available local variables
		for(int i = 0; i<data.getInvocationParameterCount(); i++) 
		{			
			localVariables.put("InvocationParam-" + i, data.getInvocationParameterAsObject(i));
		}
		
		Object retObject = data.getInvocationReturnValueAsObject();
		if(referencesInvocationReturn) 
		{ //only add object when one or more dynamic params reference it
			// InvocationReturn is left out of the variables unless some entry references it.
			localVariables.put("InvocationReturn", retObject);
		}
		
		addBuiltIns(localVariables);
		 
		//processing all dynamic params
		String paramName;
		// Run through the dynamic param list, add the value to the dynamicProperties map
		// and populate the newly added key back into localVariables map 
		// for future reference 
		for(int i = 0; i<fParams.length; i++) 
		{
			DynamicParamEntry thisEntry = fParams[i];
			try
			{
				// Entries from stopAtIndex onward are never evaluated. A stopAtIndex of 0 yields
				// an empty map.
				if(stopAtIndex == i)
					return dynamicProperties;
				
				Object invocationValue = thisEntry.getValue(localVariables);
				paramName = thisEntry.getParamName();
				Object valToPopulate = invocationValue;
				fFeedback.debug("DynamicParamsProcessor processDynamicParams paramName=" + paramName
						+ " valToPopulate=" + valToPopulate
						+ " valToPopulate class=" + (valToPopulate == null ? null : valToPopulate.getClass()));
					
				
				if(!thisEntry.getIsLocal())  
				{
    				Object prevVal = dynamicProperties.get(paramName);
					// A repeated non-local param name appends its trimmed value to the earlier
					// value instead of replacing it.
					if(prevVal != null) {
						//append to the value seen earlier for the same param
						valToPopulate = prevVal.toString() + valToPopulate.toString().trim();
					}
					fFeedback.debug("DynamicParamsProcessor processDynamicParams paramName=" + paramName
    							+ " valToPopulate=" + valToPopulate);
					
					dynamicProperties.put(paramName, valToPopulate);  
					//make the (possibly concatenated) value available to later params
					localVariables.put(paramName, valToPopulate);
				}
				else
				{   
					localVariables.put(paramName, valToPopulate);  //Local scope
					dynamicProperties.put(paramName, valToPopulate);
				}

				// A "DoProcessing" value not equal to "true" (ignoring case) stops evaluation of
				// the remaining entries.
				if(paramName.equals("DoProcessing"))	
				{
					boolean doProcessing = new Boolean(valToPopulate.toString().trim()).booleanValue();
					if(!doProcessing)
						return dynamicProperties;
				}
				
			}
			catch(Exception e)
			{
				fFeedback.debug("Error while processing Dynamic Param: " + thisEntry
						+ " while instrumenting class: " 
						+ data.getProbeInformation().getProbeIdentification().getRuntimePackageAndClassName() 
						+ " and method: " 
						+ data.getProbeInformation().getProbeIdentification().getProbeMethodName()
						+ ". Error: " + WSMUtils.dumpStackTrace(e));
				
				if(thisEntry.getParamName().equals("DoProcessing"))	
				{	
					// A failing "DoProcessing" entry is recorded as "false", but the loop still
					// goes on with later entries.
					dynamicProperties.put(thisEntry.getParamName(), "false");
				}
			}
		}
		return dynamicProperties;
	}
}
