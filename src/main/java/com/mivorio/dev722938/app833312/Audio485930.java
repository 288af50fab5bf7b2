/*
 * Sets up the Audio484995 screen for one track set. Each override returns a fixed value, builds a
 * new object, or makes one static call on Audio485930_PlaylistManager, passing this screen as the
 * Context where needed. Its manager uses getPrefix and getLoadedPlaylist where some other screens
 * call getActionPrefix or getCurrentPlaylist. The playlist is held behind the manager's static
 * calls, not in this class.
 */
package com.mivorio.dev722938.app833312;

import android.content.Intent;

/**
 * The Audio485930 screen: Audio484995 with its own playlist manager, tracks, files, title and row
 * layout, and its own track info callbacks (Audio485930$16 to $19).
 */
public class Audio485930 extends Audio484995 {
    @Override
    Class<?> managerClass() {
        return Audio485930_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio485930_PlaylistManager.getPrefix();
    }

    @Override
    Playlist managerPlaylist() {
        // Static, so all instances of this screen share the loaded playlist, and
        // setManagerPlaylist replaces it for each of them.
        return Audio485930_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist newPlaylist) {
        Audio485930_PlaylistManager.setLoadedPlaylist(newPlaylist);
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio485930_PlaylistManager.readStatus(this);
    }

    @Override
    boolean managerIsExpanding() {
        return Audio485930_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean managerIsLoadingOrExpanding() {
        return Audio485930_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean managerIsSavingOrExpanding() {
        return Audio485930_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Intent managerLoadIntent(String filename) {
        return Audio485930_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    int[] trackArrays() {
        // These are positional: files, titles, descriptions, types. Keep the order the other
        // screens use.
        return new int[]{R.array.Audio485930_track_files, R.array.Audio485930_track_titles, R.array.Audio485930_track_descriptions, R.array.Audio485930_track_types};
    }

    @Override
    String playlistFile() {
        // The playlist file, cache file and key are prefixed with this screen's name, so they stay
        // distinct from the other screens'.
        return "Audio485930_playlist.json";
    }

    @Override
    String cacheFile() {
        return "Audio485930_cache.dat";
    }

    @Override
    String playlistKey() {
        return "Audio485930/playlist_0";
    }

    @Override
    int titleRes() {
        return R.string.Audio485930_activity_title;
    }

    @Override
    int rowLayout() {
        return R.layout.audio_list_row_audio485930;
    }

    @Override
    ShoutcastInfoListener newStreamInfoListener(AudioItem infoItem) {
        // Each call returns a new listener holding this screen and the item it describes.
        return new Audio485930$16(this, infoItem);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem infoItem) {
        return new Audio485930$17(this, infoItem);
    }

    @Override
    Runnable newNoTagsRunnable(AudioItem infoItem) {
        return new Audio485930$18(this, infoItem);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio485930$19(this);
    }
}
