/*
 * Holds a status, a timestamp and a priority under a nullable id, plus a transient DbSession and
 * the session DAO taken from it. Two instances compare equal when status and timestamp match,
 * whatever their id or priority.
 */
package com.galriro.core.db.entity;

public class Session {

    private Long id;
    private int status;
    private long timestamp;
    /**
     * These defaults apply only through the no-argument constructor and the four-argument one. The
     * four-argument constructor overwrites priority, while enabled stays true either way.
     */
    private int priority = 0;
    private boolean enabled = true;

    private transient DbSession daoSession;

    private transient DbSessionDao myDao;

    public Session(Long id, int status, long timestamp, int priority) {
        this.id = id;
        this.status = status;
        this.timestamp = timestamp;
        this.priority = priority;
    }

    public Session() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Equality ignores id, priority and enabled, so two stored rows with different ids but the
     * same status and timestamp are equal and collapse to one entry in a HashSet.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Session)) {
            return false;
        }
        Session session = (Session) o;

        if (this.status != session.status) {
            return false;
        }
        return this.timestamp == session.timestamp;
    }

    @Override
    public int hashCode() {
        int result = this.status;
        // Folds the 64-bit timestamp into 32 bits with an XOR of its halves. For status 2 and
        // timestamp 1 the result is 31 × 2 + 1 = 63.
        result = 31 * result + (int) (this.timestamp ^ (this.timestamp >>> 32));
        return result;
    }

    public void setSession(DbSession session) {
        this.daoSession = session;
        // Passing null detaches the entity by clearing both the session and the DAO reference.
        myDao = session != null ? session.getSessionDao() : null;
    }
}
