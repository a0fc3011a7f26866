/*
 * Name and password holder sent to and from the backend as JSON; both fields start as empty
 * strings, not null.
 */
package com.belretro.hotspot;

public class User {
    String name                = "";
    String password            = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
