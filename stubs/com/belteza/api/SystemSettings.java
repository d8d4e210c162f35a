package com.belteza.api;

/**
 * Stand-in for the host's system settings: only the edition check. It answers not professional;
 * nothing but a test's own call to setProfessional changes that.
 */
public class SystemSettings {

    private static boolean professional = false;

    public static boolean isProfessional() {
        return professional;
    }

    public static void setProfessional(boolean value) {
        professional = value;
    }
}
