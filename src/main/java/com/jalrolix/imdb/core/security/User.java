/*
 * The one-argument constructor leaves the password null; the role list starts empty and mutable.
 */
package com.jalrolix.imdb.core.security;

import java.util.ArrayList;
import java.util.List;

public class User {
    private final String username;
    private String password;
    private List<String> rolenameList = new ArrayList<>();

    public User(String username) {
        this.username = username;
    }

    public User(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public List<String> getRolenameList() {
        return rolenameList;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to it show through
     * getRolenameList.
     */
    public void setRolenameList(List<String> rolenameList) {
        this.rolenameList = rolenameList;
    }
}
