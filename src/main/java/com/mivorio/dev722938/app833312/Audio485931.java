/*
 * Sets up the Audio484995 screen for one track set. Each override returns a fixed value, builds a
 * new object, or makes one static call on Audio485931_PlaylistManager, with this screen passed
 * along as the Context where a call takes one. The playlist is kept behind those static calls
 * rather than in the screen, so a new instance of this screen finds the same one.
 */
package com.mivorio.dev722938.app833312;

import android.content.Intent;

/**
 * The Audio485931 screen: Audio484995 with its own playlist manager, tracks, files, title and row
 * layout, and its own track info callbacks (Audio485931$16 to $19).
 */
public class Audio485931 extends Audio484995 {
    @Override
    Class<?> managerClass() {
        return Audio485931_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio485931_PlaylistManager.getPrefix();
    }

    @Override
    Playlist managerPlaylist() {
        // Static access: every instance of this screen sees this playlist, and setManagerPlaylist
        // changes it for all of them.
        return Audio485931_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist newPlaylist) {
        Audio485931_PlaylistManager.setCurrentPlaylist(newPlaylist);
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio485931_PlaylistManager.readStatus(this);
    }

    @Override
    boolean managerIsExpanding() {
        return Audio485931_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean managerIsLoadingOrExpanding() {
        return Audio485931_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean managerIsSavingOrExpanding() {
        return Audio485931_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Intent managerLoadIntent(String filename) {
        return Audio485931_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    int[] trackArrays() {
        // The positions files, titles, descriptions, types carry the meaning here, so keep this
        // order, which every shown screen shares.
        return new int[]{R.array.Audio485931_track_files, R.array.Audio485931_track_titles, R.array.Audio485931_track_descriptions, R.array.Audio485931_track_types};
    }

    @Override
    String playlistFile() {
        // All three names begin with the screen name, which keeps this screen's files and key
        // apart from the others.
        return "Audio485931_playlist.json";
    }

    @Override
    String cacheFile() {
        return "Audio485931_cache.dat";
    }

    @Override
    String playlistKey() {
        return "Audio485931/playlist_0";
    }

    @Override
    int titleRes() {
        return R.string.Audio485931_activity_title;
    }

    @Override
    int rowLayout() {
        return R.layout.audio_list_row_audio485931;
    }

    @Override
    ShoutcastInfoListener newStreamInfoListener(AudioItem infoItem) {
        // Each call creates a new object bound to this screen and, except for the error runnable,
        // to the given item.
        return new Audio485931$16(this, infoItem);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem infoItem) {
        return new Audio485931$17(this, infoItem);
    }

    @Override
    Runnable newNoTagsRunnable(AudioItem infoItem) {
        return new Audio485931$18(this, infoItem);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio485931$19(this);
    }
}
