/*
 * Holds a dotted numeric version string and orders versions part by part as integers, so 1.10 is
 * newer than 1.9 and 1.0 equals 1. The constructor rejects null and anything other than digits
 * separated by single dots, and compareTo, equals and hashCode split the string again on each
 * call.
 */
package com.bellatra.pet;

/** This class represents a software version. Versions are comparable. */
public class Version implements Comparable<Version> {

    private String mVersion;

    public final String get() {
        return this.mVersion;
    }

    public Version(String version) {
        if(version == null)
            throw new IllegalArgumentException("Version can not be null");
        // For example "1.2.3" passes, while "1..2", "1.", "v1" and "" are rejected.
        if(!version.matches("[0-9]+(\\.[0-9]+)*"))
            throw new IllegalArgumentException("Invalid version format");
        this.mVersion = version;
    }

    @Override
    public int compareTo(Version that) {

        // A null version counts as older than any version.
        if(that == null)
            return 1;

        String[] thisParts = this.get().split("\\.");
        String[] thatParts = that.get().split("\\.");

        int maxLength = Math.max(thisParts.length, thatParts.length);

        for(int i = 0; i < maxLength; i++) {
            int thisPart = i < thisParts.length ?
                    Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ?
                    Integer.parseInt(thatParts[i]) : 0;
            if(thisPart < thatPart)
                return -1;
            if(thisPart > thatPart)
                return 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object that) {

        if(this == that)
            return true;
        if(that == null)
            return false;
        // The exact class check means an instance of a subclass never equals a Version.
        if(this.getClass() != that.getClass())
            return false;

        return this.compareTo((Version) that) == 0;
    }

    /**
     * Parts are taken from the last one back, so trailing zero parts add nothing and versions
     * that are equal hash alike.
     */
    @Override
    public int hashCode() {
        String[] parts = this.get().split("\\.");
        int hash = 0;
        // For 1.2.0 the loop sees 0, 2, 1 and hash goes 0, 2, 63, the same result as for 1.2.
        for(int i = parts.length - 1; i >= 0; i--)
            hash = 31 * hash + Integer.parseInt(parts[i]);
        return hash;
    }
}
