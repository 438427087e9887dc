/*
 * Decides which agent features are active by loading feature definitions from features.json in the
 * core config directory and in each registered extension directory, ranking them by priority and
 * cost, and enabling them while their running cost fits inside a percentage budget of the total
 * cost. Force-on and force-off property lists override that budget. startService loads the files,
 * starts a file watcher, arranges when the overhead-mode property takes effect and registers
 * configuration properties. onChange then rewrites incoming properties for the Normal, Low, None
 * or numeric level. The feature list, forced sets, level and target mode are shared state, mostly
 * read and written under the manager's lock.
 */
package com.dorratra.introscope.agent.overhead.manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IOverheadManager;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.recording.MetricExclusionFilter;
import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.service.IAgentService;
import com.dorratra.introscope.agent.sustainability.SustainabilityService;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.transformer.dynamic.IOverheadListener;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;
import com.dorratra.util.CollectionEquivalenceCheckers;
import com.dorratra.util.ConfigurationWatcher;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.task.IExecutableItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves four roles: agent service (startService), overhead manager, configuration tweaker through
 * onChange, and overhead listener through setOverheadMode. Each entry point ends in the shared
 * feature state kept in the fields below.
 */
public class OverheadManager implements IAgentService, IOverheadManager, IConfigurationListener, IOverheadListener {
    
    private static final String kOverheadManagerEnabledPropertyKey = "introscope.agent.overhead.manager.enabled";
    private static final String kOverheadLevelPropertyKey = "introscope.agent.overhead.level";
    /**
     * These keys hold comma-separated feature names read by calculateForcedOnProperty. A name in
     * the force-on list beats the same name in the force-off list, because calculateFeatureStates
     * checks force-on first.
     */
    private static final String kOverheadForceOnPropertyKey = "introscope.agent.overhead.force.on";
    private static final String kOverheadForceOffPropertyKey = "introscope.agent.overhead.force.off";
    /**
     * Static so that the static triggerAging can reach the metric recording administrator; it is
     * set only after startService passes the premain check.
     */
    private static volatile IAgent fAgent;
    private ExtensionAdministrator fAdministrator;
    private FeaturesFileWatcher fWatcher;
    private static final Module kModule = new Module("OverheadManagement");
    private IModuleFeedbackChannel fFeedback;
    protected static final String featuresJSONfileName = "features.json";
    private static final String fCoreConfigDirName = "config";
    private ConfigurationWatcher fConfigurationWatcher = null;
    private IResource fProfileResource = null;
    /**
     * Built from the parent of the agent extension directory plus config and features.json. It
     * stays null when no extension directory is known, and then no feature files are read and no
     * watcher starts.
     */
    protected static ExtendedFile fFeaturesfile = null;
    private IDynamicInstrumentationTransformer fTransformer;
    /**
     * Sum of all loaded feature costs, recomputed by getFeatures on each reload;
     * calculateFeatureStates treats the level as a percentage of it.
     */
    int totalCostOfFeatures = 0;
    /**
     * Features in priority order once getFeatures has run. Before the first load it is null, and
     * both getTracerGroupMap and getPropertyMap then return null.
     */
    List<FeatureControl> sortedFeatureControls = null;
    private Set<String> forcedOnFeatures = null;
    private Set<String> forcedOffFeatures = null;
    private final Map<String, String> fExtensionMap = new HashMap<>();
    /**
     * Last numeric level applied, as a percent of totalCostOfFeatures. AgentOverheadModeProperty
     * resets it to -1 so that onChange recomputes.
     */
    int level = 100;
    private FeatureControlSortComparator featureControlSortComparator = new FeatureControlSortComparator();
    private FeatureControlSearchComparator featureControlSearchComparator = new FeatureControlSearchComparator();

    /**
     * Mode pushed through setOverheadMode. While it is null, calculateFeatureStates uses only the
     * plain cost budget.
     */
    private volatile OverheadMode targetOverheadMode = null;
	public static final String AGENT_OBVERHEAD_CONTROL_KEY="introscope.agent.overhead.level";
    private static final String fPerformMetricAgingOnNoneMode = "introscope.agent.perform.metric.aging.on.none.overhead.mode";
    /**
     * Written by PerformMetricAgingOnNoneMode. When true, each aging tick also queues a
     * MetricAgingBehaviour.
     */
    public static volatile boolean fPerformMetricAgingOnNodeOverheadMode = false;
    private static final String KoverheadModeChangeFrequencyInMins = "com.dorratra.introscope.agent.overhead.level.change.frequency.minutes";
    /**
     * Extra exclusion patterns for MetricAgingBehaviour; the list is replaced whole each time the
     * exclusion-list property changes.
     */
    private static List fMetricExclusionFilter;
    public static final String kAgentMetricExplosionExclusionList = "introscope.agent.overhead.metricExclude.ignore";

    private static final Long kNormalAgentStartupDelayDefaultLong = 0L;
    /**
     * True while startup holds the agent in none mode for a delay, until
     * DelayOverheadModeSettingInStart runs. While it is true, onChange keeps the low-mode
     * overrides even for Normal.
     */
    private static boolean startupDelay = false;
    
	@Override
	public void IAgentService_startService(IAgent agent, Map params) throws Exception {
        try {
            // Without a premain start the method returns before any field is set, so nothing is
            // loaded or registered.
            if (!AInstrumentationHelper.isAgentStartedFromPremain()) {
                return;
            }
            fAgent = agent;
            fFeedback = fAgent.IAgent_getModuleFeedback();
            // The level arrives as text (Normal, Low, None or digits), and Normal is assumed when
            // it is unset.
            String overheadMode = fAgent.IAgent_getIndexedProperties().getProperty(kOverheadLevelPropertyKey, "Normal");
            // Needs fFeedback assigned just above, because this call logs immediately.
            performCostBasedInitialization(params, overheadMode);
            // Either switches to none mode for a startup delay or registers the overhead-mode
            // property right away.
            delayCustomOverheadModeSetting();
            fAgent.IAgent_getConfigurationManager().add(new PerformMetricAgingOnNoneMode(agent));
            ((ACommonAgent) fAgent).setOverHeadManager(this);
            // applyFeatureControlStructures, which is reached through setOverheadMode, calls
            // reloadConfig on this watcher. The watcher is therefore assigned before the manager
            // subscribes to overhead changes at the end of this method.
            fConfigurationWatcher = ((ACommonAgent) this.fAgent).getConfigurationWatcher();
            // Adds this manager as a tweaker of the watched configuration; onChange is its
            // IConfigurationListener method that rewrites the properties.
            fConfigurationWatcher.addConfigurationTweaker(this);
            // Default is 30 minutes. Each new value is copied into OverheadAdministrator's static
            // change-frequency limit.
            PositiveIntegerConfigurationProperty overheadLevelChangeFrequency =
                    new PositiveIntegerConfigurationProperty(KoverheadModeChangeFrequencyInMins, 30,
                            "overhead level change max frequency", null, true, false, this.fFeedback, kModule,
                            this.fAgent.IAgent_getStringLocalizer()) {
                        public void set(Object value) {
                            setOverheadLevelChangeFrequency((Integer) value);
                        }
                    };
            fAgent.IAgent_getConfigurationManager().add(overheadLevelChangeFrequency,true);
            // The exclusion list starts empty, and each new set replaces fMetricExclusionFilter
            // with a copy-on-write list.
            fAgent.IAgent_getConfigurationManager().add(new StringSetConfigurationProperty(
                    kAgentMetricExplosionExclusionList, new HashSet<>(), null, null, true, true, this.fFeedback,
                    kModule, this.fAgent.IAgent_getStringLocalizer()) {
                public void set(Object value) {
                    fMetricExclusionFilter = new CopyOnWriteArrayList<>((Set) value);
                }
            });
            OverheadAdministrator.registerOverheadControlSubscriber(this);
        } catch (Throwable th) {
            fFeedback.error(kModule, th.getMessage());
            fFeedback.debug(kModule, th.getMessage(), th);
        }
	}

	/**
	 * determine if the feature controls are enabled according
	 * to the supplied feature control files and the features.json in this Agent.
	 * Also starts a FeaturesFileWatcher to remain abreast of change to
	 * the feature control files.
	 *  
	 * @param params -- params to start the agent
	 */
	private void performCostBasedInitialization(Map params,String overheadMode) {

			// Without a mode there is nothing to set up; the caller reads it with the default
			// "Normal", so the setup below always runs from startService.
			if(overheadMode == null) return;

            fFeedback.info(kModule,"Overhead Mangement Service starting");

            // Fresh empty sets give the first updateForcedOnOffLists call something to compare its
            // new sets against.
            forcedOnFeatures = new HashSet<String>();
            forcedOffFeatures = new HashSet<String>();

			// The ExtensionAdministrator must be present in params under this key; its profile
			// resource backs getProfileName.
			fAdministrator = (ExtensionAdministrator)params.get("ExtensionAdministrator");
			fProfileResource = fAdministrator.getProfileResource();
			ExtendedFile coreExt = fAdministrator.getAgentExtensionDirectory();
			if(coreExt != null)
			{
				// The core config directory is a sibling of the extension directory: the parent of
				// the extension directory, then config, then features.json.
				String corePath = coreExt.getParentFile().getAbsolutePath();
	        	String FeaturesfilePath = corePath + File.separator +  OverheadManager.fCoreConfigDirName + File.separator +OverheadManager.featuresJSONfileName;
	        	fFeaturesfile = new ExtendedFile(FeaturesfilePath);
			}
        	
        	//Extension directories are added via the registerFeaturesFile method.
        	
        	if (fFeaturesfile != null)
        	{
        		// Passing true marks a startup load, so every feature's enabled flag is taken from
        		// its computed state, not only the flags of dynamic features.
        		reloadFeatureControlStructures(true);
        		fWatcher = new FeaturesFileWatcher(this);
        		fWatcher.start();
        	}
	}

	/**
	 * Writes a static field of OverheadAdministrator, so every user of that limit sees the new
	 * value.
	 */
	private static void setOverheadLevelChangeFrequency(Integer value) {
		OverheadAdministrator.OVERHEAD_MODE_CHANGE_FREQUENCY_LIMIT_IN_MIN = value.intValue();
	}

    
	@Override
	public int IAgentService_getServiceVersion() {
		return 2;
	}

	/**
	 * parse JSON file
	 * 
	 */
	public FeatureControl[] readJSON(ExtendedFile file) {
		FeatureControl [] featureControls = null;
		// Lines are joined without separators, which does no harm to JSON whitespace. Any read or
		// parse error is logged and the method returns null, so callers skip that file. Gson's
		// JsonSyntaxException is a JsonParseException, so malformed JSON lands in the first catch.
		try {
			FileInputStream in = new FileInputStream(file.getFile());
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String nextline = reader.readLine();
			StringBuilder jsonBuffer = new StringBuilder();
			while(nextline!=null)
			{
				jsonBuffer.append(nextline);
				nextline = reader.readLine();
			}
			reader.close();
			// For a file with no content Gson returns null, which callers handle the same way as a
			// failed read.
			featureControls = parseJSON(jsonBuffer.toString());
		} catch (JsonParseException e) {
			fFeedback.error(kModule, "Cannot read Feature Control JSON file " + file.getAbsolutePath() + " : " + e.getMessage());
			if (fFeedback.isDebugEnabled(kModule))
				fFeedback.debug(kModule,"Cannot read file: ", e);
		} catch (FileNotFoundException e) {
			fFeedback.error(kModule,"Cannot read Feature Control JSON file " + file.getAbsolutePath() + " : " + e.getMessage());
			if (fFeedback.isDebugEnabled(kModule))
				fFeedback.debug(kModule,"Cannot read file: ", e);
		} catch (IOException e) {
			fFeedback.error(kModule,"Cannot read Feature Control JSON file" + file.getAbsolutePath() + " : " + e.getMessage());
			if (fFeedback.isDebugEnabled(kModule))
				fFeedback.debug(kModule,"Cannot read file: ", e);
		}
		return featureControls;
	}

	/**
	 * Parse the jsonStructure and create objects
	 * @param json
	 * @return the parsed feature controls
	 * @throws JsonSyntaxException 
	 */
	public static FeatureControl[] parseJSON(String json) throws JsonSyntaxException {
		
		// FeatureControl and FeatureControlAction are built by the registered deserializers
		// instead of Gson's reflective mapping, and HTML escaping is turned off. Malformed input
		// throws JsonSyntaxException.
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(FeatureControl.class, new FeatureControlDeserializer());
		gsonBuilder.registerTypeAdapter(FeatureControlAction.class, new FeatureControlActionDeserializer());
		Gson gson = gsonBuilder.disableHtmlEscaping().create();
		FeatureControl[] featureControls = gson.fromJson(json, FeatureControl[].class);

		return featureControls;
	}

	/**
	 * Returns null, not an empty map, when no features are loaded. Each named tracer-group action
	 * maps to its on value when its feature is enabled, or to its off value otherwise. A null
	 * value on that side leaves the entry out. A later feature in priority order overwrites an
	 * earlier entry with the same name. Example: an enabled feature with on=true and off=false
	 * yields name→true.
	 */
	public synchronized Map<String, Boolean> getTracerGroupMap() {
		Map<String, Boolean> tracerGroupMap = null;
    	if (sortedFeatureControls != null && sortedFeatureControls.size() > 0)
    	{
    		tracerGroupMap = new HashMap<String, Boolean>();
    		for (FeatureControl feature: sortedFeatureControls)
    		{
    			if (feature.getActions() != null){
    				FeatureControlAction[] actions = feature.getActions();
    				for (FeatureControlAction action: actions)
    				{
    					if (action instanceof FeatureControlActionTracerGroup){
    						if (action.getName() != null)
    						{
    							FeatureControlActionTracerGroup at = (FeatureControlActionTracerGroup)action;
    							if (feature.isEnabled() && at.getOnValue() != null)
    								tracerGroupMap.put(at.getName(), at.getOnValue());
    							if (!feature.isEnabled() && at.getOffValue() != null)
    								tracerGroupMap.put(at.getName(), at.getOffValue());
    						}
    					}
    				}
    			}
    		}
    	}
		return tracerGroupMap;
	}
	
	/**
	 * Follows the same walk as getTracerGroupMap, but for property actions: each name maps to the
	 * on or off value chosen by the feature's enabled flag. In numeric mode onChange writes these
	 * values into the incoming properties.
	 */
	public synchronized Map<String, String> getPropertyMap() {
		Map<String, String> propertyGroupMap = null;
    	if (sortedFeatureControls != null && sortedFeatureControls.size() > 0)
    	{
    		propertyGroupMap = new HashMap<String, String>();
    		for (FeatureControl feature: sortedFeatureControls)
    		{
    			if (feature.getActions() != null){
    				FeatureControlAction[] actions = feature.getActions();
    				for (FeatureControlAction action: actions)
    				{
    					if (action instanceof FeatureControlActionProperty){
    						if (action.getName() != null)
    						{
    							FeatureControlActionProperty ap = (FeatureControlActionProperty)action;
    							if (feature.isEnabled() && ap.getOnValue() != null)
    								propertyGroupMap.put(ap.getName(), ap.getOnValue());
    							if (!feature.isEnabled() && ap.getOffValue() != null)
    								propertyGroupMap.put(ap.getName(), ap.getOffValue());
    						}
    					}
    				}
    			}
    		}
    	}
		return propertyGroupMap;
	}

	/**
	 * Walks the features in priority order and adds each cost to a running total before deciding,
	 * so forced features still use up budget. A feature is on while the running total stays within
	 * level percent of the total cost, computed with integer division. Example: costs 10, 20 and
	 * 30 (total 60) at level 50 give a budget of 30; running totals 10 and 30 are on, and 60 is
	 * off. Low and None modes turn every non-forced feature off.
	 */
	private void calculateFeatureStates(int level, boolean startup) {
		int currentCost = 0, levelCost = (totalCostOfFeatures*level)/100;
		/* callers must hold the lock on this manager */
		fFeedback.info(kModule, "inside calculateFeatureStates " + forcedOnFeatures);
		
		for (final Iterator<FeatureControl> i = sortedFeatureControls.iterator(); i.hasNext();)
		{	
			FeatureControl feature = i.next();
			currentCost +=feature.getCost();
			if(forcedOnFeatures.contains(feature.getName())) {
				fFeedback.info(kModule, "Feature " + feature.getName() + " is forced on.");
				feature.setState(true);
			} else if (forcedOffFeatures.contains(feature.getName())) {
				fFeedback.info(kModule, "Feature " + feature.getName() + " is forced off.");
				feature.setState(false);
			} else if (targetOverheadMode != null) {
				if (targetOverheadMode ==OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND
						|| targetOverheadMode == OverheadMode.ABSOLUTE_LOW) {
					feature.setState(false);
				} else {
	                feature.setState(currentCost <= levelCost);
				}
			} else {
				feature.setState(currentCost <= levelCost);
			}
			// The state is always recomputed, but the enabled flag that the maps read changes only
			// at startup or for dynamic features. Other features keep the flag that the reload
			// copied over.
			if (startup || feature.isDynamic())
			{
				feature.setEnabled(feature.isTurnedOn());
			}
		}
	}
	
	/**
	 * Computes the total cost of the supplied Feature Controls and sorts them into priority order.
	 *   
	 * @param featureControls
	 * @return the sorted feature controls
	 */
	public List<FeatureControl> getFeatures(List<FeatureControl> featureControls) {
		// The caller's list is sorted in place and kept as sortedFeatureControls, not copied. An
		// empty list gives a total cost of 0.
		int totalCost = 0;
		for(FeatureControl f : featureControls) 
		{
			totalCost += f.getCost();
		}
		totalCostOfFeatures = totalCost;
		Collections.sort(featureControls, featureControlSortComparator);
		sortedFeatureControls = featureControls;
        return sortedFeatureControls;
	}

    @Override
    public void setOverheadMode(OverheadMode mode) {
    	targetOverheadMode = mode;
        applyFeatureControlStructures();
    }

    @Override
    public OverheadMode getCurrentOverheadMode() {
        return targetOverheadMode;
    }

	/**
	 * Highest priority comes first, and equal priorities put the cheaper feature first so it fits
	 * the budget sooner. Example: (priority 5, cost 10), (5, 3) and (1, 1) sort as (5, 3), (5,
	 * 10), (1, 1).
	 */
	private class FeatureControlSortComparator implements Comparator<FeatureControl>{

		@Override
		public int compare(FeatureControl o1, FeatureControl o2) {
			if (o1.getPriority() != o2.getPriority())
				return o2.getPriority() - o1.getPriority();
			else
				return o1.getCost() - o2.getCost();
		}
	}

	/**
	 * Orders by name only, for the binary search in reloadFeatureControlStructures. Two null names
	 * compare equal, and a null name on the left sorts after a non-null one.
	 */
	private class FeatureControlSearchComparator implements Comparator<FeatureControl>{

		@Override
		public int compare(FeatureControl o1, FeatureControl o2) {
			
			String n1 = o1.getName();
			String n2 = o2.getName();
			
			if(n1 != null)
				return n1.compareTo(n2);
			else if (n2 == null )
				return 0;
			else 
				return 1;
		}
	}
	
	private List<FeatureControl> readFeatureControlFiles()
	{
		// Core features come first, followed by each registered extension's features.json in
		// HashMap iteration order. Features with the same name from different files are all kept.
		// A missing extension file is skipped silently, while a missing core file is logged by
		// readJSON.
		List<FeatureControl> featuresControls = new ArrayList<FeatureControl>();
    	//first add the core features
    	FeatureControl[] features = readJSON(fFeaturesfile);
    	if (features != null)
    		featuresControls.addAll(Arrays.asList(features));
    	
    	//add the features from each extension
    	for (String directory: fExtensionMap.values()) {
	    	String FeaturesfilePath = directory + File.separator + OverheadManager.featuresJSONfileName;
	    	ExtendedFile featuresfile = new ExtendedFile(FeaturesfilePath);
	    	if (featuresfile.exists())
	    	{
	    		features = readJSON(featuresfile);
	    		if (features != null)
	    			featuresControls.addAll(Arrays.asList(features));
	    	}
    	}
    	return featuresControls;
	}
	
	/**
	 * reload the feature controls 
	 */
	public synchronized void reloadFeatureControlStructures(boolean startup) {
		List<FeatureControl> featureControls = readFeatureControlFiles();
    	if(featureControls != null)
    	{
			if (!startup && sortedFeatureControls != null)
			{
				//Maintain current enable/disable state if reloading
				Collections.sort(sortedFeatureControls, featureControlSearchComparator);
				for (FeatureControl newFeature: featureControls) {
					int index = Collections.binarySearch(sortedFeatureControls, newFeature, featureControlSearchComparator);
					if (index >=0)
					{
						FeatureControl feature = sortedFeatureControls.get(index);
						newFeature.setEnabled(feature.isEnabled());
						fFeedback.debug(kModule, "Feature " + newFeature.getName() + " current state isEnabled=" + newFeature.isEnabled());
					}
				}
			}

    		featureControls = getFeatures(featureControls);
    		// The level is reread from the property with 100 as the fallback, because
    		// calculateFeatureStates needs it just below.
    		level = fAgent.IAgent_getIndexedProperties().getIntProperty("introscope.agent.overhead.level", 100);
    		// Both forced sets must be rebuilt before calculateFeatureStates, which reads them for
    		// every feature.
    		updateForcedOnOffLists(true);
    		updateForcedOnOffLists(false);
    		calculateFeatureStates(level, startup);
    		updateSustainabilityMetrics();
    	}
	}

	/**
	 * Runs after each mode change. In None mode it first adds the heartbeat aging behaviour; it
	 * then reloads configuration, reloads trace directives (except in None mode) and refreshes
	 * sustainability metrics, in that order.
	 */
	public synchronized void applyFeatureControlStructures() {
				
		if (targetOverheadMode == OverheadMode.ABSOLUTE_LOW) {
			// AgingBehaviour runs on the common heartbeat. The value 60 * 1000 uses the same scale
			// that delayCustomOverheadModeSetting uses for its delay, which is seconds times 1000.
			fAgent.IAgent_getCommonHeartbeat().addBehavior(new AgingBehaviour(), "OverheadAgingBehavior", true, 60 * 1000, false, 1);
		}
		
		updateProperties();
		updateTraceGroups();
		updateSustainabilityMetrics();
	}	
	private static void triggerAging()
    {
        // Ages all transactions at once. Metric aging is not run here: it is queued on the
        // transaction-structure queue, and only when the none-mode aging property is on.
        WilyTransactionStructure.getInstance().ageAllImmediately();
        if (fPerformMetricAgingOnNodeOverheadMode) {
            WilyTransactionStructure.getInstance().getTransactionStructureQueue()
                    .IExecutionQueue_addExecutableItem(
                            new MetricAgingBehaviour(fAgent.IAgent_getMetricRecordingAdministrator()));
        }

    }

    public void updateSustainabilityMetrics() {
        SustainabilityService sustainabilityService = SustainabilityService.getSustainabilityServiceInstance();
        // Does nothing unless the sustainability service exists and has its metrics enabled; every
        // state recomputation calls it so those metrics follow the feature states.
        if (sustainabilityService != null && sustainabilityService.isSustainabilityMetricsEnabled()) {
            sustainabilityService.setFeatureControlGenericMetrics();
        }

    }
    
	private void updateTraceGroups() {
		// Calling getTransformer first fills the cached fTransformer before it is used on the next
		// line; in None mode directives are not reloaded at all.
		if (getTransformer() != null && targetOverheadMode!= OverheadMode.ABSOLUTE_LOW) {
        	fTransformer.reloadDirectives(null);
        }
	}
	
	private void updateProperties() {
		fConfigurationWatcher.reloadConfig();
	}
	
    private IDynamicInstrumentationTransformer getTransformer() {
        // Looks up the transformer lazily and caches the first non-null one. While the
        // administrator is missing, the method returns null and tries again on the next call.
        if (fTransformer == null) {
            TransformerAdministrator transformerAdministrator = fAgent.IAgent_getTransformerAdministrator();
            if (transformerAdministrator != null) {
                fTransformer = transformerAdministrator.getDynamicInstrumentationTransformer();
            }
        }
        
        return fTransformer;
    }

	/**
	 * Register a Features file associated with the named extension
	 * @param name
	 * @param directory
	 */
    public void registerFeaturesFile(String name, String directory) {
    	// fWatcher exists only when a core features file was found at startup, so this method
    	// needs that setup to have run. Registering the same name again replaces its directory in
    	// the map. The non-startup reload keeps the current enabled flags.
    	fExtensionMap.put(name,directory);
    	fWatcher.register(directory);
    	reloadFeatureControlStructures(false);
    }
    
	/**
	 * Deregister a Features file associated with the named extension
	 * @param name
	 */
    public void deregisterFeaturesFile(String name) {
       	// The directory is looked up before it is removed, because the watcher needs it. The
       	// reload that follows drops that extension's features and keeps the enabled flags of the
       	// rest.
       	String directory = fExtensionMap.get(name);
    	fWatcher.deregister(directory);
    	fExtensionMap.remove(name);
    	reloadFeatureControlStructures(false);
    }

	public IModuleFeedbackChannel getFeedback() {
		return fFeedback;
	}

	public Module getModule() {
		return kModule;
	}

	/**
	 * override the properties from the properties file with the settings for the current overhead level
	 */
	@Override
	public synchronized void onChange(IndexedProperties newProps) {
		// A numeric level (percent of the features' total cost) takes the level-based branch
		// below; any other value than Normal, Low or None becomes Normal.
		String overheadMode = newProps.getProperty(kOverheadLevelPropertyKey,"Normal");
		if(!validate(overheadMode)) {
			overheadMode = "Normal";
		}
		if ("Normal".equalsIgnoreCase(overheadMode)) {
			// During the startup delay the agent runs in none mode, so even a Normal setting keeps
			// the low-mode overrides until DelayOverheadModeSettingInStart clears the flag. Apart
			// from that, Normal leaves the properties as read and does no feature work.
			if (startupDelay) {
				updateProperties(newProps);
			}
			return;
		} else if ("Low".equalsIgnoreCase(overheadMode)
				|| "None".equalsIgnoreCase(overheadMode)) {
			// Low and None share the same fixed overrides from getLowModeChangeableProperties.
			updateProperties(newProps);
			return;
		} else {
			int newLevel = newProps.getIntProperty(kOverheadLevelPropertyKey, 100);
			boolean levelChanged = false;
			// Both lists are refreshed unconditionally, each into its own variable, so neither
			// update can be skipped by short-circuit evaluation.
			boolean isOnListChanged = updateForcedOnOffLists(true);
			boolean isOffListChanged = updateForcedOnOffLists(false);
			if (isOnListChanged || isOffListChanged) {
				levelChanged = true;
			}
			// Example: with level at 100 and a new value of 40, level becomes 40 and the states
			// are recomputed. After AgentOverheadModeProperty has set level to -1, any value
			// counts as a change.
			if (newLevel != level) {
				level = newLevel;
				levelChanged = true;
			}
			if (levelChanged) {
				calculateFeatureStates(level, false);
				updateSustainabilityMetrics();
			}
			
			// Property overrides are written on every numeric reload, not only after a change. A
			// key that already holds the same value is left alone.
			Map<String, String> propMap = getPropertyMap();
			if (propMap != null) {
	            Set<Map.Entry<String, String>> s = propMap.entrySet();
	            for (Iterator<Map.Entry<String, String>> it = s.iterator(); it.hasNext();) {
	                Map.Entry<String, String> e = it.next();
	                String key = e.getKey();
	                String value = e.getValue();
	                String oldValue = newProps.getProperty(key);
	                if (oldValue == null || !oldValue.equals(value)) {
	                    fFeedback.debug(kModule,"Overriding property " + key + ", old value = " + oldValue + ", new value = " + value);
	                    newProps.setProperty(key,value);
	                }
	            }
			}
            // Trace directives are reloaded only when the feature states were recomputed above.
            if (levelChanged) {
    			updateTraceGroups();
            }
		}
	}

	private boolean validate(String overheadMode){
		if("Normal".equalsIgnoreCase(overheadMode)) {
			return true;
		} else if ("Low".equalsIgnoreCase(overheadMode)
				|| "None".equalsIgnoreCase(overheadMode)) {
			return true;
		}
		// Expects a non-null argument. The digit test accepts only non-negative whole numbers, so
		// "-5" or "50%" fall back to Normal.
		return overheadMode.trim().matches("\\d+");
	}
	
	/**
	 * notify the configuration watcher of changes to the properties
	 * so that we can see if any entries in the features.json list have been forced on or off 
	 */
	@Override
	public void notifyConfigurationWatcher() {
    	//notify the configuration watcher of changes
		if (fConfigurationWatcher != null) {
    		// Does nothing before startService has assigned the watcher.
    		fConfigurationWatcher.checkForChangeNow();
    	}
	}

	/**
	 * return the currently active profile
	 * @return the profile location, or null if there is no profile
	 */
	public String getProfileName() {
		if(fProfileResource != null) {
			return fProfileResource.IResource_getLocation();
		}	
		return null;
	}
	
	/**
	 * used to update the lists of forcedOn and forcedOff features
	 * @param isForcedOnList --  true if this is the forcedOn list, false if this is the forcedOff list
	 * @return true if list has changed
	 */
	private boolean updateForcedOnOffLists(boolean isForcedOnList) {

		// In None mode the current sets are kept and no change is reported.
		if (OverheadMode.ABSOLUTE_LOW == targetOverheadMode) {
			return false;
		}

		boolean isListUpdated = false;
		final String separator = ",";
		String propertyKey = null;
		if (isForcedOnList) {
			propertyKey = kOverheadForceOnPropertyKey;
		} else {
			propertyKey = kOverheadForceOffPropertyKey;
		}
		// A new set is built each time and swapped in whole. The comparison with the old set tells
		// onChange whether the states must be recomputed.
		Set<String> set = new HashSet<String>();
		calculateForcedOnProperty(separator, propertyKey, set);

		if (isForcedOnList) {
			if (!(CollectionEquivalenceCheckers.setsAreEquivalent(forcedOnFeatures, set))) {
				isListUpdated = true;
			}
			forcedOnFeatures = set;
		} else {
			if (!(CollectionEquivalenceCheckers.setsAreEquivalent(forcedOffFeatures, set))) {
				isListUpdated = true;
			}
			forcedOffFeatures = set;
		}
		return isListUpdated;
	}

	private void calculateForcedOnProperty(final String separator,
			String propertyKey, Set<String> set) {
		// An explicit property wins, and its comma-separated names go into the set. Only when the
		// property is unset and the mode is LOW_WITH_ONLY_FRONTEND_BACKEND does the set take that
		// mode's force-on list; otherwise it stays empty.
		if(fAgent.IAgent_getIndexedProperties().getTrimmedProperty(propertyKey) != null) {
			String[] stringarray = fAgent.IAgent_getIndexedProperties().safeGetSeparatedProperty(propertyKey,separator);
			if(stringarray != null) {
				set.addAll(Arrays.asList(stringarray));
			}
		} else {
			if (targetOverheadMode != null) {
				if (targetOverheadMode == OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND) {
					set.addAll(targetOverheadMode.getOverheadSettings().getForceOnList());
				}
			}
		}
	}
	
	/**
	 * Controls the agent overhead mode via introscope.agent.overhead.level.
	 */
	
    final class AgentOverheadModeProperty extends ConfigurationProperty {
        /**
         * Watches the same level key as onChange, with Normal as its default. It is registered
         * either directly by delayCustomOverheadModeSetting or once the startup delay ends.
         */
        private AgentOverheadModeProperty(final IAgent agent) {
            super(kOverheadLevelPropertyKey, "Normal", agent
                    .IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
        }

        public void set(final Object newValue) {

            // Null or blank values are ignored and keep the current mode.
            if (newValue == null || ((String) newValue).trim().length() == 0) {
                return;
            }
            final String value = (String) newValue;
			// Each switch is requested only when OverheadAdministrator is not already in the
			// target mode. The message is logged only if setOverheadMode reports success.
			if (value.equalsIgnoreCase("Low")
					&& OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND != OverheadAdministrator.getOverheadMode()) {
				// change to low
				if (OverheadAdministrator.setOverheadMode(OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND, fFeedback,true)) {
					fFeedback
							.info(kModule,
									"Agent Overhead Level set to low. The agent instruments only the Http Servlet Frontends and Http backends and removes the other instrumentation on the application server."
											+ computeMsg());
				}
			}
            if (value.equalsIgnoreCase("None") && OverheadMode.ABSOLUTE_LOW != OverheadAdministrator.getOverheadMode()) {
                // change to none 
                if (OverheadAdministrator.setOverheadMode(OverheadMode.ABSOLUTE_LOW, fFeedback,true)) {
                    fFeedback
                            .info(kModule,
                                  "Agent Overhead Level set to None. Most agent resources are freed as it is not collecting any data."
                                  +
                                  "when the switch happens from normal to none, agent keeps the instrumentation in place, it does not execute the tracers as part of the instrumented code.");
                }
            }
            // a numeric level is a budget under Normal: the tweaker worked it out under the mode left, so it works it out again
            if ((value.equalsIgnoreCase("Normal") || value.trim().matches("\\d+")) && OverheadMode.DEFAULT != OverheadAdministrator.getOverheadMode()) {
                // -1 can never equal a digit-only level, so the next numeric onChange always
                // recomputes the feature states.
                level = -1;
                if (OverheadAdministrator.setOverheadMode(OverheadMode.DEFAULT, fFeedback,true)) {
                    fFeedback.info(kModule,
                                   "Agent Overhead Level set to Normal."
                                   + "The agent operates according to its instrumentation configuration. The agent applies instrumentation to the application server and collects all data."
                                    
                                    );
                }
            }
        }

		/**
		 * An extra note about redefinition cost, appended to the Low-mode message.
		 */
		private String computeMsg() {
			return "Class redefinition occurs in batches and takes several minutes to process depending on the volume of classes loaded in the JVM."
                + " As class redefinition is  CPU intensive, expect an increase in CPU usage during this period.";
		}
	}
	
	public Map<String, String> getLowModeChangeableProperties(){
		// A new map is built on each call. These fixed values replace the agent's settings while
		// in Low or None mode, and during the startup delay.
		Map<String, String> properties = new HashMap<String, String>();

		properties.put("introscope.agent.gcmonitor.enable" , "false");
		properties.put("introscope.agent.urlgroup.keys", "default");
		properties.put("introscope.agent.urlgroup.group.default.pathprefix", "*");
		properties.put("introscope.agent.urlgroup.group.default.format", "Default");
		
		properties.put("introscope.agent.transactiontracer.sampling.enabled","false");
		properties.put("introscope.agent.deep.instrumentation.level","low");
		properties.put("introscope.agent.deep.entrypoint.enabled","false");
		properties.put("introscope.agent.automatic.backend.detection.enabled", "false");
		properties.put("introscope.agent.deep.trace.enabled", "false");
		return properties;
	}

	/**
	 *  Update the fConfiguration with properties that we override for LOW OverheadMode
	 * @param newProps - Any properties that is of concern in lowOverhead mode which may be updated after the first invocation to reloadProperties 
	 */
	
	public void updateProperties(IndexedProperties newProps) {
		
		//add props of concern here
		Map<String, String> propMap = getLowModeChangeableProperties();
		Set<Map.Entry<String, String>> s = propMap.entrySet();
		
		for (Iterator<Map.Entry<String, String>> it = s.iterator(); it.hasNext();) {
			Map.Entry<String, String> e = it.next();
			String key = e.getKey();
			String value = e.getValue();
			String oldValue = newProps.getProperty(key);
			// Only keys that are absent or hold a different value are written and logged, so a
			// property that already matches produces no log line.
			if (oldValue == null || !oldValue.equals(value)) {
			
				fFeedback.info(kModule,"Overriding property " + key + ", old value = " + oldValue + ", new value = " + value);
				newProps.setProperty(key,value);
			}
		}
	}

	/**
	 * Removes metric data in none mode, except for the core agent metrics
	 * and the metrics in the configured exclusion list.
	 */
	private static class MetricAgingBehaviour implements IExecutableItem {
		private final MetricRecordingAdministrator metricRecordingAdministrator;
		
		public MetricAgingBehaviour(final MetricRecordingAdministrator metricRecordingAdministrator) {
			this.metricRecordingAdministrator = metricRecordingAdministrator;
		}
		public boolean IExecutableItem_shouldStillExecute() {
			// Always true, so this check never drops a queued item.
			return true;
		}
		public void IExecutableItem_executionAborted() {
		}
		public void IExecutableItem_execute() {
			// The patterns are rebuilt on every run from the fixed agent-metric prefixes plus the
			// configured list, so a changed list takes effect on the next run.
			Set excludeSet = new HashSet();
			excludeSet.add("CPU*");
			excludeSet.add("GC Heap*");
			excludeSet.add("Agent Stats*");
			excludeSet.add("Host*");
			excludeSet.add("Java Version*");
			excludeSet.add("Launch Time*");
			excludeSet.add("ProcessID*");
			excludeSet.add("Virtual Machine*");
			excludeSet.addAll(fMetricExclusionFilter);
			String[] excludesASStringArray = (String[]) excludeSet.toArray(new String[0]);
			final MetricExclusionFilter filter = new MetricExclusionFilter(
            		excludesASStringArray);
			metricRecordingAdministrator.removeMetricData(120000 , filter, 20,false);
		}
	}
	final class PerformMetricAgingOnNoneMode extends BooleanConfigurationProperty {

        private  PerformMetricAgingOnNoneMode(final IAgent agent) {
            // The property defaults to TRUE, while the static field starts as false until set()
            // runs.
            super(fPerformMetricAgingOnNoneMode, Boolean.TRUE, fPerformMetricAgingOnNoneMode, true,
                    false, agent.IAgent_getModuleFeedback(),
                    kModule, agent.IAgent_getStringLocalizer());
        }


        public void set(final Object newValue) {
            fPerformMetricAgingOnNodeOverheadMode = ((Boolean)newValue).booleanValue();
        }

    }

	/**
	 * Heartbeat behaviour for the none overhead mode that ages transactions
	 * and, if enabled, queues the metric aging.
	 */

	private static class AgingBehaviour implements ITimestampedRunnable {

    	public void ITimestampedRunnable_execute(long timestamp) {
    		// Delegates to the static triggerAging, so it needs no manager instance.
    		triggerAging();
    	}
	}

	private void delayCustomOverheadModeSetting(){
		// The delay is in seconds and defaults to 0, which means no delay.
		long delayTimeInSeconds = fAgent.IAgent_getIndexedProperties().getLongProperty("com.dorratra.introscope.agent.startup.delay", kNormalAgentStartupDelayDefaultLong);
		// The delay applies only when class retransformation is supported and dynamic
		// instrumentation is enabled.
		boolean canRetransformAfterDelay = AInstrumentationHelper.isRetransformClassesSupported()
				&& fAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.autoprobe.dynamicinstrument.enabled", false);
		
		if (delayTimeInSeconds > 0 && canRetransformAfterDelay) {
			// The agent starts in none mode, and startupDelay makes onChange keep the low-mode
			// overrides meanwhile.
			OverheadAdministrator.setOverheadMode(OverheadMode.ABSOLUTE_LOW, fFeedback, false);
			startupDelay = true;

			// DelayOverheadModeSettingInStart is scheduled on the common heartbeat with the delay
			// converted from seconds by multiplying by 1000.
			fAgent.IAgent_getCommonHeartbeat().addBehavior(new DelayOverheadModeSettingInStart(), "DelayOverheadModeSettingInStart", true, delayTimeInSeconds*1000, false, 1);
			fFeedback.info(kModule,"Agent Overhead Level will be set after "+delayTimeInSeconds+" second(s), current level is none");
		} else {
			// This debug note is logged whenever retransformation is unavailable, even when no
			// delay is configured.
			if(!canRetransformAfterDelay) {
				fFeedback.debug(kModule,"Ignoring startup delay because AgentNoRedefNoRetrans.jar does not support class retransformation.");
			}
			// With no delay, the mode property is registered right away.
			fAgent.IAgent_getConfigurationManager().add(new AgentOverheadModeProperty(fAgent));
		}
	}

	private class DelayOverheadModeSettingInStart implements ITimestampedRunnable {
		public void ITimestampedRunnable_execute(long timestamp){
			if(fFeedback.isDebugEnabled(kModule)){
				fFeedback.debug(kModule, "Completed the startup delay, reload the agent overhead level property");
			}
			// The flag is cleared before the property is registered, so later Normal reloads stop
			// applying the low-mode overrides.
			startupDelay = false;
			fAgent.IAgent_getConfigurationManager().add(new AgentOverheadModeProperty(fAgent));
		}
	}
}
