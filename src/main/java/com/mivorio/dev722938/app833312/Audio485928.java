/*
 * Sets up the Audio484995 screen for one track set. Each override returns a fixed value, builds a
 * new object, or makes one static call on Audio485928_PlaylistManager, passing this screen as the
 * Context where the call takes one. The current playlist lives behind static manager calls rather
 * than in a field here, so it is not owned by any single screen instance.
 */
package com.mivorio.dev722938.app833312;

import android.content.Intent;

/**
 * The Audio485928 screen: Audio484995 with its own playlist manager, tracks, files, title and row
 * layout, and its own track info callbacks (Audio485928$16 to $19), which show a track's genre.
 */
public class Audio485928 extends Audio484995 {
    @Override
    Class<?> managerClass() {
        return Audio485928_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio485928_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist managerPlaylist() {
        // A static read: every instance of this screen gets the same playlist, and
        // setManagerPlaylist replaces it for all of them.
        return Audio485928_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist newPlaylist) {
        Audio485928_PlaylistManager.setCurrentPlaylist(newPlaylist);
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio485928_PlaylistManager.readStatus(this);
    }

    @Override
    boolean managerIsExpanding() {
        return Audio485928_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean managerIsLoadingOrExpanding() {
        return Audio485928_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean managerIsSavingOrExpanding() {
        return Audio485928_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Intent managerLoadIntent(String filename) {
        return Audio485928_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    int[] trackArrays() {
        // Only position tells these ids apart. The order is files, titles, descriptions, types, as
        // in the other screens.
        return new int[]{R.array.Audio485928_track_files, R.array.Audio485928_track_titles, R.array.Audio485928_track_descriptions, R.array.Audio485928_track_types};
    }

    @Override
    String playlistFile() {
        // These three names start with the screen name, so no screen shown shares a file or key
        // with this one.
        return "Audio485928_playlist.json";
    }

    @Override
    String cacheFile() {
        return "Audio485928_cache.dat";
    }

    @Override
    String playlistKey() {
        return "Audio485928/playlist_0";
    }

    @Override
    int titleRes() {
        return R.string.Audio485928_activity_title;
    }

    @Override
    int rowLayout() {
        return R.layout.audio_list_row_audio485928;
    }

    @Override
    ShoutcastInfoListener newStreamInfoListener(AudioItem infoItem) {
        // Each factory below makes a new object tied to this screen; all but the error runnable
        // are also tied to the item.
        return new Audio485928$16(this, infoItem);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem infoItem) {
        return new Audio485928$17(this, infoItem);
    }

    @Override
    Runnable newNoTagsRunnable(AudioItem infoItem) {
        return new Audio485928$18(this, infoItem);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio485928$19(this);
    }
}
