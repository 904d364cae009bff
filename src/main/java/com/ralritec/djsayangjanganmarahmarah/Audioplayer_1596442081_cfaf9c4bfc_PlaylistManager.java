/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome to the rest of the app through local broadcasts. The current
 * playlist lives in a static field shared across the process: a successful load or expand replaces
 * it, and expand and save read it, so one of those must have set it before expand or save can act.
 * Each step records a LoadStatus both in a volatile field and in private shared preferences, so
 * other components can poll it through the static query helpers. A cancel intent is caught in
 * onStartCommand on the main thread, where it flags the running tasks and asks the service to
 * stop, and the worker checks those flags after its long calls.
 */
package com.ralritec.djsayangjanganmarahmarah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596442081_cfaf9c4bfc_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance; callers reach it through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The store used by the latest load or save; volatile because onStartCommand and onDestroy
	 * touch it on the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistStore playlistLoadTask;
	
	private volatile Playlist.PlaylistExpander playlistExpandTask;
	/**
	 * Last status set through setStatus; broadcastError and the not-loaded broadcast copy its name
	 * into EXTRA_STATUS.
	 */
	private volatile LoadStatus playlistManagerStatus = 
		LoadStatus.UNKNOWN;

	/**
	 * Set on the main thread by a cancel intent and never cleared within this instance.
	 */
	private volatile boolean isCancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
	 * this extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, 
				Audioplayer_1596442081_cfaf9c4bfc_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // unlimited
		return loadIntent;
	}
	
	/**
	 * Returns a playlist only when the store finished without cancellation or error and the file
	 * is young enough; otherwise it returns null and the status says why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		
		playlistLoadTask = new Playlist.PlaylistStore();
		
		Playlist playlist = null; 
		
		try {
		
			// Taken before loading, so time spent reading the file does not count toward its age.
			long currentTimeMillis = System.currentTimeMillis();
			
			playlistLoadTask.load(this, filename);
			
			// A store that was cancelled without an error matches neither branch, so the status
			// stays LOADING and null is returned.
			if (!playlistLoadTask.isCancelled() && !playlistLoadTask.hasError()) {
				
				long playlistAge = currentTimeMillis - playlistLoadTask.lastModified;

				// With maxAge 86400000 and a file last modified 90000000 ms ago, the age exceeds
				// the limit and the result is STALE; a negative age, meaning a timestamp in the
				// future, is also treated as stale.
				if ((maxAgeMilliSecs > 0L) && (playlistAge < 0L || 
						playlistAge > maxAgeMilliSecs)) {
					
					setStatus(LoadStatus.STALE);

					return playlist;

				}
				else {
					playlist = playlistLoadTask.getPlaylist(this);
				}

				setStatus(LoadStatus.FRESH);

				// AudioService hears of the new playlist before onHandleIntent broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
				
			}
			else if (playlistLoadTask.hasError()) {
				setStatus(LoadStatus.ERROR_LOADING);
			}

			
		} catch (FileNotFoundException fnfe) {
			setStatus(LoadStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
		}		

        return playlist;
	}
	
	/**
	 * Reads the persisted status written by setStatus and returns UNKNOWN when none has been
	 * stored; the stored string must be a LoadStatus constant name, since valueOf rejects anything
	 * else.
	 */
	static LoadStatus getStatus(ContextWrapper contextWrapper) {
		
		LoadStatus status = 
			LoadStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				ACTION_BASE, Context.MODE_PRIVATE);
		
		if (sharedPreferences != null) {

			if (sharedPreferences.contains("STATUS")) {
				
				String statusString = sharedPreferences.getString("STATUS", 
						LoadStatus.UNKNOWN.name());
				
				status = LoadStatus.valueOf(statusString);
				
			}
			
		}

		return status;
		
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		
		boolean result = false;
		
		LoadStatus status = getStatus(contextWrapper);
		
		if (status == LoadStatus.EXPANDING) {
			result = true;
		}
		
		return result;
		
	}

	/**
	 * The three predicates below each read the persisted status once and compare it against fixed
	 * constants.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		
		boolean result = false;
		
		LoadStatus status = getStatus(contextWrapper);
		
		if (status == LoadStatus.LOADING || 
				status == LoadStatus.EXPANDING) {
			result = true;
		}
		
		return result;
		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		
		boolean result = false;
		
		LoadStatus status = getStatus(contextWrapper);
		
		if (status == LoadStatus.SAVING || 
				status == LoadStatus.EXPANDING) {
			result = true;
		}
		
		return result;
		
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Also serves as the name of the shared preferences file that holds the status.
	 */
	private static final String ACTION_BASE =
			"com.ralritec.djsayangjanganmarahmarah.Audioplayer_1596442081_cfaf9c4bfc.PlaylistManager";
	
	/**
	 * Extras use a different base than actions and broadcasts.
	 */
	private static final String EXTRA_BASE = 
			"com.ralritec.djsayangjanganmarahmarah.PlaylistManager";

	private static final String BROADCAST_BASE =
			"com.ralritec.djsayangjanganmarahmarah.Audioplayer_1596442081_cfaf9c4bfc.PlaylistManager.broadcast";
	
	// specify duration in ms after which playlist becomes stale
	public static final String
		ACTION_LOAD = 
	        ACTION_BASE + ".action.LOAD";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";

	// resource ids of the arrays with file names, titles, descriptions
	// and track types
	public static final String
		ACTION_EXPAND =
	    ACTION_BASE + ".action.EXPAND";
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_BASE + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_BASE + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";

	/**
	 * 
	 * save current playlist to file
	 * 
	 */
	public static final String 
		ACTION_SAVE =
	    ACTION_BASE + ".action.SAVE";
	/**
	 * 
	 * cancel current playlist operation
	 * 
	 */
	public static final String 
		ACTION_CANCEL = 
	    ACTION_BASE + ".action.CANCEL";
	
	// broadcast actions
	
	/**
	 * 
	 * current playlist loaded
	 * 
	 */
	public static final String
		BROADCAST_PLAYLIST_LOADED =
    	BROADCAST_BASE + ".PLAYLIST_LOADED";
	/**
	 * 
	 * playlist could not be loaded
	 * 
	 */
	public static final String
		BROADCAST_PLAYLIST_NOT_LOADED =
    	BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
	
	/**
	 * 
	 * specified playlist saved
	 * 
	 */
	public static final String
		BROADCAST_PLAYLIST_SAVED =
    	BROADCAST_BASE + ".PLAYLIST_SAVED";
	
	/**
	 * 
	 * current playlist expanded
	 * 
	 */
	public static final String
		BROADCAST_PLAYLIST_EXPANDED =
    	BROADCAST_BASE + ".PLAYLIST_EXPANDED";
	
	/**
	 * 
	 * error occurred; the status extra tells which
	 * 
	 */
	public static final String 
		BROADCAST_ERROR =
	    BROADCAST_BASE + ".ERROR";

	
	// common extras
	
	public static final String
		EXTRA_FILENAME =
	    "com.ralritec.djsayangjanganmarahmarah.PlaylistManager.extra.FILENAME";
	public static final String 
		EXTRA_PLAYLIST_ID = 
		    "com.ralritec.djsayangjanganmarahmarah.PlaylistManager.extra.PLAYLIST_ID";
    public static final String
    	EXTRA_STATUS =
    		"com.ralritec.djsayangjanganmarahmarah.PlaylistManager.extra.STATUS";
    
	/**
	 * Every ACTION_ constant begins with this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_BASE + ".";
	}
	
	/**
	 * Receivers tell failures apart by the status name; filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
	    broadcastIntent.putExtra(EXTRA_STATUS, playlistManagerStatus.name());
	    
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		 
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		 
		broadcastManager.sendBroadcast(broadcastIntent);
		
	}
	
	private void broadcastPlaylistSaved(String filename) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(broadcastIntent);
		
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise, or on IOException, the status
	 * becomes ERROR_SAVING and an error broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(LoadStatus.SAVING);
			
			// Replacing the load task lets cancel and onDestroy reach a save that is in progress.
			playlistLoadTask = 
					new Playlist.PlaylistStore(playlist);
			
			try {	

				playlistLoadTask.save(this, filename);

				setStatus(LoadStatus.SAVED);

				broadcastPlaylistSaved(filename);
				
				saved = true;
				
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}		

		}

		if (!saved) {

			setStatus(LoadStatus.ERROR_SAVING);

			broadcastError(filename, null);		
			
		}
		
	}

	public Audioplayer_1596442081_cfaf9c4bfc_PlaylistManager() {
		
		// Names the worker thread.
		super("Audioplayer_1596442081_cfaf9c4bfc_PlaylistManager");
		
	}

	/**
	 * Keeps the in-memory status and the persisted one in step.
	 */
	private void setStatus(LoadStatus status){

		playlistManagerStatus = status;

		saveStatus("STATUS", status);

	}
	
	private void saveStatus(String key, LoadStatus status) {
		
        SharedPreferences sharedPreferences = 
        	getSharedPreferences(ACTION_BASE,
        			Context.MODE_PRIVATE);

    	if (sharedPreferences != null) {
    		
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null) {

				editor.putString(key, status.name());

				// commit writes synchronously, so getStatus in other components sees the new value
				// before the worker's next step.
				editor.commit();
				
			}
    		
    	}
	
	}
	
	@Override
	public void onCreate() {

		super.onCreate();

		broadcastManager = 
				android.support.v4.content.LocalBroadcastManager.getInstance(this);

	}

	/**
	 * Unless the status is SAVING, a load or save still in progress is marked FINISHED, and a
	 * pending or running expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		
		if (playlistManagerStatus != 
				LoadStatus.SAVING && 
				playlistLoadTask != null && 
				(playlistLoadTask.isLoading() || 
						playlistLoadTask.isSaving())) {
			
			playlistLoadTask.state = 
					Playlist.PlaylistStore.PlaylistStoreState.FINISHED;

		}

		if (playlistExpandTask != null && 
				(playlistExpandTask.isPending() || 
						playlistExpandTask.isRunning())) {
			
			playlistExpandTask.cancel();
			
		}
		
		super.onDestroy();
		
	}

	/**
	 * Runs on the worker thread; intents are handled one at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(LoadStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day applies only when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L); // one day
				
				if (filename != null && !"".equals(filename)) {
					
					Playlist playlist = loadPlaylist(filename, maxAge);

					// The loaded result is published only when neither the service nor either task
					// was cancelled; otherwise CANCELLED_LOADING is recorded and an error
					// broadcast is sent.
					if (!isCancelled && (playlistLoadTask == null || 
							!playlistLoadTask.isCancelled()) && 
							(playlistExpandTask == null || 
							!playlistExpandTask.isCancelled())) {
						
						if (playlist != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before broadcasting so that receivers can read it through
							// getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
									playlist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
							
						}
						else {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, playlistManagerStatus.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcastIntent);

						}
        				
					}
					else {
						
						setStatus(LoadStatus.CANCELLED_LOADING);  

						broadcastError(filename, null);    
						
					}
					
				}
				else {

					setStatus(LoadStatus.ERROR_LOADING);

					broadcastError(filename, null);

				}

			}
			else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(LoadStatus.EXPANDING);  

				Playlist result = null;
								
				// Expansion works on the current playlist; with none set it ends in
				// ERROR_EXPANDING.
				Playlist playlist = getCurrentPlaylist();
				
				String playlistId = 
					null;
				
				if (playlist != null) {

					playlistId = 
						playlist.id;

					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 
							0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 
							0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
							0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
							0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only when the flag is true and the filename is not empty; a
					// null filename passes this test and savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
									false);
					
					if (isCancelled) {

						setStatus(LoadStatus.CANCELLED_EXPANDING);    

						broadcastError(null, playlist.id);  

					}
					else {

						Resources resources = getResources();

						if (resources != null) {

							// The playlist's id, name and metadata are copied into the expander so
							// that the expanded result keeps them.
							playlistExpandTask = 
								new Playlist.PlaylistExpander(
										playlist.id, 
										playlist.name);

							String[] audioFiles =
								resources.getStringArray(filesResId);

							String[] audioTitles =
								resources.getStringArray(titlesResId);

							String[] audioDescriptions =
								resources.getStringArray(descriptionsResId);

							String[] audioTrackTypes =
								resources.getStringArray(trackTypesResId);

							playlistExpandTask.author = playlist.author;
							playlistExpandTask.version = playlist.version;
							playlistExpandTask.description = playlist.description;
							playlistExpandTask.created = playlist.created;
							
							// The four arrays are passed in parallel, one entry per track, as the
							// resource ids describe.
							result = playlistExpandTask.expand(
									audioFiles, audioTitles, audioDescriptions, audioTrackTypes).toPlaylist(); 

						}
						
					}
					
					// A cancel during expansion discards the result and ends the intent here.
					if (playlistExpandTask != null && playlistExpandTask.isCancelled()) {
						
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
						
						return;
						
					}

					// On success the order is status, AudioService, current playlist, broadcast
					// and then the optional save, so the save writes the expanded list.
					if (result != null) {
						
						setStatus(LoadStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(result);		

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						setCurrentPlaylist(result);
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
						
						if (save) {
							
							savePlaylist(result, filename);
							
						}

					}
					else if (!isCancelled) {

						setStatus(LoadStatus.ERROR_EXPANDING);    

						broadcastError(null, playlistId);  

					}

				}
				else {

					setStatus(LoadStatus.ERROR_EXPANDING);    

					broadcastError(null, playlistId);  

				}

			}
			else if (ACTION_SAVE.equals(action)) {

				setStatus(LoadStatus.SAVING);
				
				savePlaylist(getCurrentPlaylist(), 
						intent.getStringExtra(EXTRA_FILENAME));

			}
			else if (ACTION_CANCEL.equals(action)) {

				// handled in onStartCommand

			}

		}

	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while the worker is still busy; the cancel intent is still passed on and later
	 * ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {

				isCancelled = true;

				if (playlistLoadTask != null) {
					
					// Marks the store FINISHED instead of waiting for the load or save to end.
					playlistLoadTask.state = 
							Playlist.PlaylistStore.PlaylistStoreState.FINISHED;
					
				}
				
				if (playlistExpandTask != null) {
					
					playlistExpandTask.cancel();
					
				}
				
				stopSelf();

			}

		}

		return super.onStartCommand(intent, flags, startId);
	}

}
