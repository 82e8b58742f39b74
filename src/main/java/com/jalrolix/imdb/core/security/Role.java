/*
 * Holds a role name and a mutable list of privilege strings as a plain bean. The no-argument and
 * name-only constructors start with a fresh empty ArrayList. The two-argument constructor and
 * setPrivilegeList keep the caller's list reference itself, so later changes to that list show up
 * here.
 */
package com.jalrolix.imdb.core.security;

import java.util.ArrayList;
import java.util.List;

public class Role {
  private String rolename;
  private List<String> privilegeList;

  public Role() {
    privilegeList = new ArrayList<>();
  }

  public Role(String rolename) {
    this.rolename = rolename;
    this.privilegeList = new ArrayList<>();
  }

  public Role(String rolename, List<String> privilegeList) {
    this.rolename = rolename;
    this.privilegeList = privilegeList;
  }

  public String getRolename() {
    return rolename;
  }

  public void setRolename(String rolename) {
    this.rolename = rolename;
  }

  public List<String> getPrivilegeList() {
    return privilegeList;
  }

  public void setPrivilegeList(List<String> privilegeList) {
    this.privilegeList = privilegeList;
  }

  @Override
  public String toString() {
    // Example output: Role{rolename='admin', privilegeList=[read, write]}.
    return "Role{" +
        "rolename='" + rolename + '\'' +
        ", privilegeList=" + privilegeList +
        '}';
  }
}
