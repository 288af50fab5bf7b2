/*
 * Sets up the Audio484995 screen for one track set. Each override returns a fixed value, builds a
 * new object, or makes one static call on Audio485031_PlaylistManager, passing this screen where a
 * Context is taken. This manager names its calls differently from most: getPackagePrefix,
 * getLoadedPlaylist, isLoading and isSaving stand where other screens call other names.
 */
package com.mivorio.dev722938.app833312;

import android.content.Intent;

/**
 * The Audio485031 screen: Audio484995 with its own playlist manager, tracks, files, title and row
 * layout, and its own track info callbacks (Audio485031DownloadCallback,
 * Audio485031TrackInfoCallback, Audio485031ShowInfoRunnable, Audio485031ErrorRunnable).
 */
public class Audio485031 extends Audio484995 {
    @Override
    Class<?> managerClass() {
        return Audio485031_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio485031_PlaylistManager.getPackagePrefix();
    }

    @Override
    Playlist managerPlaylist() {
        // This is a static call, so the loaded playlist is shared by every instance of this screen
        // and replaced for all of them by setManagerPlaylist.
        return Audio485031_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist newPlaylist) {
        Audio485031_PlaylistManager.setLoadedPlaylist(newPlaylist);
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio485031_PlaylistManager.readStatus(this);
    }

    @Override
    boolean managerIsExpanding() {
        return Audio485031_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean managerIsLoadingOrExpanding() {
        // This forwards to isLoading. Most other screens call isLoadingOrExpanding on their
        // manager at this point.
        return Audio485031_PlaylistManager.isLoading(this);
    }

    @Override
    boolean managerIsSavingOrExpanding() {
        // This forwards to isSaving. Most other screens call isSavingOrExpanding here.
        return Audio485031_PlaylistManager.isSaving(this);
    }

    @Override
    Intent managerLoadIntent(String filename) {
        return Audio485031_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    int[] trackArrays() {
        // The positions are fixed as files, titles, descriptions, types, the same order the other
        // screens use.
        return new int[]{R.array.Audio485031_track_files, R.array.Audio485031_track_titles, R.array.Audio485031_track_descriptions, R.array.Audio485031_track_types};
    }

    @Override
    String playlistFile() {
        // The names begin with the screen name, so they differ from every other screen shown.
        return "Audio485031_playlist.json";
    }

    @Override
    String cacheFile() {
        return "Audio485031_cache.dat";
    }

    @Override
    String playlistKey() {
        return "Audio485031/playlist_0";
    }

    @Override
    int titleRes() {
        return R.string.Audio485031_activity_title;
    }

    @Override
    int rowLayout() {
        return R.layout.audio_list_row_audio485031;
    }

    @Override
    ShoutcastInfoListener newStreamInfoListener(AudioItem infoItem) {
        // Each call builds a new callback bound to this screen and the given item.
        return new Audio485031DownloadCallback(this, infoItem);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem infoItem) {
        return new Audio485031TrackInfoCallback(this, infoItem);
    }

    @Override
    Runnable newNoTagsRunnable(AudioItem infoItem) {
        return new Audio485031ShowInfoRunnable(this, infoItem);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio485031ErrorRunnable(this);
    }
}
