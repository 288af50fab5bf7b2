/*
 * Sets up the Audio484995 screen for one track set. Each override returns a fixed value, builds a
 * new object, or makes one static call on Audio486298_PlaylistManager, passing this screen as the
 * Context where one is taken. This manager answers getStatus, isLoading and isSaving where most
 * screens call readStatus, isLoadingOrExpanding and isSavingOrExpanding.
 */
package com.mivorio.dev722938.app833312;

import android.content.Intent;

/**
 * The Audio486298 screen: Audio484995 with its own playlist manager, tracks, files, title and row
 * layout, and its own track info callbacks (Audio486298$16 to $19).
 */
public class Audio486298 extends Audio484995 {
    @Override
    Class<?> managerClass() {
        return Audio486298_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio486298_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist managerPlaylist() {
        // A static call: the playlist is shared by every instance of this screen and replaced for
        // all of them by setManagerPlaylist.
        return Audio486298_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist newPlaylist) {
        Audio486298_PlaylistManager.setCurrentPlaylist(newPlaylist);
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio486298_PlaylistManager.getStatus(this);
    }

    @Override
    boolean managerIsExpanding() {
        return Audio486298_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean managerIsLoadingOrExpanding() {
        // This forwards to isLoading, unlike most screens, which call isLoadingOrExpanding on
        // their manager here.
        return Audio486298_PlaylistManager.isLoading(this);
    }

    @Override
    boolean managerIsSavingOrExpanding() {
        // This forwards to isSaving, unlike most screens, which call isSavingOrExpanding here.
        return Audio486298_PlaylistManager.isSaving(this);
    }

    @Override
    Intent managerLoadIntent(String filename) {
        return Audio486298_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    int[] trackArrays() {
        // This is read by position, in the order files, titles, descriptions, types.
        return new int[]{R.array.Audio486298_track_files, R.array.Audio486298_track_titles, R.array.Audio486298_track_descriptions, R.array.Audio486298_track_types};
    }

    @Override
    String playlistFile() {
        // The screen name prefixes all three, so no file or key is shared with another screen.
        return "Audio486298_playlist.json";
    }

    @Override
    String cacheFile() {
        return "Audio486298_cache.dat";
    }

    @Override
    String playlistKey() {
        return "Audio486298/playlist_0";
    }

    @Override
    int titleRes() {
        return R.string.Audio486298_activity_title;
    }

    @Override
    int rowLayout() {
        return R.layout.audio_list_row_audio486298;
    }

    @Override
    ShoutcastInfoListener newStreamInfoListener(AudioItem infoItem) {
        // Each call builds a new object bound to this screen.
        return new Audio486298$16(this, infoItem);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem infoItem) {
        return new Audio486298$17(this, infoItem);
    }

    @Override
    Runnable newNoTagsRunnable(AudioItem infoItem) {
        return new Audio486298$18(this, infoItem);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio486298$19(this);
    }
}
