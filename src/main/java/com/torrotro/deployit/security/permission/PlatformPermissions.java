/*
 * Named permissions for reading items and viewing reports.
 */
package com.torrotro.deployit.security.permission;

public class PlatformPermissions {
    public static final Permission READ = new Permission("read");
    public static final Permission REPORT_VIEW = new Permission("report#view");
}
