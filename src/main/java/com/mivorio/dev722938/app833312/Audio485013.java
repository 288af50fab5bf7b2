/*
 * Sets up the Audio484995 screen for one track set. Each override returns a fixed value, builds a
 * new object, or makes one static call on Audio485013_PlaylistManager, passing this screen as the
 * Context where the call takes one. The playlist is read and replaced through static calls on the
 * manager class rather than kept in a field here, so it is not tied to one screen instance.
 */
package com.mivorio.dev722938.app833312;

import android.content.Intent;

/**
 * The Audio485013 screen: Audio484995 with its own playlist manager, tracks, files, title and row
 * layout, and its own track info callbacks (Audio485013$16 to $19).
 */
public class Audio485013 extends Audio484995 {
    @Override
    Class<?> managerClass() {
        return Audio485013_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio485013_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist managerPlaylist() {
        // This is a static call, so every instance of this screen reads the same playlist, and
        // setManagerPlaylist replaces it for all of them.
        return Audio485013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist newPlaylist) {
        Audio485013_PlaylistManager.setCurrentPlaylist(newPlaylist);
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio485013_PlaylistManager.readStatus(this);
    }

    @Override
    boolean managerIsExpanding() {
        return Audio485013_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean managerIsLoadingOrExpanding() {
        return Audio485013_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean managerIsSavingOrExpanding() {
        return Audio485013_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Intent managerLoadIntent(String filename) {
        return Audio485013_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    int[] trackArrays() {
        // The ids carry no names, so they are told apart only by position: files, titles,
        // descriptions, types. Every screen shown uses that order.
        return new int[]{R.array.Audio485013_track_files, R.array.Audio485013_track_titles, R.array.Audio485013_track_descriptions, R.array.Audio485013_track_types};
    }

    @Override
    String playlistFile() {
        // The playlist file, cache file and key all start with the screen name, so no two screens
        // shown share one.
        return "Audio485013_playlist.json";
    }

    @Override
    String cacheFile() {
        return "Audio485013_cache.dat";
    }

    @Override
    String playlistKey() {
        return "Audio485013/playlist_0";
    }

    @Override
    int titleRes() {
        return R.string.Audio485013_activity_title;
    }

    @Override
    int rowLayout() {
        return R.layout.audio_list_row_audio485013;
    }

    @Override
    ShoutcastInfoListener newStreamInfoListener(AudioItem infoItem) {
        // Each call makes a new listener that holds this screen and the item it was made for.
        return new Audio485013$16(this, infoItem);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem infoItem) {
        return new Audio485013$17(this, infoItem);
    }

    @Override
    Runnable newNoTagsRunnable(AudioItem infoItem) {
        return new Audio485013$18(this, infoItem);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio485013$19(this);
    }
}
