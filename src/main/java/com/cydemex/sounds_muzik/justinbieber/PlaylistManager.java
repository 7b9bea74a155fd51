/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading from
 * a file, expanding the current playlist from string-array resources, and saving it. Each step
 * records a status in a field, for broadcast extras, and in shared preferences, so other
 * components can poll it through getStatus and the is... helpers. Results go out as local
 * broadcasts, and the playlist that was loaded or expanded is kept in a static field that later
 * expand and save requests reuse. A cancel intent is handled at once on the main thread in
 * onStartCommand. It sets flags that the worker checks, and onDestroy sets them too if work is
 * still pending.
 */
package com.cydemex.sounds_muzik.justinbieber;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.cydemex.sounds_muzik.justinbieber.Playlist.PlaylistBuilder;
import com.cydemex.sounds_muzik.justinbieber.Playlist.PlaylistBuilder.PlaylistBuilderState;
import com.cydemex.sounds_muzik.justinbieber.Playlist.PlaylistFile;
import com.cydemex.sounds_muzik.justinbieber.Playlist.PlaylistFile.PlaylistFileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds the status; putStatus writes to it and getStatus
     * reads from it, so both must use this name.
     */
    public static final String PREFS_NAME = "com.cydemex.sounds_muzik.justinbieber.Audioplayer_1580290633_b03127fd19.PlaylistManager";
    public static final String PKG = "com.cydemex.sounds_muzik.justinbieber.Audioplayer_1580290633_b03127fd19.PlaylistManager.";
    public static final String BROADCAST_PREFIX = "com.cydemex.sounds_muzik.justinbieber.Audioplayer_1580290633_b03127fd19.PlaylistManager.broadcast.";
    public static final String ACTION_PREFIX = "com.cydemex.sounds_muzik.justinbieber.Audioplayer_1580290633_b03127fd19.PlaylistManager.action.";
    public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Extra keys use their own prefix, not PKG, so the value that getPackagePrefix returns does
     * not cover them.
     */
    private static final String EXTRA_PREFIX = "com.cydemex.sounds_muzik.justinbieber.PlaylistManager.extra.";
    public static final String STATUS = EXTRA_PREFIX + "STATUS";
    public static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    /**
     * Static, so it outlives any single service instance. Load and expand set it,
     * setCurrentPlaylist can replace it from outside, and expand and save read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy; volatile makes each write visible across those threads.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistBuilder playlistBuilder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Get an Intent that asks PlaylistManager to load a playlist.
     *
     * @param context The Context to use.
     * @param filename The filename to load from (may be null).
     * @return An Intent to use to start the load process.
     */
    static Intent createLoadIntent(final Context context,
        final String filename) {

        // Putting 0 here turns off the age check in load, so the file is used however old it is.
        // An intent that lacks this extra falls back to one day instead.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
            PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file. Returns null if it is missing,
     * stale, cancelled or could not be read.
     */
    private Playlist load(final String filename, final long maxAgeMillis) {

        Playlist playlist = null;
        // The field is assigned before reading starts, so a cancel that arrives in onStartCommand
        // or onDestroy can mark this file object while it is being read.
        playlistFile = new PlaylistFile();

        try {
            // The time is taken before reading, so the age is measured from when the load began,
            // not from when it finished.
            final long millisecSinceEpoch = System.currentTimeMillis();
            playlistFile.load(this, filename);

            final boolean cancelRequested = playlistFile.isCancelRequested();

            final boolean fileCancelled = PlaylistFileState.CANCELLED == playlistFile.state;

            // On cancel no status is set and null comes back, so the status is still LOADING;
            // onHandleIntent then sees the cancel flag and reports CANCELLED_LOADING.
            if (!cancelRequested && !fileCancelled) {
                final long ageMillis = millisecSinceEpoch
                        - playlistFile.savedAtMillis;

                // Example: with maxAgeMillis 86,400,000 (one day) and a file saved two days ago,
                // ageMillis is 172,800,000, so the result is STALE and null. A save time in the
                // future gives a negative age, which also counts as stale. A maxAgeMillis of 0
                // skips both tests.
                if (maxAgeMillis > 0L
                        && (ageMillis < 0L || ageMillis > maxAgeMillis)) {

                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist here, before onHandleIntent updates
                    // currentPlaylist and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }

        } catch (final FileNotFoundException e) {
            // This catch has to come before the IOException catch, because FileNotFoundException
            // is a subclass of it. A missing file gets its own NOT_FOUND status and prints no
            // stack trace.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status from the PREFS_NAME shared preferences.
     *
     * @param contextWrapper A ContextWrapper to use to obtain the SharedPreferences
     * @return Returned status, or PlaylistStatus.UNKNOWN if none stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {

        // The preference key, not the STATUS extra. It has to stay equal to the key that setStatus
        // writes.
        final String statusKey = "STATUS";
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(statusKey)) {
            final String statusStr = prefs.getString(statusKey,
                    PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant; putStatus only ever stores name() values.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * @return The prefix of this service's preferences name, actions and broadcasts.
     */
    public static String getPackagePrefix() {
        return PKG;
    }

    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    private void save(final Playlist playlist, final String filename) {

        // A null playlist, such as a save requested before anything was loaded, or a missing or
        // empty filename, fails at once with ERROR_SAVING and an error broadcast.
        if (null == playlist || null == filename
                || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);

            // The save's file object goes into the shared field, which onDestroy then leaves alone
            // because the status is SAVING.
            playlistFile = new PlaylistFile(playlist);

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Both copies are needed: broadcastError and the NOT_LOADED broadcast read the field, while
     * getStatus reads only the preference.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void broadcastSaved(final String filename) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, filename);

        // LocalBroadcastManager delivers only to receivers in this process. broadcastManager is
        // set in onCreate, which the service lifecycle runs before any intent is handled.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(final String key, final PlaylistStatus status) {

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (null != prefs) {
            final SharedPreferences.Editor edit = prefs.edit();

            if (null != edit) {
                edit.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made on another thread right
                // after setStatus returns sees the new value.
                edit.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries whatever status is current, so each caller calls setStatus before
        // broadcastError to put the reason into the error.
        broadcastIntent.putExtra(STATUS, status.name());

        // expand errors carry no filename
        if (null != filename) {
            broadcastIntent.putExtra(FILENAME, filename);
        }

        // load and save errors carry no playlist ID
        if (null != playlistId) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * @return Playlist currently loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        // These helpers read the stored preference rather than the service's field, so they work
        // from any component, whether or not a service instance exists.
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status;
    }

    /**
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {

        // During a save, playlistFile is the file being written, so its state is not switched to
        // CANCEL_REQUESTED.
        if (status != PlaylistStatus.SAVING) {
            // only need to check load if we are not in SAVE mode
            if (null != playlistFile
                    && (PlaylistFileState.PENDING == playlistFile.state
                    || PlaylistFileState.RUNNING == playlistFile.state)) {

                playlistFile.state = PlaylistFileState.CANCEL_REQUESTED;
            }
        }

        if (null != playlistBuilder
                && (PlaylistBuilderState.PENDING == playlistBuilder.state
                || PlaylistBuilderState.RUNNING == playlistBuilder.state)) {

            // The builder is asked to cancel whatever the status is, if it has not finished.
            playlistBuilder.requestCancel();
        }

        super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (null != intent) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before reading, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
                // A null or empty filename never reaches load and is reported as ERROR_LOADING.
                if (null != filename && !"".equals(filename)) {

                    final Playlist playlist = load(filename, maxAgeMillis);

                    // load also returns null on cancel, so cancellation is checked before the null
                    // test. Otherwise a cancelled load would be reported as PLAYLIST_NOT_LOADED.
                    if (cancelled
                            || (null != playlistFile && playlistFile.isCancelRequested())
                            || (null != playlistBuilder
                            && playlistBuilder.isCancelRequested())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (null != playlist) {

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID,
                                playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);

                    } else {

                        // The STATUS extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND or ERROR_LOADING, as set in load.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                                STATUS, status.name());
                        broadcastIntent.putExtra(FILENAME, filename);

                        broadcastManager
                                .sendBroadcast(broadcastIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is read once, so the whole expansion works on one playlist even
                // if setCurrentPlaylist replaces it in the meantime.
                final Playlist partialPlaylist = currentPlaylist;

                if (null != partialPlaylist) {
                    final String playlistId = partialPlaylist.id;

                    // A missing resource-id extra reads as 0 here.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);

                    // The extra must be true and the filename must not be empty. A null filename
                    // passes this test, and save then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;

                    // A cancel that was already seen stops the expansion before a builder is
                    // created, so the builder check below finds the earlier builder or none.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);

                    } else {

                        final Resources resources = getResources();

                        if (null != resources) {

                            // The new playlist keeps the partial playlist's id and name, and the
                            // next lines copy its other metadata, so only the tracks come from the
                            // resource arrays.
                            playlistBuilder = new PlaylistBuilder(
                                    partialPlaylist.id,
                                    partialPlaylist.name);

                            final String[] files = resources
                                    .getStringArray(filesResId);
                            final String[] titles = resources
                                    .getStringArray(titlesResId);
                            final String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            final String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);

                            playlistBuilder.description = partialPlaylist.description;
                            playlistBuilder.author = partialPlaylist.author;
                            playlistBuilder.category = partialPlaylist.category;
                            playlistBuilder.artwork = partialPlaylist.artwork;

                            // The four arrays are passed together in the same order: files,
                            // titles, descriptions, track types.
                            newPlaylist = playlistBuilder
                                    .addTracks(files, titles,
                                            descriptions, trackTypes)
                                    .build();
                        }
                    }

                    // A cancel requested while the builder was running wins over a finished
                    // result; the newly built playlist is then dropped.
                    if (null != playlistBuilder && playlistBuilder.isCancelRequested()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (!cancelled) {
                        // A cancel seen before building was reported above

                        if (null != newPlaylist) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // The order is: AudioService is told first, then currentPlaylist is
                            // replaced, then PLAYLIST_EXPANDED is sent.
                            AudioService.onPlaylistExpanded(newPlaylist);

                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;

                            broadcastIntent.putExtra(PLAYLIST_ID,
                                newPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);

                            // The save runs on the same worker thread after the EXPANDED broadcast
                            // and overwrites the status with SAVING and then SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                save(newPlaylist, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }

                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME);

                // This saves the static current playlist. If nothing has been loaded or expanded,
                // save gets null and reports ERROR_SAVING.
                save(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
        final int startId) {

        // This runs on the main thread as each intent arrives, before the intent is queued. A
        // cancel therefore takes effect at once, even while onHandleIntent is busy with earlier
        // work on the worker thread.
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (null != playlistFile) {
                    playlistFile.state = PlaylistFileState.CANCEL_REQUESTED;
                }
                if (null != playlistBuilder) {
                    playlistBuilder.requestCancel();
                }
                // stopSelf ends the service once the queue is empty. The cancel intent is still
                // passed to super below, so it is queued and later reaches onHandleIntent, which
                // ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
