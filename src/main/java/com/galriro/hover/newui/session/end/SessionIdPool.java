/*
 * Collects camera session ids grouped by shot mode and remembers, for each mode, when it last
 * received an id. getSessionIds joins the per-mode lists in order of those times, oldest first,
 * into one shared list that is rebuilt on each call. The pool is Parcelable and writes and reads
 * its lists and the time map in one fixed order.
 */
package com.galriro.hover.newui.session.end;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.galriro.core.tutorial.ShotMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionIdPool implements Parcelable {
    /**
     * Initialized here rather than in the no-argument constructor; both constructors leave every
     * list non-null.
     */
    private ArrayList<Long> firstStepIds = new ArrayList<>();
    private ArrayList<Long> groupSelfieIds;
    private ArrayList<Long> birdsEyeIds;
    private ArrayList<Long> runningIds;
    private ArrayList<Long> cyclingIds;
    private ArrayList<Long> orbitIds;
    private ArrayList<Long> spin360Ids;
    private ArrayList<Long> manualIds;
    /**
     * The output buffer of getSessionIds, cleared and refilled on each call. A caller holding the
     * returned list sees it change on the next call.
     */
    private ArrayList<Long> allSessionIds;

    /**
     * Stays null until the first addSessionId; getSessionIds treats that as having no sessions.
     */
    private HashMap<ShotMode, Long> sceneTimestamps;

    public SessionIdPool() {
        this.groupSelfieIds = new ArrayList<>();
        this.birdsEyeIds = new ArrayList<>();
        this.runningIds = new ArrayList<>();
        this.cyclingIds = new ArrayList<>();
        this.orbitIds = new ArrayList<>();
        this.spin360Ids = new ArrayList<>();
        this.manualIds = new ArrayList<>();
        this.allSessionIds = new ArrayList<>();
    }

    public void addSessionId(ShotMode type, long id) {
        Log.d("SessionIdPool", String.format("addSessionId: SceneType=%s session_id=%s", type, id));
        if (sceneTimestamps == null) {
            sceneTimestamps = new HashMap<>();
        }
        // The stamp is refreshed on every add, so adding to a mode again moves it to the end of
        // the order. Example: FirstStep at 100, Orbit at 200 and FirstStep again at 300 put
        // Orbit's ids first, then both FirstStep ids.
        sceneTimestamps.put(type, System.currentTimeMillis());
        switch (type) {
            case FirstStep:
                firstStepIds.add(id);
                return;
            case GroupSelfie:
                groupSelfieIds.add(id);
                return;
            case BirdsEye:
                birdsEyeIds.add(id);
                return;
            case Running:
                this.runningIds.add(id);
                return;
            case Cycling:
                cyclingIds.add(id);
                return;
            case Orbit:
                orbitIds.add(id);
                return;
            case Spin360:
                spin360Ids.add(id);
                return;
            case Manual:
                manualIds.add(id);
                return;
            // The stamp is stored before the switch, so a mode outside the eight listed gets a
            // time but keeps no id.
            default:
        }
    }

    public ArrayList<Long> getFirstStepIds() {
        return firstStepIds;
    }

    public ArrayList<Long> getSessionIds() {
        // Clearing first stops ids from being appended twice across calls.
        allSessionIds.clear();
        ArrayList<ShotMode> sceneSeq = getSceneTypes();
        if (sceneSeq == null) {
            // Before any add, the result is an empty list, not null.
            return allSessionIds;
        }
        // Each mode appears once in the sequence, so its ids are added as one block in the order
        // they were added.
        for (ShotMode type : sceneSeq) {
            switch (type) {
                case FirstStep:
                    allSessionIds.addAll(firstStepIds);
                    break;
                case GroupSelfie:
                    allSessionIds.addAll(groupSelfieIds);
                    break;
                case BirdsEye:
                    allSessionIds.addAll(birdsEyeIds);
                    break;
                case Running:
                    allSessionIds.addAll(runningIds);
                    break;
                case Cycling:
                    allSessionIds.addAll(cyclingIds);
                    break;
                case Orbit:
                    allSessionIds.addAll(orbitIds);
                    break;
                case Spin360:
                    allSessionIds.addAll(spin360Ids);
                    break;
                case Manual:
                    allSessionIds.addAll(manualIds);
                    break;
                default:
                    break;
            }
        }
        return allSessionIds;
    }

    private ArrayList<Map.Entry<ShotMode, Long>> getSortedSceneEntries() {
        if (sceneTimestamps == null) {
            return null;
        }
        // Sorting this copy leaves the map itself untouched.
        ArrayList<Map.Entry<ShotMode, Long>> entryList = new ArrayList<>(sceneTimestamps.entrySet());
        Collections.sort(entryList, new Comparator<Map.Entry<ShotMode, Long>>() {
            @Override
            public int compare(Map.Entry<ShotMode, Long> left, Map.Entry<ShotMode, Long> right) {
                // Sorts ascending by timestamp, earliest mode first. Equal times keep the map's
                // iteration order, because Collections.sort is stable.
                return left.getValue().compareTo(right.getValue());
            }
        });
        return entryList;
    }

    /**
     * 返回执行过的场景（由先至后）
     *
     * @return 场景顺序
     */
    public ArrayList<ShotMode> getSceneTypes() {
        // Returns null before any add, so callers must check.
        ArrayList<Map.Entry<ShotMode, Long>> list = getSortedSceneEntries();
        if (list == null) {
            return null;
        }
        ArrayList<ShotMode> seq = new ArrayList<>();
        for (Map.Entry<ShotMode, Long> entry : list) {
            seq.add(entry.getKey());
        }
        return seq;
    }

    /**
     * Returns the internal list itself, so changes by the caller alter the pool. Modes outside the
     * eight give null.
     */
    public List<Long> getIdsForScene(ShotMode type) {
        ArrayList<Long> ids = null;
        switch (type) {
            case FirstStep:
                ids = this.firstStepIds;
                break;
            case GroupSelfie:
                ids = this.groupSelfieIds;
                break;
            case BirdsEye:
                ids = this.birdsEyeIds;
                break;
            case Running:
                ids = runningIds;
                break;
            case Cycling:
                ids = cyclingIds;
                break;
            case Orbit:
                ids = orbitIds;
                break;
            case Spin360:
                ids = spin360Ids;
                break;
            case Manual:
                ids = manualIds;
                break;
            default:
        }
        return ids;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read constructor must consume these in exactly this order; adding a field means
        // changing both places.
        dest.writeList(this.firstStepIds);
        dest.writeList(this.groupSelfieIds);
        dest.writeList(this.birdsEyeIds);
        dest.writeList(this.runningIds);
        dest.writeList(this.cyclingIds);
        dest.writeList(this.orbitIds);
        dest.writeList(this.spin360Ids);
        dest.writeList(this.manualIds);
        // The buffer is written too, so a restored pool holds it until the next getSessionIds call
        // rebuilds it.
        dest.writeList(this.allSessionIds);
        // The map is written as a Serializable and may be null; the read side casts it back
        // unchecked.
        dest.writeSerializable(this.sceneTimestamps);
    }

    /**
     * Each list is created empty before reading, because readList fills an existing list.
     */
    protected SessionIdPool(Parcel in) {
        this.firstStepIds = new ArrayList<>();
        in.readList(this.firstStepIds, Long.class.getClassLoader());
        this.groupSelfieIds = new ArrayList<>();
        in.readList(this.groupSelfieIds, Long.class.getClassLoader());
        this.birdsEyeIds = new ArrayList<>();
        in.readList(this.birdsEyeIds, Long.class.getClassLoader());
        this.runningIds = new ArrayList<>();
        in.readList(this.runningIds, Long.class.getClassLoader());
        this.cyclingIds = new ArrayList<>();
        in.readList(this.cyclingIds, Long.class.getClassLoader());
        this.orbitIds = new ArrayList<>();
        in.readList(this.orbitIds, Long.class.getClassLoader());
        this.spin360Ids = new ArrayList<>();
        in.readList(this.spin360Ids, Long.class.getClassLoader());
        this.manualIds = new ArrayList<>();
        in.readList(this.manualIds, Long.class.getClassLoader());
        this.allSessionIds = new ArrayList<>();
        in.readList(this.allSessionIds, Long.class.getClassLoader());
        this.sceneTimestamps = (HashMap<ShotMode, Long>) in.readSerializable();
    }

    /**
     * Parcelable requires this static CREATOR, which rebuilds a pool through the protected
     * constructor.
     */
    public static final Creator<SessionIdPool> CREATOR = new Creator<SessionIdPool>() {
        @Override
        public SessionIdPool createFromParcel(Parcel source) {
            return new SessionIdPool(source);
        }

        @Override
        public SessionIdPool[] newArray(int size) {
            return new SessionIdPool[size];
        }
    };

}
