/*
 * Stand-in for the identity platform's principal class, which can't be had here: a named
 * principal, equal to another of its kind by name.
 */
package com.jaltatia.security.iam;

import java.io.Serializable;
import java.security.Principal;

public class JaltatiaPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public JaltatiaPrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JaltatiaPrincipal && String.valueOf(name).equals(String.valueOf(((JaltatiaPrincipal) other).name));
    }

    @Override
    public int hashCode() {
        return String.valueOf(name).hashCode();
    }

    @Override
    public String toString() {
        return "JaltatiaPrincipal[" + name + "]";
    }
}
