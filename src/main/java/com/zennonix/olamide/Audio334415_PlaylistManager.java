package com.zennonix.olamide;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads, expands and saves Playlist objects.
 */
public class Audio334415_PlaylistManager extends IntentService {

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * This is static, so a loaded playlist outlives this service instance and is shared by every
	 * instance in the process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Constructor for this IntentService.
	 */
	public Audio334415_PlaylistManager() {
		super("Audio334415_PlaylistManager");
	}

	/**
	 * Constructs an Intent for this IntentService to load a Playlist from the
	 * specified file, without an age limit.
	 * 
	 * @param context
	 *            The context to use to build the Intent.
	 * @param fileName
	 *            The Playlist file to load
	 * @return The appropriately configured Intent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.zennonix.olamide.Audio334415.PlaylistManager.action.LOAD", null, context,
				Audio334415_PlaylistManager.class);
		intent.putExtra("com.zennonix.olamide.PlaylistManager.extra.FILENAME", fileName);
		// Here 0 means no age limit. Leaving the extra out gives the one-day default in
		// onHandleIntent instead.
		intent.putExtra("com.zennonix.olamide.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Verify the staleness of this Playlist using the file's modified date. If
	 * it's stale, then don't use the file. Otherwise, go ahead and parse the
	 * file, which can be resource intensive.
	 * 
	 * @param fileName
	 *            The Playlist filename to load.
	 * @param maxAge
	 *            The maximum age of the Playlist in milliseconds. 0 or less
	 *            means no limit.
	 * @return The loaded Playlist or null.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured from before the read, so time spent reading does not count
				// towards it.
				long now = System.currentTimeMillis();
				loader.read(this, fileName);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing to parse; null is returned.
				} else {
					long age = now - loader.lastModified;
					// With a limit, a file dated in the future is also stale. For example, with
					// maxAge 86400000 and a file two days old, age is 172800000, so STALE is set
					// and the file is never parsed.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.parse(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * @return A PlaylistStatus if we can store and retrieve that state.
	 *         Otherwise PlaylistStatus.UNKNOWN if not.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.zennonix.olamide.Audio334415.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The status lives in preferences so the static queries can read it without a service
			// instance.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @param playlist
	 *            The playlist to set as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @return The common prefix of this service's action strings.
	 */
	public static String getActionPrefix() {
		return "com.zennonix.olamide.Audio334415.PlaylistManager.";
	}

	/**
	 * This method transforms the given Playlist into a file on disk specified
	 * by fileName.
	 * 
	 * @param playlist
	 *            The playlist to save.
	 * @param fileName
	 *            The name of the file where to save the playlist.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty name skips the write and ends in ERROR_SAVING with an
		// error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.zennonix.olamide.Audio334415.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.zennonix.olamide.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(i);
				// Returning here skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Place the status code into the SharedPreferences associated with
	 * PlaylistManager.
	 * 
	 * @param aStatus
	 *            The PlaylistStatus to set.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		// The field is set first because broadcastError and the not-loaded broadcast read it.
		// commit writes synchronously, so getStatus sees the new value at once.
		status = aStatus;
		SharedPreferences prefs = getSharedPreferences("com.zennonix.olamide.Audio334415.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", aStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error message with the current status.
	 * 
	 * @param fileName
	 *            The file involved, or null.
	 * @param playlistId
	 *            The id of the playlist involved, or null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.zennonix.olamide.Audio334415.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.zennonix.olamide.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			i.putExtra("com.zennonix.olamide.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			i.putExtra("com.zennonix.olamide.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return True if the instance is busy expanding; False otherwise.
	 * @param cw
	 *            The context whose preferences hold the status.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return True if the instance is busy loading or expanding; False
	 *         otherwise.
	 * @param cw
	 *            The context whose preferences hold the status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return True if the instance is busy Saving or Expanding; False
	 *         otherwise.
	 * @param cw
	 *            The context whose preferences hold the status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		// Expanding counts as saving because an expansion may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing is left alone; only reading or parsing is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isParsing())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isExpanding() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zennonix.olamide.Audio334415.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.zennonix.olamide.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.zennonix.olamide.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation wins over a loaded playlist and is reported as an error.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							Intent i = new Intent();
							i.setAction("com.zennonix.olamide.Audio334415.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast, so receivers
							// calling getCurrentPlaylist see it.
							setCurrentPlaylist(p);
							i.putExtra("com.zennonix.olamide.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("com.zennonix.olamide.PlaylistManager.extra.PLAYLIST_ID", p.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction("com.zennonix.olamide.Audio334415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader failed or was cancelled
						// without an exception.
						i.putExtra("com.zennonix.olamide.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.zennonix.olamide.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.zennonix.olamide.Audio334415.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the current playlist, so one must be loaded first; otherwise
				// ERROR_EXPANDING is broadcast with no id.
				Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist != null) {
					String basePlaylistID = basePlaylist.id;

					Playlist p = null;

					int urlsId = 0;
					int titlesId = 0;
					int descriptionsId = 0;
					int typesId = 0;

					boolean saveAfterExpanding = false;
					String filename = "";

					// All four ids must name existing string array resources; 0 is only the
					// fallback.
					urlsId = intent.getIntExtra("com.zennonix.olamide.PlaylistManager.extra.FILES_RES_ID",
							0);
					titlesId = intent.getIntExtra("com.zennonix.olamide.PlaylistManager.extra.TITLES_RES_ID",
							0);
					descriptionsId = intent.getIntExtra(
							"com.zennonix.olamide.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					typesId = intent.getIntExtra("com.zennonix.olamide.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					filename = intent.getStringExtra("com.zennonix.olamide.PlaylistManager.extra.FILENAME");
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								"com.zennonix.olamide.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else if (basePlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							// The expanded playlist keeps the base id and title and copies the
							// other descriptive fields.
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								String[] urls = r.getStringArray(urlsId);
								String[] titles = r.getStringArray(titlesId);
								String[] descriptions = r.getStringArray(descriptionsId);
								String[] types = r.getStringArray(typesId);
								expander.creator = basePlaylist.creator;
								expander.location = basePlaylist.location;
								expander.info = basePlaylist.info;
								expander.image = basePlaylist.image;
								p = expander.addTracks(urls, titles, descriptions, types).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistID);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(p);
						if (p != null) {
							Intent i = new Intent();
							i.setAction("com.zennonix.olamide.Audio334415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(p);
							i.putExtra("com.zennonix.olamide.PlaylistManager.extra.PLAYLIST_ID", p.id);
							broadcastManager.sendBroadcast(i);
						}
						// Save the playlist file during the expansion step if
						// a filename has been specified, and save has been
						// enabled.
						if (saveAfterExpanding) {
							// savePlaylist sets its own status, so after a save the final status
							// is SAVED or ERROR_SAVING, not EXPANDED.
							savePlaylist(p, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.zennonix.olamide.Audio334415.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is current; with none, it ends in ERROR_SAVING.
				Playlist p = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.zennonix.olamide.PlaylistManager.extra.FILENAME");

				savePlaylist(p, filename);
			} else if ("com.zennonix.olamide.Audio334415.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/*
	 * A CANCEL intent marks this service as cancelled, stops the running loader
	 * and expander and stops the service before the intent is queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.zennonix.olamide.Audio334415.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// The flag is never cleared, so every later LOAD or EXPAND on this instance reports as
			// cancelled.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, but its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
