package com.galviren.library.domain;

/**
 * A photo sent in the chat; path is the location the chat row loads the picture from.
 */
public class EnvioFotoInfo {

    private final String path;

    public EnvioFotoInfo(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
