package com.galnorel.samam.model.profile;

/**
 * The stored user (preference USER). A new Profile holds an empty User.
 */
public class Profile {

    private User user = new User();

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
