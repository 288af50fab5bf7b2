/*
 * Sets up the Audio484995 screen for one track set. Each override returns a fixed value, builds a
 * new object, or makes one static call on Audio486322_PlaylistManager, passing this screen as the
 * Context where a call takes one. The playlist is reached only through the manager's static calls,
 * so it is shared rather than per instance. The manager builds its load intent with
 * buildLoadIntent, where the other screens call createLoadIntent.
 */
package com.mivorio.dev722938.app833312;

import android.content.Intent;

/**
 * The Audio486322 screen: Audio484995 with its own playlist manager, tracks, files, title and row
 * layout, and its own track info callbacks (ShoutcastCallback, TrackInfoCallback,
 * ShowEmptyTrackInfo, ShowTrackInfoError).
 */
public class Audio486322 extends Audio484995 {
    @Override
    Class<?> managerClass() {
        return Audio486322_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio486322_PlaylistManager.getPrefix();
    }

    @Override
    Playlist managerPlaylist() {
        // Static, so each instance of this screen reads the same playlist, and setManagerPlaylist
        // replaces it for all of them.
        return Audio486322_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist newPlaylist) {
        Audio486322_PlaylistManager.setCurrentPlaylist(newPlaylist);
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio486322_PlaylistManager.readStatus(this);
    }

    @Override
    boolean managerIsExpanding() {
        return Audio486322_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean managerIsLoadingOrExpanding() {
        return Audio486322_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean managerIsSavingOrExpanding() {
        return Audio486322_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Intent managerLoadIntent(String filename) {
        // This manager's method is buildLoadIntent. It receives this screen and the chosen file
        // name.
        return Audio486322_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    int[] trackArrays() {
        // The array is positional: files, titles, descriptions, types, as every other screen shown
        // orders them.
        return new int[]{R.array.Audio486322_track_files, R.array.Audio486322_track_titles, R.array.Audio486322_track_descriptions, R.array.Audio486322_track_types};
    }

    @Override
    String playlistFile() {
        // The file names and key carry the screen name, so they do not collide with another
        // screen's.
        return "Audio486322_playlist.json";
    }

    @Override
    String cacheFile() {
        return "Audio486322_cache.dat";
    }

    @Override
    String playlistKey() {
        return "Audio486322/playlist_0";
    }

    @Override
    int titleRes() {
        return R.string.Audio486322_activity_title;
    }

    @Override
    int rowLayout() {
        return R.layout.audio_list_row_audio486322;
    }

    @Override
    ShoutcastInfoListener newStreamInfoListener(AudioItem infoItem) {
        // Each call builds a new callback that holds this screen and the item.
        return new ShoutcastCallback(this, infoItem);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem infoItem) {
        return new TrackInfoCallback(this, infoItem);
    }

    @Override
    Runnable newNoTagsRunnable(AudioItem infoItem) {
        return new ShowEmptyTrackInfo(this, infoItem);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new ShowTrackInfoError(this);
    }
}
