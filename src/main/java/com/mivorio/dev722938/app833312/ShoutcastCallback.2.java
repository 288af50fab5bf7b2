package com.mivorio.dev722938.app833312;

final class ShoutcastCallback implements RemoteTrackInfoTask.Callback {
    private final Audio486322 audio;
    private final AudioItem item;

    ShoutcastCallback(Audio486322 a, AudioItem ai) {
        audio = a;
        item = ai;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        Audio486322.access$3300(audio, item, info);
    }

    @Override
    public final void onStatus(String message, int level) {
        // Only levels -3 and -1 update the status message. All other levels are ignored.
        switch (level) {
            case -3:
            case -1:
                audio.statusMessage = message;
                break;
        }
    }
}
