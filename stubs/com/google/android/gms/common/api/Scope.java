/*
 * Stand-in for Google Play services' Scope (not the real library).
 * An OAuth scope a sign-in asks for, named by its URI.
 */
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String uri) {
        if (uri == null || uri.length() == 0) {
            throw new IllegalArgumentException("Scope URI must not be empty");
        }
        this.uri = uri;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Scope && uri.equals(((Scope) other).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri;
    }
}
