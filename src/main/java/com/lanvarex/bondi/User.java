/*
 * One account as the friends and users screens list it: uid, display name, email, profile photo
 * URL and creation time from users/{uid}, plus the presence (online flag and last-seen time) read
 * from users/{uid}/presence. A new User is offline with an unknown (0) last-seen time.
 */
package com.lanvarex.bondi;

public class User {
    private final String uid;
    private final String name;
    private final String email;
    private final String profilePhoto;
    private final long createdAt;
    private boolean online = false;
    private long lastSeen = 0L;

    public User(String uid, String name, String email, String profilePhoto, long createdAt) {
        this.uid = uid;
        this.name = name;
        this.email = email;
        this.profilePhoto = profilePhoto;
        this.createdAt = createdAt;
    }

    public String getUid() { return uid; }
    public String getName() { return name; }
    public String getEmail() { return email; }
    public String getProfilePhoto() { return profilePhoto; }

    public boolean isOnline() { return online; }
    public void setOnline(boolean value) { online = value; }

    public void setLastSeen(long value) { lastSeen = value; }
}
