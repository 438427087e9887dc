/*
 * Watches directories on a daemon thread and tells the OverheadManager when the features JSON file
 * or the profile file changes. start opens a WatchService on the default file system, registers
 * the parent directory of OverheadManager.fFeaturesfile and runs this object on a new thread.
 * register and deregister add or cancel watch keys for more directories, tracked in fWatchKeyMap.
 * run blocks for events, sorts them by file name, debounces them, then reloads feature controls or
 * notifies the configuration watcher. start must run before register, which uses fs and fWatcher.
 */
package com.dorratra.introscope.agent.overhead.manager;

import com.dorratra.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.OverheadMode;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.io.ExtendedFile;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.Map;

public class FeaturesFileWatcher implements Runnable {

	private final OverheadManager fManager;
	private final Module kModule;
	private final IModuleFeedbackChannel fFeedback;
	private FileSystem fs;
	private WatchService fWatcher;
	/**
	 * Changes seen before this time are ignored. It is set to the handling time plus
	 * kMinimumInterval.
	 */
	private long fFeaturesFileWatcherStamp = 0;
	private final ExtendedFile fProfileFile;
	/**
	 * Only the bare name is kept because watch events report names relative to the watched
	 * directory.
	 */
	private final String fProfileName;
	public static final long kMinimumInterval = 500;
	public static final long kWaitBeforePollInterval = 1000;
	/**
	 * Keyed by the directory string exactly as passed, so the same directory written two ways gets
	 * two keys.
	 */
	private final Map<String,WatchKey> fWatchKeyMap = new HashMap<String,WatchKey>();

	public FeaturesFileWatcher(OverheadManager manager) {
		fManager = manager;
		fProfileFile = new ExtendedFile(fManager.getProfileName());
		fProfileName = fProfileFile.getName();
		kModule = manager.getModule();
		fFeedback = manager.getFeedback();
	}

	public void start() {
		
		try {
			fs = FileSystems.getDefault();
			fWatcher = fs.newWatchService();
			Path featuresFileDir = fs.getPath(OverheadManager.fFeaturesfile.getParentFile().getAbsolutePath());
			featuresFileDir.register(fWatcher, StandardWatchEventKinds.ENTRY_MODIFY);
		} catch (IOException e) {
			// This really shouldn't fail, but if it does for some reason, log an error
			fFeedback.error(kModule, "Failed to create filesystem watcher service: " + e.getMessage());
			fFeedback.debug(kModule, "Watcher creation failed", e);
		}
		
		Thread featureFileWatcherThread = new Thread(this, "Features File Watcher");
		// As a daemon, the watcher does not keep the JVM running.
		featureFileWatcherThread.setDaemon(true);
		featureFileWatcherThread.start();
		fFeedback.info(kModule, "Features File Watcher started");
	}
	
	public void register(String directory) {
		
		ExtendedFile featuresdir = new ExtendedFile(directory);
		Path featuresFileDir = fs.getPath(featuresdir.getAbsolutePath());
		try {
			// A second register of the same string keeps the existing key and only logs a warning.
			WatchKey key = fWatchKeyMap.get(directory);
			if ( key == null ) {
				key = featuresFileDir.register(fWatcher, StandardWatchEventKinds.ENTRY_MODIFY);
				fWatchKeyMap.put(directory, key);
				fFeedback.info(kModule, "Features File Watcher registered new file: " + directory);
			} else {
				fFeedback.warn(kModule, "Features File Watcher attempt register again file: " + directory);
			}
		} catch (IOException e) {
			// This really shouldn't fail, but if it does for some reason, log an error
			fFeedback.error(kModule, "Failed to create filesystem watcher service: " + e.getMessage());
			fFeedback.debug(kModule, "Watcher creation failed", e);
		}
	}

	public void deregister(String directory) {
		
		// remove both fetches and drops the entry, so deregistering twice finds null the second
		// time and warns.
		WatchKey key = fWatchKeyMap.remove(directory);
		if ( key != null ) {
			key.cancel();
			fFeedback.info(kModule, "Features File Watcher deregistered file: " + directory);
		} else {
			fFeedback.warn(kModule, "Features File Watcher attemtp to deregistered non-existing file: " + directory);

		}
	}
	
	@Override
	public void run() {
		// The outer loop restarts watching after an interrupt from sleep or take.
		while( true ) {
			try {
				// Once the mode equals LOW_WITH_ONLY_FRONTEND_BACKEND, the loop ends and run
				// returns. The mode is checked only after each key is handled, so a thread blocked
				// in take sees the change only after the next event.
				while(OverheadAdministrator.getOverheadMode() != OverheadMode.LOW_WITH_ONLY_FRONTEND_BACKEND){
					
					/* This is here to slow down the watcher polling to require fewer
					 * resources when running in the background.
					 */
					Thread.sleep(kWaitBeforePollInterval);
					WatchKey key = fWatcher.take();	// block until file changes

					// scan the event list for relevant file changes
					boolean fileChanged = false;
					boolean profileChanged = false;
					for ( WatchEvent<?> event : key.pollEvents() ) {
						WatchEvent.Kind<?> kind = event.kind();
						// Overflow events carry no file name, so both flags are set.
						if ( kind == StandardWatchEventKinds.OVERFLOW ) {
							// events were lost, so either file may have changed
							fileChanged = true;
							profileChanged = true;
							continue;
						}
			            @SuppressWarnings("unchecked")
						WatchEvent<Path> ev = (WatchEvent<Path>)event;
			            Path fileName = ev.context();
			            fFeedback.debug(kModule, "Feature File Watcher noticed " + kind.name() + ": " + fileName.getFileName());
			            // The features file is matched ignoring case, while the profile name must
			            // match exactly.
			            if( fileName.getFileName().toString().equalsIgnoreCase("features.json"))
			               fileChanged = true;
			            if( fileName.getFileName().toString().equals(fProfileName))
				            profileChanged = true;
					}
					
					if ( fileChanged || profileChanged ) {
						long now = System.currentTimeMillis();
						// For example, a change handled at 10000 sets the stamp to 10500. An event
						// at 10300 is then dropped, while one at 10600 is handled.
						if ( fFeaturesFileWatcherStamp < now ) {
							// wait the minimum interval before acting on the change
							Thread.sleep(kMinimumInterval);
							
							if( fileChanged ) {
								// reload and apply the feature control structures on this watcher thread
								fFeedback.info(kModule, "Notifying Overhead Manager to rebuild FeatureControl List.");
								// The reload and apply run on this watcher thread.
								fManager.reloadFeatureControlStructures(false);
								fManager.applyFeatureControlStructures();
							}
							if( profileChanged ) {
								// kick the configuration watcher
								fManager.notifyConfigurationWatcher();
							}
							
							fFeaturesFileWatcherStamp = now + kMinimumInterval;
						}
					}					

					// Without reset, the key is never signalled again and its directory stops
					// reporting.
					key.reset();
				}
				return;
			} catch( InterruptedException ie ) {
				// keep watching
			}
		}
	}
}
