/*
 * Sets up the Audio484995 screen for one track set. Each override returns a fixed value, builds a
 * new object, or makes one static call on Audio485410_PlaylistManager, passing this screen as the
 * Context where one is taken. This screen also overrides two more hooks than the other screens
 * shown: a track's url takes the place of its description, under an address heading.
 */
package com.mivorio.dev722938.app833312;

import android.content.Intent;

/**
 * The Audio485410 screen: Audio484995 with its own playlist manager, tracks, files, title and row
 * layout, and its own track info callbacks (Audio485410$16 to $19), which show a track's genre.
 */
public class Audio485410 extends Audio484995 {
    @Override
    Class<?> managerClass() {
        return Audio485410_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audio485410_PlaylistManager.getPrefix();
    }

    @Override
    Playlist managerPlaylist() {
        // A static call: all instances of this screen see one current playlist, and
        // setManagerPlaylist swaps it for each of them.
        return Audio485410_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist newPlaylist) {
        Audio485410_PlaylistManager.setCurrentPlaylist(newPlaylist);
    }

    @Override
    PlaylistStatus managerStatus() {
        return Audio485410_PlaylistManager.readStatus(this);
    }

    @Override
    boolean managerIsExpanding() {
        return Audio485410_PlaylistManager.isExpanding(this);
    }

    @Override
    boolean managerIsLoadingOrExpanding() {
        return Audio485410_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean managerIsSavingOrExpanding() {
        return Audio485410_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    Intent managerLoadIntent(String filename) {
        return Audio485410_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    int[] trackArrays() {
        // The order files, titles, descriptions, types matches the other screens, because the
        // array is read by position, not by name.
        return new int[]{R.array.Audio485410_track_files, R.array.Audio485410_track_titles, R.array.Audio485410_track_descriptions, R.array.Audio485410_track_types};
    }

    @Override
    String playlistFile() {
        // Each of these three names is prefixed with the screen name, so this screen's playlist
        // and cache files stay apart from the others.
        return "Audio485410_playlist.json";
    }

    @Override
    String cacheFile() {
        return "Audio485410_cache.dat";
    }

    @Override
    String playlistKey() {
        return "Audio485410/playlist_0";
    }

    @Override
    int titleRes() {
        return R.string.Audio485410_activity_title;
    }

    @Override
    int rowLayout() {
        return R.layout.audio_list_row_audio485410;
    }

    /**
     * This screen shows a track's address where the others show its description.
     */
    @Override
    int descriptionHeading() {
        return R.string.track_info_address;
    }

    @Override
    String itemDescription(AudioItem item) {
        // This returns the track's url to go with the address heading above. Change the two
        // together, or the heading and the text will disagree.
        return item.url;
    }

    @Override
    ShoutcastInfoListener newStreamInfoListener(AudioItem infoItem) {
        // Each of the four factories below builds a fresh object that holds this screen; three of
        // them also hold the item.
        return new Audio485410$16(this, infoItem);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem infoItem) {
        return new Audio485410$17(this, infoItem);
    }

    @Override
    Runnable newNoTagsRunnable(AudioItem infoItem) {
        return new Audio485410$18(this, infoItem);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio485410$19(this);
    }
}
