/*
 * Keeps a per-thread stack of component elements for one transaction and turns parent-to-child
 * calls into dependency edges. Components enter through addMapComponent, which pushes an element,
 * reports new logical edges at once and, under a parent, builds a parent-with-child edge,
 * deduplicates it and queues it in fDependencyArray. removeMapComponent pops the top. Once the
 * head is popped, the bundle goes to the listener: the head node alone if no edge was queued,
 * otherwise the queued edges. Either is sent only while the shared cross-process cache holds
 * dependency propagation flag 1. Edge and dependency keys are kept in static thread-local sets
 * shared by every instance on a thread, and they are emptied only by a time-based flush.
 */
package com.dorratra.introscope.agent.extensions.transactiontrace;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.CompoundComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.blame.ParameterGatheringCallback;
import com.dorratra.introscope.agent.blame.PreformedCallback;
import com.dorratra.introscope.agent.extensions.KIntroscopeExtensionConstants;
import com.dorratra.introscope.agent.transactiontrace.ITransactionTraceListener;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.introscope.spec.server.transactiontrace.BoundaryOnlyTransactionData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.feedback.DelegatingFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This blame stack makes sure that only dependency information is reported.
 */
public class BoundaryOnlyBlameStack implements IBlameStack 
{
	//Start of Transaction Bundling Related Fields
    private boolean fTouchedBackend = false;
    /**
     * Set when evaluateCrossProcessUniqueness records a new caller-node edge; at the end of the
     * transaction it decides whether the head node is also queued as an edge. Cleared only by
     * IBlameStack_tearDown.
     */
    private boolean fFoundUniqueCrossProcessEdge = false;
    /**
     * Set whenever evaluateDependencyUniqueness records a new key; cleared by
     * IBlameStack_tearDown.
     */
    private boolean fFoundUniqueDependency = false;
    /**
     * Edges (BoundaryOnlyTransactionData) queued during the transaction and reported as one bundle
     * when the head is popped after a backend was touched; emptied by tearDown or when it grows
     * past the size cap.
     */
    private ArrayList fDependencyArray;

	/**
	 * Hot configuration key; changes reach sDependencyArrayMaxSize through
	 * DependencyArrayMaxSizeProperty.set.
	 */
	private static final String kDependencyArrayMaxSizeProperty = "com.dorratra.soa.dependencyarray.maxsize";
    private static final int kDefaultDependencyArrayMaxSize = 1000;

    /**
     * Volatile so a value written by the property callback is seen by every thread that reads it
     * in addToDependencyArray; zero or a negative value turns the cap off.
     */
    private static volatile int sDependencyArrayMaxSize = kDefaultDependencyArrayMaxSize;

	private static IAgent agent = null;
	/**
	 * Registers the hot size property once per class load; any exception is swallowed, and the cap
	 * then keeps its default of 1000.
	 */
	static 
    {
        try 
        {
          agent = AgentShim.getAgent();
          agent.IAgent_getConfigurationManager().add( new DependencyArrayMaxSizeProperty( agent, agent.IAgent_getModuleFeedback() ), true );
        } 
        catch ( Exception e ) 
        {
          // Ignore: we were unable to add ConfigurationProperty(ies)
        }   
	}

	/**
	 * Pushes configuration updates into the shared static cap; set casts the new value to Integer,
	 * so any other type throws ClassCastException.
	 */
	public static class DependencyArrayMaxSizeProperty extends IntegerConfigurationProperty {
		private DependencyArrayMaxSizeProperty( IAgent agent, IModuleFeedbackChannel feedback ) {
			super( kDependencyArrayMaxSizeProperty, kDefaultDependencyArrayMaxSize, feedback, null, agent.IAgent_getStringLocalizer() );
		}
		public void set( Object newValue ) {
			sDependencyArrayMaxSize = ((Integer) newValue).intValue();
		}
	}	


    /**
     * Appends one edge, first enforcing the cap. The check runs before the add and uses a strict
     * greater-than, so with a cap of 1000 the array can reach 1001 entries. The next add then
     * clears everything and leaves 1 entry, which drops all earlier edges and not just the oldest.
     */
    private void addToDependencyArray( BoundaryOnlyTransactionData dependencyData )
    {
        if ( fFeedback.isTraceEnabled() )
        {
          fFeedback.trace( "[" + Thread.currentThread() + "] addToDependencyArray: dependencyData=" + getStringRepresentation( dependencyData ) );
        }
        if ( sDependencyArrayMaxSize > 0 && fDependencyArray.size() > sDependencyArrayMaxSize )
        {
           if ( fFeedback.isTraceEnabled() )
           {
                // The full state dump is written at info level, but only when trace is enabled.
                dumpDependencyArray();
           }
           clearDependencyArray();
        }
        fDependencyArray.add( dependencyData );
    
    }
    /**
     * Skips the trace message and the clear when there is nothing to drop.
     */
    private void clearDependencyArray()
    {
        if ( !fDependencyArray.isEmpty() )
        {
            if ( fFeedback.isTraceEnabled() )
            {
                fFeedback.trace( "[" + Thread.currentThread() + "] clearDependencyArray" );
            }
            fDependencyArray.clear();
        }
    }
    /**
     * Logs the dependency array, the last flush time and both thread-local key sets, as seen from
     * the calling thread.
     */
    private void dumpDependencyArray()
    {
        String debugPrefix = "[" + Thread.currentThread() + "] ";
        fFeedback.info( debugPrefix + "dumpDependencyArray, sDependencyArrayMaxSize=" + sDependencyArrayMaxSize );
        fFeedback.info( debugPrefix + "this: " + this );
        fFeedback.info( debugPrefix + "fDependencyArray[" + fDependencyArray.size() + "]: " );
		for ( int i=0; i<fDependencyArray.size(); i++ ) 
        {
            fFeedback.info( debugPrefix + "[" + i + "] " + getStringRepresentation( (BoundaryOnlyTransactionData) fDependencyArray.get( i ) ) );
		}
        fFeedback.info( debugPrefix + "fTimeOfLastCacheFlush: " + fTimeOfLastCacheFlush.get() );
        // These sets come from the current thread's ThreadLocal, so keys recorded on other threads
        // do not appear.
        Object [] map = ((HashSet) fCrossProcessEdgeMap.get()).toArray();
        fFeedback.info( debugPrefix + "fCrossProcessEdgeMap[" + map.length + "]: " );
		for ( int i=0; i<map.length; i++ ) 
        {
           fFeedback.info( debugPrefix + "[" + i + "] " + map[ i ] );
		}
        map = ((HashSet) fNoticedDependenciesMap.get()).toArray();
        fFeedback.info( debugPrefix + "fNoticedDependenciesMap[" + map.length + "]: " );
		for ( int i=0; i<map.length; i++ ) 
        {
           fFeedback.info( debugPrefix + "[" + i + "] " + map[ i ] );
		}
    }
    //end of code for bundling of transactions related dependencies

	
	public static final IStackType kStackType = new IStackType()
	{		
	};
	
	/**
	 * Receives every bundle built by reportTransactions.
	 */
	private ITransactionTraceListener fListener;
	
	/**
	 * Head is the entry component of the transaction and tail is the current top; peek and pop
	 * work on the tail.
	 */
	private StackLinkedList fComponentStack;
	
	private IModuleFeedbackChannel fFeedback;
	private IStringLocalizer fLocalizer;
	private int fBundledTraceClampSize;
	/**
	 * Milliseconds that must pass since the thread's last flush before flushCacheIfNeccessary
	 * replaces the key sets.
	 */
	private long fCacheFlushFrequency;
     
	/**
	 * Per-thread time of the last flush. A thread's first get returns the current time, so its
	 * first flush can happen only after a full period from that moment.
	 */
	private static ThreadLocal fTimeOfLastCacheFlush = new ThreadLocal()
	{
		protected Object initialValue()
		{
			return new Long(System.currentTimeMillis());
		}
		
	};
	
	/**
	 * Per-thread set of edge keys shared by cross-process edges (caller node id plus component)
	 * and logical edges (logical caller plus resource). Because it is static, every stack instance
	 * on the same thread deduplicates against it.
	 */
	private static ThreadLocal fCrossProcessEdgeMap = new ThreadLocal()
	{
		protected Object initialValue()
		{
			return new HashSet();
		}
	};

	/**
	 * Per-thread set of dependency keys: head component names and getStringRepresentation keys.
	 */
	private static ThreadLocal fNoticedDependenciesMap = new ThreadLocal()
	{
		protected Object initialValue() 
		{

			return new HashSet();
		}
		
	};
	/**
	 * Boundary callbacks are accepted and ignored; this stack has no front or end boundary.
	 */
	public void setEndBoundary(String component) {}

	public void setFrontBoundary(String component) {}

	public void endBoundaryPopped(String component) {}

	public void frontBoundaryPopped(String component) {}

    /**
     * The Integer and Long arguments are unboxed here, so passing null throws
     * NullPointerException. Feedback is wrapped under the "SOA" module.
     */
    public BoundaryOnlyBlameStack(IModuleFeedbackChannel feedback, IStringLocalizer localizer,
			ITransactionTraceListener listener, Integer bundledTraceClampSize, Long cacheFlushFrequency)
    {
		fComponentStack = new StackLinkedList();
		fListener = listener;
		fFeedback = new DelegatingFeedbackChannel(feedback, new Module("SOA"));
		fLocalizer = localizer;
		fBundledTraceClampSize = bundledTraceClampSize.intValue();
		fCacheFlushFrequency = cacheFlushFrequency.longValue();
	    fDependencyArray = new ArrayList();
		try 
	    {
	      // The only call to the flush check, so the thread-local key sets age out only when a new
	      // stack is built on the thread; any failure is ignored.
	      flushCacheIfNeccessary();
	    }
	    catch ( Exception e ) 
	    {}	
	}
    
    /**
     * Plain component additions are ignored; components enter only through addMapComponent with
     * this stack's type.
     */
    public void IBlameStack_addComponent(String component)
    {
    }
	
    public void IBlameStack_addComponent(String component, String paramName, String paramValue)
	{
	}
    
    public void IBlameStack_addComponent(String component, IComponentParameterCallback callback)
    {
    }
    
    /**
     * Attaches a parameter to the current top element; the call is ignored when the stack is
     * empty.
     */
    public void IBlameStack_addExtraParameter(String paramName, String paramValue)
	{
		TransactionStackElement top = peek();
		if (top != null)
		{
			top.addCallbackParams(paramName, paramValue);
		}
	}
	
	/**
	 * Attaches a parameter to the head element, so it appears in every snapshot of the head taken
	 * after this call.
	 */
	public void addRootParameter(String key, String value)
	{
		if (fComponentStack != null)
		{
			TransactionStackElement root = fComponentStack.getHead();
			if (root != null)
			{
				root.addCallbackParams(key, value);
			}
		}
	}
    
    /**
     * Fills map from the callback. ThreadDeath is rethrown so a thread stop still goes through;
     * any other Throwable is logged at verbose level and swallowed, which can leave map partly
     * filled. Failures while logging are swallowed too.
     */
    private void addCallbackParameters(final IComponentParameterCallback callback, final HashMap map)
    {
		try
		{
			if (callback != null)
			{
				callback.IComponentParameterCallback_addParameters(map);
			}
		}
		catch (ThreadDeath td)
		{
			throw td;
		}
		catch (Throwable t)
		{
			try
			{
				fFeedback.verbose(AgentShim.getAgent().IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Transaction_Trace_Error_Accessing_Parameters"));
				fFeedback.verbose(t);
			}
			catch (ThreadDeath td2)
			{
				throw td2;
			}
			catch (Throwable ex) {}
		}
	}
    
    /**
     * Applied only to a head component. The key joins the incoming caller node id and the
     * component with no separator, so "nodeA" and "Svc" give "nodeASvc". On first sight it sets
     * propagation flag 1 on the shared cache. With no cache or no caller id, nothing is recorded.
     */
    private void evaluateCrossProcessUniqueness( String component )
    {
      String crossProcessEdge = null;
      
      SharedCrossProcessData cache = agent.IAgent_getComponentTracer().getCrossProcessDataCache();
      
      if ( cache != null )
      {
        String calledByNodeId = cache.getIncomingCalledByNodeId();
        
        if ( calledByNodeId != null )
        {
          crossProcessEdge = calledByNodeId + component;
          HashSet edgeMap = (HashSet) fCrossProcessEdgeMap.get();
		
          if ( edgeMap.add( crossProcessEdge ) )
          {
            cache.setDependencyPropagationFlag( 1 );
            fFoundUniqueCrossProcessEdge = true;
            
            if ( this.fFeedback.isDebugEnabled() )
            {
              this.fFeedback.debug( "BoundaryOnlyBlameStack: evalXProcessUniqueness passd " + crossProcessEdge );
            }
          }
        }
        
      }
      
    }
    
    /**
     * Returns true only when the cache exists and the key is new on this thread, and then sets
     * propagation flag 1. Without a cache the key is not recorded and false is returned, so the
     * dependency is never queued.
     */
    private boolean evaluateDependencyUniqueness( String component )
    {
      SharedCrossProcessData cache = agent.IAgent_getComponentTracer().getCrossProcessDataCache();
      
      if ( cache != null )
      {  
        HashSet noticedDependencies = (HashSet) fNoticedDependenciesMap.get();
		
        if ( noticedDependencies.add( component ) )
        {
          cache.setDependencyPropagationFlag( 1 );
          fFoundUniqueDependency = true;
          if ( this.fFeedback.isDebugEnabled() )
          {
            this.fFeedback.debug( "BoundaryOnlyBlameStack: evalDependencyUniqueness passd " + component );
          }
          return true;
        }
        else
        {
          if ( this.fFeedback.isDebugEnabled() )
          {
            this.fFeedback.debug( "BoundaryOnlyBlameStack: evalDependencyUniqueness failed " + component );
          }
          return false;
        }
      }    
      return false;
    }
	
    /**
     * Unlike the other two checks, this one needs no cache and does not set the propagation flag;
     * it only records the key in the shared edge set.
     */
    private boolean evaluateLogicalEdgeUniqueness( String logicalEdge )
    {
		HashSet edgeMap = (HashSet) fCrossProcessEdgeMap.get();
		
		if ( edgeMap.add( logicalEdge ) )
		{
			if ( this.fFeedback.isDebugEnabled() )
			{
				this.fFeedback.debug( "BoundaryOnlyBlameStack: evalLogicalEdgeUniqueness passd " + logicalEdge );
			}
            return true;
		}
        else
        {
			if ( this.fFeedback.isDebugEnabled() )
			{
				this.fFeedback.debug( "BoundaryOnlyBlameStack: evalLogicalEdgeUniqueness failed " + logicalEdge );
			}
            return false;
        }
    }
    
    /**
     * Replaces, rather than clears, both key sets. The comparison is strict: with a period of
     * 60000, an elapsed 60000 ms does not flush and 60001 ms does.
     */
    private void flushCacheIfNeccessary()
    {
		long lastCacheFlush = ((Long) fTimeOfLastCacheFlush.get()).longValue();

		long currentTime = System.currentTimeMillis();
		
		if ( (currentTime - lastCacheFlush) > fCacheFlushFrequency )
		{
			//to flush the cache entries periodically..
			fCrossProcessEdgeMap.set( new HashSet() );
			fNoticedDependenciesMap.set( new HashSet() );
			fTimeOfLastCacheFlush.set( new Long( currentTime ) );
			if ( fFeedback.isDebugEnabled() )
			{
				fFeedback.debug( "Flushing the cache since " + fCacheFlushFrequency + " millisecs have passed after last cache flush " );
			}
		}
    }
	
    
    /**
     * Pushes a new element and derives edges from it. The return value of push is ignored, and
     * true is returned in every case.
     */
    private boolean handleAdd(String component, IComponentParameterCallback callback, String outgoingNode)
    {
		boolean result = false;
       
		// Read before the push, because afterwards peek returns the new element.
		TransactionStackElement parent = peek();
		
		TransactionStackElement curEle = new TransactionStackElement(this, component, callback);
		// Kept in the element's local map, not in the reported parameters, which markDependency
		// builds from the callback alone. handleRemove reads it back once this element becomes the
		// top again.
		curEle.getParameters().put( KIntroscopeExtensionConstants.kOutgoingNode, outgoingNode );
		
		result = push( curEle );
		
		// Runs on the element just pushed, so peek inside it is not null.
		doLogicalEdgeProcessing();

		if ( parent == null )
		{
			evaluateCrossProcessUniqueness( component );
            evaluateDependencyUniqueness( component );
		}
		else 
		{	//This is not the head
			// Snapshot of the child is stored under the parent; false keeps any sub-elements the
			// child already holds.
			BoundaryOnlyTransactionData current = peek().markDependency( false );
			parent.addSubElement( current );
			
			// Here we convert the parent (root) of the subtree (element) into a dependency object
			BoundaryOnlyTransactionData tcdata = parent.markDependency( true );
            // A component calling itself, such as A under A, is dropped. markDependency(true)
            // above cleared the parent's sub-elements after copying them, so tcdata holds exactly
            // this child, and parent P with child C gives the key "pc".
            if ( tcdata.getResource().equals( current.getResource() ) )
            {
              if ( fFeedback.isDebugEnabled() )
              {
                fFeedback.debug( "BoundaryOnlyBlameStack: found chained implementation " +
                                 " where a component/node calls iteself.Not reporting this edge for component " + tcdata.getResource() );
              }
            }
            else if ( evaluateDependencyUniqueness( getStringRepresentation( tcdata ) ) )
            {
              fTouchedBackend = true; //Makes the dependency array get reported when the txn ends
              addToDependencyArray( tcdata );
            }
		}	
		
		return true;
    }

    
	/**
	 * Reads LogicalCaller and LogicalCallerNodeType from the parameters the callback supplies. A
	 * first-seen logical edge gets CallerName and CallerNodeType added and is reported right away
	 * as its own bundle, without checking the propagation flag. A missing node type is still
	 * stored, as null.
	 */
	private void doLogicalEdgeProcessing()
	{
		String logicalEdge = null;
		BoundaryOnlyTransactionData currentNode = peek().markDependency( false );
		String logicalCaller = currentNode.getParameterValue("LogicalCaller");
		String logicalCallerNodeType = currentNode.getParameterValue("LogicalCallerNodeType");
		
		if ( logicalCaller == null )
		{ // This not a logical component
			return;
		}
		
		logicalEdge = logicalCaller + currentNode.getResource();
		
		if ( evaluateLogicalEdgeUniqueness( logicalEdge ) )
		{
			Map parameters = currentNode.getParameters();
			
			parameters.put( "CallerName", logicalCaller );
			parameters.put( "CallerNodeType", logicalCallerNodeType );
			if ( fFeedback.isDebugEnabled() ) 
			{
				fFeedback.debug( "BoundaryOnlyBlameStack: reporting logical edge " + currentNode.getResource() );
			}
			
			reportTransactions( new BoundaryOnlyTransactionData[] { currentNode } ); //Logical edge TTDATA
		}
	}
    
    /**
     * Removals arrive only through removeMapComponent.
     */
    public void IBlameStack_removeComponent(String component)
	{		
	}
    
    
	/**
	 * Pops the top element and finishes it. When that element was the head, it decides what the
	 * transaction reports; otherwise it passes the new top's outgoing node to the shared cache.
	 */
	public void handleRemove( String component )
	{	
		Assertion.wilyAssert(false);
		if (fComponentStack.isEmpty())
		{
			return;
		}
      
		TransactionStackElement element = pop();
        
		Assertion.wilyAssert(false);
		// Checked after the pop, so this is true only when the popped element was the head.
		boolean empty = fComponentStack.isEmpty();
		BoundaryOnlyTransactionData data = element.finish(empty);
      
		if (data != null)
		{
          if ( empty )
          { // This could sometimes be the last entry of the transaction
            // Only the head ran, so the head node itself is sent, with correlation parameters,
            // provided the propagation flag is 1.
            if ( !fTouchedBackend )
            { // This is a valid transaction with just a head node
              // without any backends being touched.
              includeCorParams( data.getParameters() );
	          addHeadNodeToReportingQueue( data ); //Adding Head node to be reported.	         	  
            }
            else
            {   // Backend has been touched during the course of this transaction
				Map bundleTTParams = new HashMap();
	            
				// Because handleAdd clears a parent's sub-elements after each child, the head
				// normally has none here, and its key is its raw resource.
				if ( fFoundUniqueCrossProcessEdge )
				{ // Found a valid cross process edge. Queue that edge here.
					includeCorParams( data.getParameters() );
					
                    if ( evaluateDependencyUniqueness( getStringRepresentation( data ) ) )
                    {
                        // If the edge that we are about to add is already present in map, don't
                        // add it to the dependency array
                        addToDependencyArray( data );
                    }
                                        
                    if ( fFeedback.isDebugEnabled() )
                    {     
                      fFeedback.debug( "BoundaryOnlyBlameStack: adding correlation parameters to the first noticed edge " + getStringRepresentation( data ) );
                    }
				} 
               
				// Runs whether or not the head was queued above; the callee still requires
				// propagation flag 1. The array is not cleared here but by tearDown.
				addDependencyEdgesToReportingQueue( fDependencyArray );
				
            }
          }
          else
          { // The head node is still on the stack: pass the outgoing node
            // of the element now on top to the cross process cache
            TransactionStackElement tail = (TransactionStackElement) fComponentStack.getTail();
            
            if ( tail != null )
            {
              String outgoingNode = (String) tail.getParameters().get( KIntroscopeExtensionConstants.kOutgoingNode );
              SharedCrossProcessData cache = agent.IAgent_getComponentTracer().getCrossProcessDataCache();
              if ( cache != null )
              {
                  cache.setOutgoingCallerNodeId( outgoingNode );
              }
            }
            }
          }
	}
	
    /**
     * Wraps all edges as sub-nodes of one bundle tagged "Trace Type"="BundledTrace"; the listener
     * is called whatever the log level.
     */
    private void reportTransactions( BoundaryOnlyTransactionData [] data )
    {
        if ( fFeedback.isDebugEnabled() && (data != null))
        {
          for ( int i = 0; i < data.length; i++)
          {
            fFeedback.debug( "BoundaryOnlyBlameStack: reporting edge " + getStringRepresentation( data[i] ) );
          }
        }
        
        HashMap params = new HashMap();
	
		params.put("Trace Type", "BundledTrace");
	     
		BoundaryOnlyTransactionData finalTBatch = new BoundaryOnlyTransactionData( data, params );//final bundle 
     
		if ( fFeedback.isTraceEnabled() ) 
		{
		       fFeedback.trace( debug_formatBlameStacks( finalTBatch )); 
        }
      
	    fListener.ITransactionTraceListener_reportTransaction( finalTBatch );  //Actual reporting takes place here

    }
         
    /**
     * Only called when trace is enabled. For each sub-node it follows the first-child chain alone,
     * so an edge P with child C prints "Blame Stack 1: [P]... [C]... End Blame Stack 1".
     */
    private String debug_formatBlameStacks(IEventDataNode root)
	{
       
		String s = "Start of Transaction Bundle: \n";
		int count = root.getSubNodeCount();
       
		for (int i = 0;i < count;i++)
		{
			s = s + "Blame Stack " + (i + 1) + ": ";
			IEventDataNode node = root.getSubNode(i);
			s = s + debug_formatBlamStackNode(node);
			while (node.getSubNodeCount() >= 1)
			{
				node = node.getSubNode(0);
				s = s + debug_formatBlamStackNode(node);
			}
			s = s + "End Blame Stack " + (i + 1) + "\n";
		}
		s = s + "End of Transaction Bundle";
		return s;	
	}
    
	/**
	 * One line per parameter, in the map's iteration order.
	 */
	private String debug_formatBlamStackNode(IEventDataNode node)
	{
	
		String operationName = node.getResource();

		String s = "[" + operationName + "]\n";

		Map params = node.getParameters();

		Object[] entries = params.entrySet().toArray();

		for (int i = 0;i < entries.length;i++)
		{
            Map.Entry entry = (Map.Entry) entries[i];

            s = s + "  [" + entry.getKey() + "=" + entry.getValue() + "]\n";
		}
		return s;
	}
    
    /**
     * Copies the queued edges into an array in list order and reports them as one bundle, but only
     * while the cache holds propagation flag 1. Otherwise nothing is sent, and an empty list with
     * the flag set still yields an empty bundle.
     */
    private void addDependencyEdgesToReportingQueue( List edgeArray )
    {
		SharedCrossProcessData cache = agent.IAgent_getComponentTracer().getCrossProcessDataCache();
		if ( cache != null && cache.getDependencyPropagationFlag() == 1 )
            // Since the above flag is true, we must report all of the edges in the edge stack
        {
			Iterator iter = edgeArray.iterator();
			int arrayLen = edgeArray.size();
			BoundaryOnlyTransactionData [] btDataArray = new BoundaryOnlyTransactionData[ arrayLen ];
		
			int i = 0;
			while ( iter.hasNext() )
			{
				BoundaryOnlyTransactionData data = (BoundaryOnlyTransactionData) iter.next();				
				btDataArray[i] = data;
				i++;
		  }
		
			if ( fFeedback.isDebugEnabled() )
			{
				fFeedback.debug( "BoundaryOnlyBlameStack: depPropFlag was 1, reporting Txns" );
			}
		
			reportTransactions( btDataArray );

		}
    }
  
    /**
     * Sends the head alone under the same propagation flag gate as the edge bundle.
     */
    private void addHeadNodeToReportingQueue( BoundaryOnlyTransactionData data )
    {
		SharedCrossProcessData cache = agent.IAgent_getComponentTracer().getCrossProcessDataCache();
		if ( cache != null && cache.getDependencyPropagationFlag() == 1 )
        {
			if ( fFeedback.isDebugEnabled() )
			{
				fFeedback.debug( "BoundaryOnlyBlameStack: depPropFlag was 1, reporting Txns" + getStringRepresentation( data ) );
			}
            reportTransactions( new BoundaryOnlyTransactionData[] {data } );
        }
    }
	
    /**
     * Key for a node with a sub-node: its resource plus the first sub-node's resource, lowercased
     * and trimmed, so "Svc" and "DB " give "svcdb". A node without a sub-node is keyed by its raw
     * resource, with case kept.
     */
    private String getStringRepresentation( BoundaryOnlyTransactionData data )
    {
      String stringData = "";
      if ( data.getSubNodeCount() > 0 ) 
      {
        StringBuilder buf = new StringBuilder( data.getResource() );
        if ( data.getSubNode(0) != null )
        {
          buf.append( data.getSubNode(0).getResource() ); 
          if ( buf != null )
		  {
			stringData = buf.toString();
			stringData = stringData.toLowerCase().trim();
		  }
          return stringData;
        }
      }
      return data.getResource(); //Nodes without a sub node are keyed by their resource alone
    }
  //End of code for bundling of transactions related dependencies

	
    public BlameStackSnapshot IBlameStack_getSnapshot(String component) 
	{
		// No snapshot is kept; callers always get the shared empty snapshot.
		return BlameStackSnapshot.kEmptyBlameStackSnapshot;
	}
    
    public boolean IBlameStack_isEmpty()
	{
		return fComponentStack.isEmpty();
	}
    
    /**
     * Resets only per-transaction instance state; the thread-local key sets survive, so
     * deduplication carries over to later transactions until a flush.
     */
    public void IBlameStack_tearDown()
	{
		fComponentStack.clear();
        clearDependencyArray();
        fTouchedBackend = false;
        fFoundUniqueCrossProcessEdge = false;
        fFoundUniqueDependency = false;
	}
	
	public boolean noteBoundaryError() 
	{
		return false;
	}	

	/**
	 * Returns null on an empty stack.
	 */
	private TransactionStackElement peek()
	{
		return (TransactionStackElement) fComponentStack.getTail();
	}
	
	/**
	 * Returns whether the stack was empty before the add, that is, whether the element became the
	 * head.
	 */
	private boolean push(TransactionStackElement component)
	{
		boolean result = fComponentStack.isEmpty();
        boolean doAdd = true;    
		
		if (doAdd)
		{
            fComponentStack.add(component);
		}

		return (result);
	}
	
	/**
	 * Returns null when the stack is empty.
	 */
	private TransactionStackElement pop()
	{
		Assertion.wilyAssert(false);
	
		return (TransactionStackElement) fComponentStack.removeLast();
        
	}

	/**
	 * One stack entry: its links in StackLinkedList, the child snapshots gathered since the last
	 * reset, and the callback that supplies its reported parameters.
	 */
	protected static class TransactionStackElement
	{
	
		/**
		 * Owning stack, used so callback errors go through its feedback channel.
		 */
		private final BoundaryOnlyBlameStack fParent;
		final String fComponent;
		/**
		 * Created on first addSubElement and set back to null by markDependency(true).
		 */
		private List fSubElements;
		public IComponentParameterCallback fCallback;
        public ParameterGatheringCallback fParamCallback;
		/**
		 * Local metadata such as the outgoing node; created lazily by getParameters and never
		 * copied into snapshots.
		 */
		HashMap fParams;
		
		TransactionStackElement fPrevious;
		
		TransactionStackElement fNext;
		
		public TransactionStackElement(BoundaryOnlyBlameStack parent, String component,
				IComponentParameterCallback callback)
		{
			fParent = parent;
			fComponent = component;
			fCallback = callback;
            fParamCallback = null;
			fSubElements = null;
			fNext = null;
			fPrevious = null;
		}
		
		public void setParameters(HashMap parameters)
		{
			fParams = parameters;
		}
		
		public HashMap getParameters()
		{
			if (fParams == null)
			{
				fParams = new HashMap();
			}		
			return (fParams);
      
		}
	
		public String getComponent()
		{
			return (fComponent);
		}
	
		public void addSubElement(BoundaryOnlyTransactionData elementData)
		{
			if (fSubElements == null)
			{
				fSubElements = new ArrayList();
			}		
			fSubElements.add(elementData);	
		}
		
		
		/**
		 * Links only the two elements; StackLinkedList.add updates the list's tail.
		 */
		void addAfter(TransactionStackElement oldTail)
		{
			oldTail.fNext = this;
			fPrevious = oldTail;
			fNext = null;
		}
		
		TransactionStackElement getPrevious()
		{
			return (fPrevious);
		}

		/**
		 * Builds a snapshot with a fresh parameter map filled by the callback, so the callback
		 * runs once per snapshot. True drops the collected children after they are copied.
		 */
		public BoundaryOnlyTransactionData markDependency(boolean resetSubElements)
		{
			BoundaryOnlyTransactionData[] subElements = null;
	
			if (fSubElements != null)
			{
			//Converting the subelements into an array
				subElements = new BoundaryOnlyTransactionData[fSubElements.size()];
				subElements = (BoundaryOnlyTransactionData[]) fSubElements.toArray(subElements);

			}		
			if (resetSubElements)
			{
				fSubElements = null;
			}
			
			HashMap parameters = new HashMap(3);
			fParent.addCallbackParameters(fCallback, parameters);
			return new BoundaryOnlyTransactionData(fComponent, parameters, 
					subElements);
		}
	  
		/**
		 * Builds the final snapshot the same way as markDependency, without clearing the children.
		 */
		public BoundaryOnlyTransactionData finish(boolean shouldIncludeOneTimeParams)
		{
			BoundaryOnlyTransactionData[] subElements = null;
	
			if (fSubElements != null)
			{
			//Converting the subelements into an array
				subElements = new BoundaryOnlyTransactionData[fSubElements.size()];
				subElements = (BoundaryOnlyTransactionData[]) fSubElements.toArray(subElements);
			}		
	
			HashMap parameters = new HashMap(3);
	
			fParent.addCallbackParameters(fCallback, parameters);
			return new BoundaryOnlyTransactionData(fComponent, parameters, 
					subElements);
		}
	
		/**
		 * The first call wraps the current callback, possibly null, together with a new gatherer;
		 * later calls add to the same gatherer. The value shows only in snapshots taken
		 * afterwards.
		 */
		public void addCallbackParams(String paramName, String paramValue)
		{
			if (fParamCallback == null)
			{
				fParamCallback = new ParameterGatheringCallback();
				fCallback = new CompoundComponentParameterCallback(fCallback,
						fParamCallback);
			}
			fParamCallback.addParameter(paramName, paramValue);
		}
		
	}

	public void debug_reportTransactions( BoundaryOnlyTransactionData data )
	{


	}
	/**
	 * There is no default backend, so null is returned.
	 */
	public String[] getDefaultBackendData()
	{

		return null;
	}
    
	public void setDefaultBackendComponent(String componentToReplace, String backendComponent)
	{


	}
	public BlameStackSnapshot getDefaultBackendSnapshot()
	{
		return BlameStackSnapshot.kEmptyBlameStackSnapshot;
	}
	
	public int getSize()
	{
		return fComponentStack.getSize();
	}
	
	/**
	 * Doubly linked list that uses the elements' own link fields, so an element can sit in only
	 * one list. The asserted invariant is that head, tail and size are all empty or all set.
	 */
	private static class StackLinkedList
	{
		private TransactionStackElement head;
		private TransactionStackElement tail;
		private int size;
		
		StackLinkedList()
		{
			init();
		}
		
		private void init()
		{
			tail = null;
			head = null;
			size = 0;
		}
		
		void clear()
		{
			init();
		}
	
		/**
		 * The first element becomes both head and tail; later ones are linked after the current
		 * tail.
		 */
		void add(TransactionStackElement e)
		{
			Assertion.wilyAssert((head == null && tail == null && size == 0) || (head != null && tail != null && size > 0));
			
			if (tail == null)
			{
				tail = e;
				head = e;
			}
			else
			{
				e.addAfter(tail);
			}
			
			tail = e;
			size++;
		}

		TransactionStackElement getHead()
		{
			return head;
		}
		
		TransactionStackElement getTail()
		{
			Assertion.wilyAssert((head == null && tail == null && size == 0) || (head != null && tail != null && size > 0));
			
			return tail;
		}
	
	    public int getSize()
		{
			return size;
		}
		
		/**
		 * The new tail is the removed element's predecessor; head is cleared when the last element
		 * goes, and null is returned when the list is empty.
		 */
		TransactionStackElement removeLast()
		{
			Assertion.wilyAssert((head == null && tail == null && size == 0) || (head != null && tail != null && size > 0));

			TransactionStackElement result = tail;
			
			if (result != null)
			{
				tail = result.fPrevious;
				
				if (tail != null)
				{
					tail.fNext = null;
				}
				else
				{
					head = null;
				}
				size--;
			}
			return result;
		}

		boolean isEmpty()
		{
			Assertion.wilyAssert((head == null && tail == null && size == 0) || (head != null && tail != null && size > 0));

			return (size == 0);
		}
	
		int size()
		{
			Assertion.wilyAssert((head == null && tail == null && size == 0) || (head != null && tail != null && size > 0));

			return size;
		}
		
	}
	
	/**
	 * The stack type is matched by identity; the component name plays no part, and the current top
	 * is popped whatever name is passed.
	 */
	public void removeMapComponent(IStackType type, String component)
	{
		if (type == getStackType())
		{
			handleRemove( component );
		}
	}	
	
	/**
	 * Adds with no parameters and no outgoing node.
	 */
	public void addMapComponent(IStackType type, String component)
	{
		if (type == getStackType())
		{
			handleAdd(component,  null, null);
		}
	}

	/**
	 * Adds with a single preformed parameter.
	 */
	public void addMapComponent(IStackType type, String component, String paramName, String paramVal)
	{
		if (type == getStackType())
		{
			handleAdd(component, new PreformedCallback(paramName, paramVal), null );
		}
	}
	
	public void popMapComponent(IStackType stackType, String component) {
	}
	
	public boolean getHeadFilteringStatus()
	{
    	return false;
    }
	
	public boolean shouldCurrentTraceBePropagated() //This method is used to indicate whether current trace should be propagated or not
	{
    	return false;
    }
	
	/**
	 * Adds the incoming caller id and type only when a correlation id is present; either value may
	 * be null.
	 */
	private void includeCorParams( Map parameters )
	{
		SharedCrossProcessData cache = agent.IAgent_getComponentTracer().getCrossProcessDataCache();
      
        if ( cache != null )
        {
			String corid = cache.getCorrelationID();
                                 
			if ( corid != null )
			{
				String calledByNodeId = cache.getIncomingCalledByNodeId();
				String calledByNodeType = cache.getIncomingCalledByNodeType();
				parameters.put( "CallerName", calledByNodeId );
				parameters.put( "CallerNodeType", calledByNodeType );
			}
        }
	}
	
	/**
	 * Removes the outgoing node from the caller's map before the type check, so the map changes
	 * even for other types. For {outgoing node "n1", LogicalCaller "X"}, "n1" is stored locally
	 * and the callback sees only LogicalCaller.
	 */
	public void addMapComponent(IStackType type, String component, HashMap params)
	{
		String currentOutgoingNode = (String) params.remove( KIntroscopeExtensionConstants.kOutgoingNode );
      
		if (type == getStackType())
		{
			handleAdd(component, new PreformedCallback( params ), currentOutgoingNode);
		}
	}	

	/**
	 * Identity of this anonymous singleton is what addMapComponent and removeMapComponent compare
	 * against.
	 */
	public static final IStackType getStackType()
	{
		return kStackType;
	}

	public boolean hasFrontBoundary()
	{
		return false;
	}

	/**
	 * Shows only the head and tail component names; either is null when the stack is empty.
	 */
	public String toString() {
		String head = null;
		String tail = null;
		
		TransactionStackElement headEle = fComponentStack.getHead();
		TransactionStackElement tailEle = fComponentStack.getTail();
		
		if ( headEle != null ) {
			head = headEle.getComponent();
		}
		
		if ( tailEle != null ) {
			tail = tailEle.getComponent();
		}
		return "[DependencyMapStack: head=" + head + ", tail=" + tail + "]";  
	}
	
}
