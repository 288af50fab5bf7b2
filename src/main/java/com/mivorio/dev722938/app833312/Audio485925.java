/*
 * Sets up the Audio484995 screen for one track set. Each override returns a fixed value, builds a
 * new object, or makes one static call on Audio485925_PlaylistManager, handing this screen over as
 * the Context where the call needs one. Here the manager's calls are getPrefix, getPlaylist,
 * setPlaylist and getStatus, and the callbacks have plain class names rather than numbered ones.
 */
package com.mivorio.dev722938.app833312;

import android.content.Intent;

/**
 * The Audio485925 screen: Audio484995 with its own playlist manager, tracks, files, title and row
 * layout, and its own track info callbacks (StreamInfoCallback, TrackInfoCallback,
 * ShowTrackInfoTask, TrackInfoErrorTask).
 */
public class Audio485925 extends Audio484995 {
    @Override
    Class<?> managerClass() {
        return Audio485925_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio485925_PlaylistManager.getPrefix();
    }

    @Override
    Playlist managerPlaylist() {
        // Static access: the playlist belongs to the manager class, so every instance of this
        // screen reads and, through setManagerPlaylist, replaces the same one.
        return Audio485925_PlaylistManager.getPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist newPlaylist) {
        Audio485925_PlaylistManager.setPlaylist(newPlaylist);
    }

    @Override
    PlaylistStatus managerStatus() {
        // Most screens call readStatus at this point; this manager offers getStatus.
        return Audio485925_PlaylistManager.getStatus(this);
    }

    @Override
    boolean managerIsExpanding() {
        return Audio485925_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean managerIsLoadingOrExpanding() {
        return Audio485925_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean managerIsSavingOrExpanding() {
        return Audio485925_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Intent managerLoadIntent(String filename) {
        return Audio485925_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    int[] trackArrays() {
        // The array is positional: files, titles, descriptions, types, in the same order as every
        // other screen.
        return new int[]{R.array.Audio485925_track_files, R.array.Audio485925_track_titles, R.array.Audio485925_track_descriptions, R.array.Audio485925_track_types};
    }

    @Override
    String playlistFile() {
        // The playlist file, cache file and key are named after the screen, so they cannot clash
        // with another screen's.
        return "Audio485925_playlist.json";
    }

    @Override
    String cacheFile() {
        return "Audio485925_cache.dat";
    }

    @Override
    String playlistKey() {
        return "Audio485925/playlist_0";
    }

    @Override
    int titleRes() {
        return R.string.Audio485925_activity_title;
    }

    @Override
    int rowLayout() {
        return R.layout.audio_list_row_audio485925;
    }

    @Override
    ShoutcastInfoListener newStreamInfoListener(AudioItem infoItem) {
        // A new callback on each call, holding this screen and the item passed in.
        return new StreamInfoCallback(this, infoItem);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem infoItem) {
        return new TrackInfoCallback(this, infoItem);
    }

    @Override
    Runnable newNoTagsRunnable(AudioItem infoItem) {
        return new ShowTrackInfoTask(this, infoItem);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new TrackInfoErrorTask(this);
    }
}
