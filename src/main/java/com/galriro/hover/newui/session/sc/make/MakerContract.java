/*
 * Declares the calls a maker presenter answers: start making from clips and albums, cancel, and
 * report whether combining is running.
 */
package com.galriro.hover.newui.session.sc.make;

import com.galriro.hover.domain.MediaAlbumInterface;
import com.galriro.hover.domain.VideoClip;

import java.util.List;

public interface MakerContract {

    interface Presenter {
        void cancel();

        void startMaking(List<VideoClip> clips, List<MediaAlbumInterface> albums);

        boolean isCombining();
    }
}
