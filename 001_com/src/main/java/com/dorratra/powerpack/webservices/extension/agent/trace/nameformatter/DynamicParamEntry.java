/*
 * Parses one name=spec dynamic-parameter entry into a tree of evaluators, then evaluates that tree
 * against a map of local invocation variables. The constructor splits the spec at AND / OR into
 * clauses. createEvaluator turns each clause into a comparison node or a single object evaluator.
 * The results are folded left to right into AND / OR nodes held in finalEvaluator. Object
 * evaluators either look a preset name up in the map or run a chain of reflected method calls, and
 * each ParamMethod resolves its Method once per thread through the realMethodsMap cache. Parsing
 * also records whether InvocationReturn is referenced, so that flag only means something after
 * construction.
 */
package com.dorratra.powerpack.webservices.extension.agent.trace.nameformatter;

import com.dorratra.powerpack.webservices.WSMUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;

/*
 *  A single DynamicParams entry of the form name=spec. The spec is a chain of
 *  method calls on a local variable, a preset value, or comparisons of those
 *  joined by AND / OR, evaluated against the local invocation variables.
 */
public class DynamicParamEntry {

	/**
	 * Text before the first '=' of the entry, trimmed; a case-sensitive "Local_" prefix on it
	 * makes the entry local.
	 */
	private final String paramName;

	private final boolean isLocal;

	/**
	 * Set while parsing, by createObjectEvaluator or PresetValueEvaluator, when an operand's
	 * object name equals InvocationReturn ignoring case; nothing resets it afterwards.
	 */
	private boolean referencesInvocationReturn = false;

	/**
	 * Regex for one or more SPACEQQ markers in a row. Each run becomes a single space in method
	 * argument values and in the correlation string, because arguments are split on whitespace and
	 * could not hold a space otherwise. For example "aSPACEQQSPACEQQb" becomes "a b".
	 */
	public static final String SpaceInsertionExpression = "(?:SPACEQQ)+";

	/**
	 * Contract of every node in the evaluator tree: compute a value from the local variable map.
	 * Operator nodes return a Boolean; object nodes return the looked-up value or the result of
	 * the method chain.
	 */
	private static interface IEvaluator {
		public Object getValue(HashMap localVariables) throws Exception;
	}

	// Per-thread cache of resolved methods, keyed by class name + method name
	private static ThreadLocal realMethodsMap = new ThreadLocal() {
		// Each thread gets its own map, so reads and puts need no locking. Nothing removes
		// entries, so the map keeps one entry per distinct class and method name pair resolved on
		// that thread.
		protected synchronized Object initialValue() {
			return new HashMap();
		}
	};

    /**
     * Feedback channel that ObjectMethodsEvaluator uses to report, at evaluation time, a missing
     * starting object.
     */
    private final IModuleFeedbackChannel fFeedback;
    
	/**
	 * Returns the calling thread's cache; entries put by one thread are not visible to another.
	 */
	public static HashMap getRealMethodsMap() {
		HashMap ret = (HashMap) realMethodsMap.get();
		return ret;
	}

	public static Object getRealMethodsMapEntry(Object key) {
		return getRealMethodsMap().get(key);
	}

	public static Object putRealMethodsMapEntry(Object key, Object value) {
		return getRealMethodsMap().put(key, value);
	}

	/**
	 * Root of the evaluator tree; set by the constructor and read by getValue and toString.
	 */
	private IEvaluator finalEvaluator = null;

	/**
	 * Fixed token that stands in for the correlation string while the spec is parsed.
	 */
	private static final String CORR_ID_PLACE_HOLDER = "WILY_PLACE_HOLDER_FOR_CORR_ID";

	/**
	 * All parsing happens here, so every syntax problem in the entry surfaces as an Exception at
	 * construction rather than at evaluation. permittedLocalVariables and ACTUAL_CORR_ID are
	 * passed down to each evaluator factory.
	 */
	public DynamicParamEntry(IModuleFeedbackChannel feedback, String parameter,
							 LinkedList permittedLocalVariables, String ACTUAL_CORR_ID) throws Exception {
		super();
		
        fFeedback = feedback;

		String paramName;

		// The split is at the first '=', which must not be at position 0 (no name) and must not
		// belong to '==', '!=', '<=' or '>='. For "x=a==1" the first '=' at index 1 is accepted;
		// for "a==1" it belongs to '==', so the entry is rejected.
		int indexOfEquals = parameter.indexOf("=");
		if (indexOfEquals <= 0 || isEqualsPartOfEvaluatorOperator(parameter, indexOfEquals)) {
			throw new Exception("The DynamicParam entry: " + parameter
					+ " does not contain a param name and param specification separated by: "
					+ "=");
		}
		// extract full param name and param spec. separate them
		// and clean up spaces at the beginning and end
		paramName = parameter.substring(0, indexOfEquals);
		paramName = paramName.trim();
		String paramSpec = parameter.substring(indexOfEquals + "=".length());
		paramSpec = paramSpec.trim();

		this.paramName = paramName;

		if (this.paramName.startsWith("Local_"))
			this.isLocal = true;
		else
			this.isLocal = false;

		if (this.paramName == null) {
			throw new Exception(
					"Required field: DynamicParams not provided in DynamicParam entry.");
		} else if (containsAdditionalEquals(paramSpec)) {
            throw new Exception("Possible missing ';' between DynamicParam entries. Conflicting part of syntax: " + parameter);
        } else {

			if (ACTUAL_CORR_ID != null) {
				if (WSMUtils.getLogger().isDebugEnabled()) {
					WSMUtils.getLogger().debug(
							"paramSpec before replacing with correlation string: "
									+ paramSpec + "[ACTUAL_CORR_ID: " + ACTUAL_CORR_ID + "]");
				}
				// The spec's correlation string is swapped for a fixed token before splitting so
				// any " AND ", " OR ", "=" or "(" inside it cannot break parsing; addParamMethods
				// restores it when a method argument equals the token. The value is matched
				// literally here.
				paramSpec = paramSpec.replace(ACTUAL_CORR_ID,
						CORR_ID_PLACE_HOLDER);

				if (WSMUtils.getLogger().isDebugEnabled()) {
					WSMUtils.getLogger().debug(
							"paramSpec after replacing with correlation string: "
									+ paramSpec);
				}
			}

			// The spec is consumed left to right, one clause and its operator per pass, so the
			// clause list always ends one longer than the operator list.
			boolean needsParsing = true;

			LinkedList splitListByAndOrOperators = new LinkedList();
			LinkedList andOrOperators = new LinkedList();

			while (needsParsing) {
				// Each pass splits at whichever of AND / OR comes first, so the operator list is
				// in textual order. Matching needs a space on
				// both sides and ignores case.
				int indexOfAnd = paramSpec.toUpperCase().indexOf(" AND ");
				int indexOfOr = paramSpec.toUpperCase().indexOf(" OR ");

				// AND is taken when it comes first or when there is no OR. Example: "a==1 OR b==2
				// AND c==3" yields clauses [a==1, b==2, c==3] and operators [ OR , AND ].
				if (indexOfAnd >= 0 && (indexOfOr < 0 || indexOfAnd < indexOfOr)) {
					String firstToken = paramSpec.substring(0, indexOfAnd);
					splitListByAndOrOperators.add(firstToken);
					andOrOperators.add(" AND ");
					paramSpec = paramSpec.substring(indexOfAnd + " AND ".length());
				} else if (indexOfOr >= 0) {
					String firstToken = paramSpec.substring(0, indexOfOr);
					splitListByAndOrOperators.add(firstToken);
					andOrOperators.add(" OR ");
					paramSpec = paramSpec.substring(indexOfOr + " OR ".length());
				} else {
					// The last piece, possibly the whole spec, ends the loop; an empty spec still
					// gives one clause.
					splitListByAndOrOperators.add(paramSpec);
					needsParsing = false;
				}
			}

			// One evaluator per clause, in clause order, so operator i joins the result so far
			// with clause i+1.
			LinkedList evaluators = new LinkedList();
			int i;
			for (i = 0; i < splitListByAndOrOperators.size(); i++ ) {
				String currStr = (String) splitListByAndOrOperators.get(i);
				IEvaluator currEvaluator = createEvaluator(currStr,
						permittedLocalVariables, ACTUAL_CORR_ID);
				evaluators.add(currEvaluator);
			}

			// The fold is strictly left to right with no precedence between AND and OR, so the
			// example above becomes ((a==1 OR b==2) AND c==3).
			finalEvaluator = (IEvaluator) evaluators.remove(0);

			for (i = 0; i < andOrOperators.size(); i++ ) {
				String currOperator = (String) andOrOperators.get(i);
				IEvaluator currEvaluator = (IEvaluator) evaluators.remove(0);

				if (currOperator.equalsIgnoreCase(" AND ")) {
					finalEvaluator = new AndOperatorEvaluator(finalEvaluator, currEvaluator);
				} else if (currOperator.equalsIgnoreCase(" OR ")) {
					finalEvaluator = new OrOperatorEvaluator(finalEvaluator, currEvaluator);
				}
			}
		}
	}

    /**
     * Scans each '=' from the left and returns true at the first one that is not part of a
     * comparison operator. After an operator '=' it restarts two characters further on, which
     * steps past the second '=' of '=='. Indices are recomputed on each shorter substring.
     */
    private boolean containsAdditionalEquals(String paramSpec) {
        int equalIndex = paramSpec.indexOf("=");
        if (equalIndex != -1) {
            if (!isEqualsPartOfEvaluatorOperator(paramSpec, equalIndex)) {
                return true;
            }

            if (containsAdditionalEquals(paramSpec.substring(equalIndex + 2))) {
                return true;
            }
        }
        return false;
    }

    /**
	 * Checks if the "=" is part of an '==', '!=', '<=', or '>=' operator
	 * @param paramSpec
	 * @param equalIndex
	 * @return
	 */
	private boolean isEqualsPartOfEvaluatorOperator(String paramSpec, int equalIndex) {
		// Example: in "x>=1" with equalIndex 2, gtIndex is 1, so gtIndex + 1 matches. In "x=1"
		// with equalIndex 1, none of the tests match and the result is false.
		int eeIndex = paramSpec.indexOf("==");
		int neIndex = paramSpec.indexOf("!=");
		int ltIndex = paramSpec.indexOf("<");
		int gtIndex = paramSpec.indexOf(">");

		// The first occurrence of each operator is compared; an "=" belonging to a later
		// operator is recognised from the characters beside it.
		if (equalIndex == eeIndex || equalIndex == neIndex + 1
				|| equalIndex == ltIndex + 1 || equalIndex == gtIndex + 1
				|| paramSpec.startsWith("==", equalIndex)
				|| (equalIndex > 0 && "!<>".indexOf(paramSpec.charAt(equalIndex - 1)) >= 0))
			return true;

		return false;
	}

	public boolean getIsLocal() {
		return isLocal;
	}

	public String getParamName() {
		return paramName;
	}

	/**
	 * Only meaningful after construction, because it is parsing that sets the flag.
	 */
	public boolean isInvocationReturnReferenced() {
		return referencesInvocationReturn;
	}

	/**
	 * The result type follows the root node: a Boolean for comparisons and AND / OR, otherwise a
	 * preset value or the last method result in a chain.
	 */
	public Object getValue(HashMap localInvVariables) throws Exception {
		return finalEvaluator.getValue(localInvVariables);
	}

	public String toString() {
		return paramName + "=" + finalEvaluator;
	}

	/**
	 * Operator should be one of '==", "!=", "<=", ">=", "<", ">"
	 * 
	 * 
	 * @param paramObjsSpec
	 * @return
	 */
	private IEvaluator createEvaluator(String paramObjsSpec, LinkedList permittedLocalVariables,
			String ACTUAL_CORR_ID) throws Exception {

		// Operators are tried in a fixed order, ==, <=, <, >=, >, !=, and the first one found
		// after position 0 wins, split at its first occurrence. '<=' is tried before '<' so that
		// "a<=5" is not split at '<' with "=5" as the right side. An operator at position 0 is
		// ignored, and the clause falls through to a plain object evaluator.
		IEvaluator evaluator = null;

		if (paramObjsSpec.indexOf("==") > 0) {
			int indexOfOperator = paramObjsSpec.indexOf("==");
			IEvaluator evalWith = createObjectEvaluator(paramObjsSpec
					.substring(0, indexOfOperator), permittedLocalVariables,
					ACTUAL_CORR_ID);

			IEvaluator evalTo = createObjectEvaluator(paramObjsSpec
					.substring(indexOfOperator + "==".length()),
					permittedLocalVariables, ACTUAL_CORR_ID);
			// Both sides are built as object evaluators, so each may be a method chain or a preset
			// value.
			evaluator = new EqualsOperatorEvaluator(evalWith, evalTo);
		} else if (paramObjsSpec.indexOf("<=") > 0) {
			int indexOfOperator = paramObjsSpec.indexOf("<=");
			IEvaluator evalWith = createObjectEvaluator(paramObjsSpec
					.substring(0, indexOfOperator), permittedLocalVariables,
					ACTUAL_CORR_ID);
			IEvaluator evalTo = createObjectEvaluator(paramObjsSpec
					.substring(indexOfOperator + "<=".length()),
					permittedLocalVariables, ACTUAL_CORR_ID);
			evaluator = new LessThanEqualToOperatorEvaluator(evalWith, evalTo);
		} else if (paramObjsSpec.indexOf("<") > 0) {
			int indexOfOperator = paramObjsSpec.indexOf("<");
			IEvaluator evalWith = createObjectEvaluator(paramObjsSpec
					.substring(0, indexOfOperator), permittedLocalVariables,
					ACTUAL_CORR_ID);
			IEvaluator evalTo = createObjectEvaluator(paramObjsSpec
					.substring(indexOfOperator + "<".length()),
					permittedLocalVariables, ACTUAL_CORR_ID);
			evaluator = new LessThanOperatorEvaluator(evalWith, evalTo);
		} else if (paramObjsSpec.indexOf(">=") > 0) {
			int indexOfOperator = paramObjsSpec.indexOf(">=");
			IEvaluator evalWith = createObjectEvaluator(paramObjsSpec
					.substring(0, indexOfOperator), permittedLocalVariables,
					ACTUAL_CORR_ID);
			IEvaluator evalTo = createObjectEvaluator(paramObjsSpec
					.substring(indexOfOperator + ">=".length()),
					permittedLocalVariables, ACTUAL_CORR_ID);
			evaluator = new GreaterThanEqualToOperatorEvaluator(evalWith, evalTo);
		} else if (paramObjsSpec.indexOf(">") > 0) {
			int indexOfOperator = paramObjsSpec.indexOf(">");
			IEvaluator evalWith = createObjectEvaluator(paramObjsSpec
					.substring(0, indexOfOperator), permittedLocalVariables,
					ACTUAL_CORR_ID);
			IEvaluator evalTo = createObjectEvaluator(paramObjsSpec
					.substring(indexOfOperator + ">".length()),
					permittedLocalVariables, ACTUAL_CORR_ID);
			evaluator = new GreaterThanOperatorEvaluator(evalWith, evalTo);
		} else if (paramObjsSpec.indexOf("!=") > 0) {
			int indexOfOperator = paramObjsSpec.indexOf("!=");
			IEvaluator evalWith = createObjectEvaluator(paramObjsSpec
					.substring(0, indexOfOperator), permittedLocalVariables,
					ACTUAL_CORR_ID);
			IEvaluator evalTo = createObjectEvaluator(paramObjsSpec
					.substring(indexOfOperator + "!=".length()),
					permittedLocalVariables, ACTUAL_CORR_ID);
			evaluator = new NotEqualsOperatorEvaluator(evalWith, evalTo);
		} else {
			// With no comparison operator the clause itself is the value, for example a method
			// chain whose result is used as the parameter.
			evaluator = createObjectEvaluator(paramObjsSpec.trim(),
					permittedLocalVariables, ACTUAL_CORR_ID);
		}

		return evaluator;
	}

	/**
	 * paramObjsSpec should be one of: localparam only. In this case return preset value 'localprm'.
	 * localparam.function1(args).function2(args2) ...functionn(argsn). 
	 * In this case return ObjectMethodsEvaluator that will execute the functions statically or on the local parameter
	 *  
	 * @param paramObjSpec
	 * @return
	 */
	private IEvaluator createObjectEvaluator(String paramObjSpec,
			LinkedList permittedLocalVariables, String ACTUAL_CORR_ID)
			throws Exception {

		paramObjSpec = paramObjSpec.trim();

		// A '(' after position 0 marks a method chain; otherwise the whole text is a preset value.
		int indexOfMethodParamStart = paramObjSpec.indexOf("(");

		if (indexOfMethodParamStart > 0) {

			// The object name is everything before the first dot. For
			// "req.getHeader(java.lang.String id)" the object is "req" and the method text is
			// "getHeader(java.lang.String id)".
			int indexOfDot = paramObjSpec.indexOf(".");
			String localObjName = paramObjSpec.substring(0, indexOfDot).trim();

			if (localObjName == null || localObjName.length() == 0) {
				throw new Exception(
						"No java object specified to invoke methods on provided in the DynamicParam entry: "
								+ paramObjSpec);
			}

			// Matched ignoring case here, while ObjectMethodsEvaluator looks the name up in the
			// map exactly as written.
			if (localObjName.equalsIgnoreCase("InvocationReturn")) {
				referencesInvocationReturn = true;
			}

			ObjectMethodsEvaluator evaluator = new ObjectMethodsEvaluator(
					localObjName);

			String methodsAndEvalSpec = paramObjSpec.substring(indexOfDot + 1).trim();

			addParamMethods(methodsAndEvalSpec, evaluator, ACTUAL_CORR_ID);

			if (evaluator.getNumMethods() == 0)
				throw new Exception(
						"No java methods specified to executed on object: "
								+ localObjName + " in DynamicParam entry: "
								+ paramObjSpec);
			else return evaluator;
		} else {
			// Without '(' the text must not contain ')', since that would be half of a method
			// call.
			int indexOfMethodParamFinish = paramObjSpec.indexOf(")");

			if (indexOfMethodParamFinish > 0) {
				// DynamicParam entry had an invalid entry as it had a ")" without a "("
				throw new Exception("'(' is missing in DynamicParam entry: "
						+ paramObjSpec);
			}

			// Everything else, including numbers, true, false and null, becomes a preset value
			// whose meaning is settled when it is evaluated or compared.
			PresetValueEvaluator evaluator = new PresetValueEvaluator(
					paramObjSpec);

			return evaluator;
		}

	}

	/**
	 * Yields the local variable with exactly this name when the map has the key, otherwise the
	 * spec text itself. So "200" stays the string "200", while "Local_status" resolves to that
	 * variable; a key mapped to null yields null.
	 */
	private class PresetValueEvaluator implements IEvaluator{

		private String presetValue = null;

		public PresetValueEvaluator(String presetValue) throws Exception {
			super();
			this.presetValue = presetValue;

			// As an inner class it sets the enclosing entry's flag while the entry is being built.
			if (presetValue.equalsIgnoreCase("InvocationReturn")) {
				referencesInvocationReturn = true;
			}
		}

		public Object getValue(HashMap localInvVariables) throws Exception {
			if (!localInvVariables.containsKey(presetValue))
				return presetValue;
			else {
				Object presetObjInMap = localInvVariables.get(presetValue);
				return presetObjInMap;
			}
		}

		public String toString() {
			return presetValue;
		}
	}

	/**
	 * Runs a chain of reflected calls that starts from one named local variable; each call's
	 * result becomes the target of the next call.
	 */
	private class ObjectMethodsEvaluator implements IEvaluator{
		private String localObjectName;
		private ParamMethod[] paramMethods = new ParamMethod[0];

		public ObjectMethodsEvaluator(String localObjectName) {
			super();
			this.localObjectName = localObjectName;
		}

		/**
		 * Copies into an array one element longer, keeping methods in the order the spec lists
		 * them.
		 */
		public void addMethod(ParamMethod paramMethod) {
			ParamMethod[] paramMethodsTmp = new ParamMethod[paramMethods.length + 1];
			int i = 0;
			for (i = 0; i < paramMethods.length; i++ ) {
				paramMethodsTmp[i] = paramMethods[i];
			}

			paramMethodsTmp[i] = paramMethod;
			paramMethods = paramMethodsTmp;
		}

		public int getNumMethods() {
			return paramMethods.length;
		}

		/**
		 * A missing or null starting object yields the empty string after a debug message, not an
		 * exception. A null from an intermediate call has already been turned into "" by
		 * ParamMethod.invoke, so the next call is looked up on a String.
		 */
		public Object getValue(HashMap localInvVariables) throws Exception {

			Object retObject = null;
			if (paramMethods.length > 0) {
				Object currInvObject = localInvVariables.get(localObjectName);

				if (currInvObject == null) {
					fFeedback.debug("Cannot execute: " + toString()
							+ ". Null object for local dynamic param: " + localObjectName);
					return "";
				}

				for (int i = 0; i < paramMethods.length; i++ ) {
					ParamMethod currParamMethod = paramMethods[i];

					retObject = currParamMethod.invoke(currInvObject, localInvVariables);

					currInvObject = retObject;
				}
			}

			return retObject;
		}

		/**
		 * Renders obj.m1(args).m2(args); it reads paramMethods[0] even with no methods, which
		 * createObjectEvaluator prevents by rejecting an empty chain.
		 */
		public String toString() {
			String objMethods = localObjectName + ".";

			int i = 0;
			for (i = 0; i < paramMethods.length - 1; i++ ) {
				objMethods += paramMethods[i] + ".";
			}
			objMethods += paramMethods[i];

			return objMethods;
		}

	}

	/**
	 * Base of every binary node. It holds the left (evalWith) and right (evalTo) operands and
	 * returns eval's boolean boxed as a Boolean, which AND / OR parents read back through
	 * toString.
	 */
	private static abstract class OperatorEvaluator implements IEvaluator {

		protected IEvaluator evalWith = null;
		protected IEvaluator evalTo = null;

		public OperatorEvaluator(IEvaluator evalWith, IEvaluator evalTo) {
			super();
			this.evalWith = evalWith;
			this.evalTo = evalTo;
		}

		/**
		 * Checks only the left operand.
		 */
		public void validate() throws Exception {
			if (evalWith == null) {
				throw new Exception(
						"No java object specified to invoke methods on in the DynamicParam entry.");
			}
		}

		protected abstract String getOperator();

		public Object getValue(HashMap localInvVariables) throws Exception {
			Object retObject = eval(localInvVariables);
			return retObject;
		}

		protected abstract boolean eval(HashMap localInvVariables)
				throws Exception;

		public String toString() {
			return evalWith + " " + getOperator() + " " + evalTo;
		}

	}

	private static class EqualsOperatorEvaluator extends OperatorEvaluator {

		public EqualsOperatorEvaluator(IEvaluator evalWith, IEvaluator evalTo) {
			super(evalWith, evalTo);
		}

		protected String getOperator() {
			return "==";
		}

		protected boolean eval(HashMap localInvVariables) throws Exception {
			Object evalWithObj = evalWith.getValue(localInvVariables);
			Object evalToObj = evalTo.getValue(localInvVariables);

			// The right side decides the comparison mode: literal null, true or false, then
			// numeric, then equals(). A null on the left equals only the null literal.
			if (evalToObj.toString().equalsIgnoreCase("null")) {
				return (evalWithObj == null);
			} else if (evalWithObj == null) {
				return false;
			} else if (evalToObj.toString().equalsIgnoreCase("true")) {
				// Boolean parsing treats only "true", ignoring case, as true, so any other left
				// value, such as "yes", counts as false here.
				boolean inBooleanVal = new Boolean(evalWithObj.toString())
						.booleanValue();

				return inBooleanVal;
			} else if (evalToObj.toString().equalsIgnoreCase("false")) {

				boolean inBooleanVal = new Boolean(evalWithObj.toString())
						.booleanValue();

				return (!inBooleanVal);
			} else {
				// Numeric when both sides parse as double: a left Integer 200 against the preset
				// "200" gives 200.0 == 200.0, true. If either side fails to parse, equals()
				// compares the raw objects.
				try {
					double inDoubleVal = new Double(evalWithObj.toString())
							.doubleValue();
					double evalToDoubleVal = new Double(evalToObj.toString())
							.doubleValue();
                    return (inDoubleVal == evalToDoubleVal);
				} catch (NumberFormatException nfe) {
                    return (evalWithObj.equals(evalToObj));
				}
			}
		}

	}

	private static class NotEqualsOperatorEvaluator extends OperatorEvaluator {

		public NotEqualsOperatorEvaluator(IEvaluator evalWith, IEvaluator evalTo) {
			super(evalWith, evalTo);
		}

		protected String getOperator() {
			return "!=";
		}

		/**
		 * Each branch is the exact negation of EqualsOperatorEvaluator: a null left side is
		 * unequal to everything except the null literal.
		 */
		protected boolean eval(HashMap localInvVariables) throws Exception {
			Object evalWithObj = evalWith.getValue(localInvVariables);
			Object evalToObj = evalTo.getValue(localInvVariables);

			if (evalToObj.toString().equalsIgnoreCase("null")) {
				return (evalWithObj != null);
			} else if (evalWithObj == null) {
				return true;
			} else if (evalToObj.toString().equalsIgnoreCase("true")) {
				boolean inBooleanVal = new Boolean(evalWithObj.toString())
						.booleanValue();

				return (!inBooleanVal);
			} else if (evalToObj.toString().equalsIgnoreCase("false")) {

				boolean inBooleanVal = new Boolean(evalWithObj.toString())
						.booleanValue();

				return inBooleanVal;
			} else {
				try {
					double inDoubleVal = new Double(evalWithObj.toString())
							.doubleValue();
					double evalToDoubleVal = new Double(evalToObj.toString())
							.doubleValue();
					return (inDoubleVal != evalToDoubleVal);
				} catch (NumberFormatException nbfe) {
					return (!evalWithObj.equals(evalToObj));
				}
			}
		}

	}

	private static class LessThanEqualToOperatorEvaluator extends
			OperatorEvaluator {

		public LessThanEqualToOperatorEvaluator(IEvaluator evalWith,
				IEvaluator evalTo) {
			super(evalWith, evalTo);
		}

		protected String getOperator() {
			return "<=";
		}

		/**
		 * Both sides must parse as double; a non-numeric value makes the Double constructor throw
		 * NumberFormatException out of getValue, because there is no equals() fallback here as in
		 * the equality nodes.
		 */
		protected boolean eval(HashMap localInvVariables) throws Exception {
			double inDoubleVal = new Double(evalWith.getValue(localInvVariables)
					.toString()).doubleValue();
			double evalToDoubleVal = new Double(evalTo
					.getValue(localInvVariables).toString()).doubleValue();
			return (inDoubleVal <= evalToDoubleVal);
		}

	}

	private static class LessThanOperatorEvaluator extends OperatorEvaluator {

		public LessThanOperatorEvaluator(IEvaluator evalWith, IEvaluator evalTo) {
			super(evalWith, evalTo);
		}

		protected String getOperator() {
			return "<";
		}

		/**
		 * Same parsing rules as <=; comparison is numeric, so "5" < "10" is true even though it
		 * would be false as strings.
		 */
		protected boolean eval(HashMap localInvVariables) throws Exception {
			double inDoubleVal = new Double(evalWith.getValue(localInvVariables)
					.toString()).doubleValue();
			double evalToDoubleVal = new Double(evalTo
					.getValue(localInvVariables).toString()).doubleValue();
			return (inDoubleVal < evalToDoubleVal);
		}

	}

	private static class GreaterThanEqualToOperatorEvaluator extends
			OperatorEvaluator {

		public GreaterThanEqualToOperatorEvaluator(IEvaluator evalWith,
				IEvaluator evalTo) {
			super(evalWith, evalTo);
		}

		protected String getOperator() {
			return ">=";
		}

		/**
		 * Numeric >= with the same parsing rules as the other ordering nodes.
		 */
		protected boolean eval(HashMap localInvVariables) throws Exception {
			double inDoubleVal = new Double(evalWith.getValue(localInvVariables)
					.toString()).doubleValue();
			double evalToDoubleVal = new Double(evalTo
					.getValue(localInvVariables).toString()).doubleValue();
			return (inDoubleVal >= evalToDoubleVal);
		}

	}
	
	private static class GreaterThanOperatorEvaluator extends OperatorEvaluator {

		public GreaterThanOperatorEvaluator(IEvaluator evalWith, IEvaluator evalTo) {
			super(evalWith, evalTo);
		}

		protected String getOperator() {
			return ">";
		}

		/**
		 * Numeric > with the same parsing rules as the other ordering nodes.
		 */
		protected boolean eval(HashMap localInvVariables) throws Exception {
			double inDoubleVal = new Double(evalWith.getValue(localInvVariables)
					.toString()).doubleValue();
			double evalToDoubleVal = new Double(evalTo
					.getValue(localInvVariables).toString()).doubleValue();

            return (inDoubleVal > evalToDoubleVal);
		}

	}
	
	private static class AndOperatorEvaluator extends OperatorEvaluator {

		public AndOperatorEvaluator(IEvaluator evalWith, IEvaluator evalTo) {
			super(evalWith, evalTo);
		}

		protected String getOperator() {
			return " AND ";
		}

		/**
		 * Short-circuits: when the left side is false the right side is never evaluated, so its
		 * method calls do not run. Only a value whose text is "true", ignoring case, counts as
		 * true.
		 */
		protected boolean eval(HashMap localInvVariables) throws Exception {
			boolean inBooleanVal = new Boolean(evalWith.getValue(localInvVariables)
					.toString()).booleanValue();

			if(!inBooleanVal) return inBooleanVal;
			
			boolean evalToBooleanVal = new Boolean(evalTo
					.getValue(localInvVariables).toString()).booleanValue();
			
			return (inBooleanVal && evalToBooleanVal);
		}
		
		/**
		 * Parenthesised so that nested, left-folded chains show their grouping.
		 */
		public String toString() {
			return "(" + evalWith + " AND " + evalTo + ")";
		}

	}
	
	private static class OrOperatorEvaluator extends OperatorEvaluator {

		public OrOperatorEvaluator(IEvaluator evalWith, IEvaluator evalTo) {
			super(evalWith, evalTo);
		}

		protected String getOperator() {
			return " OR ";
		}

		/**
		 * Short-circuits on a true left side, so the right operand's method calls are skipped.
		 */
		protected boolean eval(HashMap localInvVariables) throws Exception {
			boolean inBooleanVal = new Boolean(evalWith.getValue(localInvVariables)
					.toString()).booleanValue();

			if(inBooleanVal) return inBooleanVal;
			
			boolean evalToBooleanVal = new Boolean(evalTo
					.getValue(localInvVariables).toString()).booleanValue();
			
			return (inBooleanVal || evalToBooleanVal);
		}
		
		public String toString() {
			return "(" + evalWith + " OR " + evalTo + ")";
		}

	}

	/**
	 * 
	 * @param methodsSpec
	 *            - methodsSpec is in the form: paramMethod1.paramMethod2...paramMethodn where each paramMethod is one of the following forms:
	 *            methodName(javaType1 value1 javaType2 value2 ... javaTypen valuen) where every value is a primitive value or String (for strings continuing from one
	 *            place to the end). methodName() if no params are available to be passed to it.
	 * @param paramObject
	 * @param ACTUAL_CORR_ID
	 * @throws Exception
	 */
	private void addParamMethods(String methodsSpec,
			ObjectMethodsEvaluator paramObject, String ACTUAL_CORR_ID)
			throws Exception {
		// Consumes one name(args) call per pass. The method name is the text before the first '('
		// and the argument list is the text up to the first ')' of what remains.
		boolean hasMoreMethods = true;
		while (hasMoreMethods) {
			ParamMethod paramMethod = new ParamMethod();
			int indexOfMethodParamBegin = methodsSpec.indexOf("(");

			if (indexOfMethodParamBegin == -1)
				throw new Exception("'(' is missing.");

			String methodName = methodsSpec.substring(0, indexOfMethodParamBegin).trim();
			if (methodName.length() == 0) {
				throw new Exception("Method to invoke not provided in DynamicParam entry.");
			}
			paramMethod.setMethodName(methodName);

			int indexOfMethodParamEnd = methodsSpec.indexOf(")");
			if (indexOfMethodParamEnd == -1)
				throw new Exception("')' is missing.");

			// Only non-empty parentheses set types and values. For "getId()" both stay null, which
			// getDeclaredMethod treats as no parameters and invoke as no arguments.
			if ((indexOfMethodParamEnd - indexOfMethodParamBegin) > 1) {

				String methodParamsSpec = methodsSpec.substring(
						indexOfMethodParamBegin + 1, indexOfMethodParamEnd).trim();
				WSMUtils.refreshLogLevels();

				// Arguments are whitespace-separated tokens read as type/value pairs. For example
				// "java.lang.String id java.lang.String name" gives two String parameters with the
				// values "id" and "name".
				StringTokenizer methodParams = new StringTokenizer(methodParamsSpec);
				if (WSMUtils.getLogger().isDebugEnabled()) {
					WSMUtils.getLogger().debug("ACTUAL_CORR_ID: " + ACTUAL_CORR_ID);
					WSMUtils.getLogger()
							.debug("DynamicParam entry: methodsSpec.substring(indexOfMethodParamBegin + 1, indexOfMethodParamEnd="
											+ methodsSpec.substring(indexOfMethodParamBegin + 1, indexOfMethodParamEnd));
					WSMUtils.getLogger().debug("DynamicParam entry: methodParamsSpec=" + methodParamsSpec);
					int tokens = methodParams.countTokens();
					for (int i = 0; i < tokens; i++ ) {
						WSMUtils.getLogger().debug("DynamicParam entry: methodParams.nextToken()=" + methodParams.nextToken());
					}
					// the logging above consumed the tokens
					methodParams = new StringTokenizer(methodParamsSpec);
				}

				// An odd token count, such as a lone "java.lang.String", is rejected.
				if (methodParams.countTokens() % 2 != 0) {
					throw new Exception("DynamicParam entry: "
							+ methodParamsSpec + " contains an odd number of method parameters. Params need to be in (javaType value) pairs.");
				} else {
					int numParams = methodParams.countTokens() / 2;

					Class[] paramTypes = new Class[numParams];
					Object[] paramValues = new Object[numParams];
					for (int i = 0; i < numParams; i++ ) {

						// The type token must be a fully qualified class name loadable by
						// Class.forName.
						paramTypes[i] = getMethodParamClass(methodParams.nextToken());

						String paramValue = methodParams.nextToken();
						paramValue = paramValue.replaceAll(SpaceInsertionExpression,
								" ");
						if (WSMUtils.getLogger().isDebugEnabled()) {
							WSMUtils.getLogger().debug("DynamicParamEntry addParamMethods: paramValue=" + paramValue);
						}

						// Every literal value is stored as a String whatever its declared type. A
						// value starting with Local_ stays a name here and is replaced by the
						// variable at invoke time.
						if (paramValue.equals("Local_EMPTY_STRING")) {
							// This allows us to pass empty strings
							paramValues[i] = "";
						} else if (ACTUAL_CORR_ID != null && paramValue.equals(CORR_ID_PLACE_HOLDER)) {
							paramValues[i] = ACTUAL_CORR_ID.replaceAll(
									SpaceInsertionExpression, " ");
							if (WSMUtils.getLogger().isDebugEnabled()) {
								WSMUtils.getLogger().debug("found the parameter as correlation string: " + ACTUAL_CORR_ID);
							}
						} else {
							paramValues[i] = paramValue;
						}
					}

					paramMethod.setMethodParamTypes(paramTypes);
					paramMethod.setMethodParamValues(paramValues);
				}
			}

			paramObject.addMethod(paramMethod);

			// now remove these methods from the methodsspec and check for more
			methodsSpec = methodsSpec.substring(indexOfMethodParamEnd).trim();

			// the remaining string starts with the closing ")"
			if (methodsSpec.length() > 1) {

				// Drops the ')' and requires a dot before the next call: "a().b()" continues with
				// "b()", while "a() b()" throws.
				methodsSpec = methodsSpec.substring(1).trim();

				if (methodsSpec.startsWith("."))
					methodsSpec = methodsSpec.substring(1).trim();
				else {
					throw new Exception(
							"Java Method calls in the DynamicParam entry need to be separated by dot");
				}

				// have more methods to parse
				hasMoreMethods = true;
			} else {
				// Only the ')' was left, so the chain is complete.
				hasMoreMethods = false;
			}
		}

	}

	/**
	 * A ClassNotFoundException from an unknown type name propagates out of addParamMethods and so
	 * out of the constructor.
	 */
	private Class getMethodParamClass(String paramType) throws Exception
	{
		return Class.forName(paramType);
	}

	/**
	 * One call in a chain: the name, the declared parameter types and the literal or Local_
	 * argument values, filled in by addParamMethods and run by invoke.
	 */
	private static class ParamMethod {

		private String methodName;

		private Class[] methodParamTypes;

		private Object[] methodParamValues;

		public String getMethodName() {
			return methodName;
		}

		public void setMethodName(String methodName) {
			this.methodName = methodName;
		}

		public void setMethodParamTypes(Class[] methodParamTypes) {
			this.methodParamTypes = methodParamTypes;
		}

		public void setMethodParamValues(Object[] methodParamValues) {
			this.methodParamValues = methodParamValues;
		}

		/**
		 * Works in place on the array it is given: each value whose text starts with Local_ is
		 * replaced by that variable from the map, or by null if the map lacks it. invoke passes a
		 * clone, so the parsed names survive for the next evaluation.
		 */
		private void processParamValues(Object[] methodParamValues,
				HashMap localInvVariables) {
			if (methodParamValues != null) {
				for (int i = 0; i < methodParamValues.length; i++ ) {
					if (methodParamValues[i].toString().startsWith("Local_")) {
						Object localVar = localInvVariables.get(methodParamValues[i]);
						methodParamValues[i] = localVar;
					}
				}
			}
		}

		public Object invoke(Object invokeObject, HashMap localInvVariables)
				throws Exception {
			if (invokeObject == null) {
				throw new Exception("Null object in method invocation: " + methodName);
			} else {
				// A Class object as target means a static call. The method is looked up on the
				// class it represents, and Method.invoke ignores the receiver for static methods.
				Class invokeClass = invokeObject.getClass();

				// check for static calls for which we already have a class object
				if (invokeObject.getClass().getName().equals("java.lang.Class"))
					invokeClass = (Class) invokeObject;

				String invokeClassName = invokeClass.getName();

				Method realMethod = null;

				WSMUtils.refreshLogLevels();

				if (WSMUtils.getLogger().isDebugEnabled()) {
					WSMUtils.getLogger().debug(" class=" + invokeClass.getName());
				}
				// The cache key is the class name followed by the method name, without parameter
				// types. The first Method resolved for that name on that class is reused on this
				// thread.
				realMethod = (Method) getRealMethodsMapEntry(invokeClassName
						+ methodName);
				if (realMethod == null) {
					WSMUtils.getLogger().debug("Method not found in cache");
					realMethod = findExecutableMethod(invokeClass);

					// Enable access no matter what the scope
					realMethod.setAccessible(true);

					putRealMethodsMapEntry(invokeClassName + methodName, realMethod);
				} else {
					WSMUtils.getLogger().debug("Method found in cache");
				}

				// massage all the local objects from the hashmap into a per-call copy
				Object[] resolvedParamValues = methodParamValues == null ? null
						: (Object[]) methodParamValues.clone();
				processParamValues(resolvedParamValues, localInvVariables);

				if (WSMUtils.getLogger().isDebugEnabled()) {
					WSMUtils.getLogger().debug(
							"realMethod=" + realMethod.getName()
									+ " realMethod.getReturnType()="
									+ realMethod.getReturnType() + " class="
									+ invokeClass.getName());
					if (resolvedParamValues != null) {
						for (int i = 0; i < resolvedParamValues.length; i++ ) {
							WSMUtils.getLogger().debug("this.methodParamValues[i].toString()" + resolvedParamValues[i].toString());
						}
					}
				}
				Object retObject = realMethod.invoke(invokeObject, resolvedParamValues);

				// for array results only the first element is used
				WSMUtils.getLogger().debug("invoke retObject =" + retObject);
				if (retObject != null) {
					if (retObject.getClass().isArray()) {
						if (((Object[]) retObject).length == 0)
							retObject = null;
						else {
							retObject = ((Object[]) retObject)[0];
							WSMUtils.getLogger().debug("invoke retObject[0] =" + retObject);
						}
					}
				}

				// A null or empty-array result becomes "", so a method chain never hands null to
				// its caller. Comparing a chain with the null literal is therefore false even when
				// the method returned null.
				if (retObject == null) {
					retObject = "";
				}

				return retObject;
			}
		}

		/**
		 * Need to start with the invokeClass. First check if it has any interfaces that have an overloaded method with a public method scope. If not, then try and find a
		 * superclass that has that method with public method scope.
		 * 
		 * @param invokeClass
		 * @return
		 * @throws Exception
		 */
		private Method findExecutableMethod(Class invokeClass) throws Exception {

			// Tries the class itself first, then its directly implemented interfaces in
			// declaration order, then superclasses from the nearest upward, stopping at the first
			// method found.
			Method realMethod = getNonPkgProtectedMethod(invokeClass);

			if (realMethod == null) {
				// Get all the interfaces that the invoke object implements
				Class[] ifaces = invokeClass.getInterfaces();
				for (int i = 0; i < ifaces.length; i++ ) {
					try {
						realMethod = getNonPkgProtectedMethod(ifaces[i]);
						if (realMethod != null)
							break;
					} catch (SecurityException e) {

					} catch (NoSuchMethodException e) {

					}
				}

				if (realMethod == null) {
					Class superClass = invokeClass.getSuperclass();
					while (superClass != null) {
						try {
							realMethod = getNonPkgProtectedMethod(superClass);
						} catch (SecurityException e) {

						} catch (NoSuchMethodException e) {

						}

						if (realMethod != null)
							break;

						superClass = superClass.getSuperclass();
					}
				}
			}

			if (realMethod == null) {
				throw new Exception("Could not find method: " + this.methodName
						+ " with public executable scope in class "
						+ invokeClass.getName()
						+ " or its interfaces or super classes.");
			}

			return realMethod;
		}

		/**
		 * 
		 * @param currClass
		 * @return
		 * @throws Exception
		 */
		private Method getNonPkgProtectedMethod(Class currClass) throws Exception {
			Method tmpMethod = null;

			// getDeclaredMethod finds a method of any access declared on this class itself;
			// getMethod then covers public methods inherited from superclasses and interfaces.
			try {
				tmpMethod = currClass.getDeclaredMethod(methodName,
						methodParamTypes);
			} catch (Exception e) {
				WSMUtils.getLogger()
						.debug(
								"getNonPkgProtectedMethod Could not find method: "
										+ methodName + " in class " + currClass
										+ " using getDeclaredMethod");

				try {
					// It might be a public method in a super class
					tmpMethod = currClass.getMethod(methodName,
							methodParamTypes);

				} catch (Exception e1) {
					// The specific lookup exception is replaced by a plain Exception that names
					// the method and the class.
					throw new Exception(
							"getNonPkgProtectedMethod Could not find method: "
									+ methodName + " in class " + currClass);
				}
			}
			return tmpMethod;
		}

		private boolean isPackageProtected(int modifier) {
			if (!Modifier.isPublic(modifier) && !Modifier.isPrivate(modifier)
					&& !Modifier.isProtected(modifier))
				return true;
			else
				return false;
		}

		/**
		 * Lists argument values separated by ", ", skipping nulls, then trims the final separator;
		 * for example getHeader(id, name).
		 */
		public String toString() {
			String str = this.methodName + "(";
			if (methodParamValues != null && methodParamValues.length > 0) {
				for (int i = 0; i < methodParamValues.length; i++) {
					WSMUtils.getLogger().debug("methodParamValues[i]=" + methodParamValues[i]);
					if (methodParamValues[i] != null)
						str += methodParamValues[i].toString() + ", ";
				}
				str = str.substring(0, str.length() - 2);
			}
			str += ")";
			return str;
		}
	}

}
