/*
 * Holds the role names returned for a user and can turn them into a User object.
 */
package com.jalrolix.imdb.core.security;

import java.util.ArrayList;
import java.util.List;

public class ReadUserResponse {
    private List<String> roleNameList;

    /**
     * The default constructor starts with an empty, mutable list.
     */
    public ReadUserResponse() {
        this.roleNameList = new ArrayList<String>();
    }

    public ReadUserResponse(List<String> roleNameList) {
        this.roleNameList = roleNameList;
    }

    public List<String> getRoleNameList() {
        return roleNameList;
    }

    public void setRoleNameList(List<String> roleNameList) {
        this.roleNameList = roleNameList;
    }

    public User getUser(String username) {
        // Builds the User from the given name and the stored role names.
        User user = new User(username);
        user.setRolenameList(this.roleNameList);
        return user;
    }

    @Override
    public String toString() {
        return "ReadUserResponse{" +
                "roleNameList=" + roleNameList +
                '}';
    }
}
