package com.mivorio.dev130378.app172387;

final class Radio6129_ShoutcastListener implements StreamInfoTask.ResultListener {
    final Radio6129 owner;

    final AudioItem val$item;

    Radio6129_ShoutcastListener(Radio6129 radio6129, AudioItem audioitem) {
        super();
        owner = radio6129;
        val$item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        // Passes the captured item along with the result to showTrackInfo.
        owner.showTrackInfo(val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Codes -1 and -3 store the message in owner.lastBadHtml. Code -2 and any other code are
        // ignored.
        switch (i) {
            case -1:
            case -3:
                owner.lastBadHtml = s;
                break;
            case -2:
            default:
                break;
        }
    }
}
