/*
 * Flattens album sessions into one list of media, stamping each item with its session's scene and
 * session IDs and its group's ID. The Flowable methods wrap the same work so it runs on RxJava's
 * io scheduler when subscribed. Media objects are changed in place, so the returned list holds the
 * same objects the sessions hold.
 */
package com.galriro.hover.newui.mapper;

import android.support.annotation.NonNull;

import com.galriro.core.db.entity.DbAlbumMedia;
import com.galriro.core.network.response.HoverSession;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class SessionMediaMapper {

    public static Flowable<List<DbAlbumMedia>> convertSessions(List<HoverSession> sessions) {
        // Flowable.just rejects null in RxJava 2, so sessions must be non-null; the map step runs
        // again on each subscription.
        return Flowable.just(sessions)
                .subscribeOn(Schedulers.io())
                .map(hoverSessions -> flattenSessions(hoverSessions));
    }

    @NonNull
    public static List<DbAlbumMedia> flattenSessions(List<HoverSession> sessions) {
        List<DbAlbumMedia> medias = new ArrayList<>();
        // Output keeps input order: session by session, group by group, then media in group order.
        // An empty session list gives an empty list.
        for(HoverSession session : sessions){
            int sceneId = session.getScene_id();
            long sessionId = session.getSession_id();
            List<HoverSession.Groups> groups = session.getGroups();
            for(int i = 0; i < groups.size(); i++){
                int groupId = groups.get(i).getGroup_id();
                for (DbAlbumMedia media : groups.get(i).getMedia()) {
                    media.setSceneId(sceneId);
                    media.setSessionId(sessionId);
                    media.setGroupId(groupId);
                    medias.add(media);
                }
            }
        }
        return medias;
    }

    /**
     * The same flattening for a single session, returned as an ArrayList.
     */
    public static Flowable<ArrayList<DbAlbumMedia>> convertSession(HoverSession session) {
        return Flowable.just(session)
                .subscribeOn(Schedulers.io())
                .map(hoverSession -> {
                    ArrayList<DbAlbumMedia> medias = new ArrayList<>();
                    int sceneId = hoverSession.getScene_id();
                    long sessionId = hoverSession.getSession_id();
                    List<HoverSession.Groups> groups = hoverSession.getGroups();
                    for(int i = 0; i < groups.size(); i++){
                        int groupId = groups.get(i).getGroup_id();
                        for (DbAlbumMedia media : groups.get(i).getMedia()) {
                            media.setSceneId(sceneId);
                            media.setSessionId(sessionId);
                            media.setGroupId(groupId);
                            medias.add(media);
                        }
                    }
                    return medias;
                });
    }
}
