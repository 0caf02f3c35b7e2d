package com.torrotro.deployit.server.api.util;

public class IdGenerator {

    /** The id of an item named after the last segment of id, placed under parentId. */
    public static String generateId(String parentId, String id) {
        return parentId + "/" + id.substring(id.lastIndexOf('/') + 1);
    }
}
