/*
 * Keeps one process-wide instance, which load() replaces. Before load() runs, the instance points
 * at conf with no properties, so every getter returns its default. readProperties and getConfFile
 * resolve other file names against the same folder. Each getter parses its value on every call, so
 * a malformed value fails only when that setting is read.
 */
package com.torrotro.deployit;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The settings of conf/deployit.conf, and the configuration folder the other files are read from.
 */
public class ServerConfiguration {

    private static ServerConfiguration instance = new ServerConfiguration(new File("conf"), new Properties());

    private final File confDir;
    private final Properties properties;

    private ServerConfiguration(File confDir, Properties properties) {
        this.confDir = confDir;
        this.properties = properties;
    }

    /**
     * The static instance is assigned before the file is read. If deployit.conf is missing or
     * unreadable, the UncheckedIOException leaves an instance with no properties in place.
     */
    public static ServerConfiguration load(File confDir) {
        instance = new ServerConfiguration(confDir, new Properties());
        instance.properties.putAll(instance.readProperties("deployit.conf"));
        return instance;
    }

    public Properties readProperties(String name) {
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(getConfFile(name))) {
            properties.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    public static ServerConfiguration getInstance() {
        return instance;
    }

    public File getConfFile(String name) {
        return new File(confDir, name);
    }

    /**
     * A value that is not a number throws NumberFormatException at the moment the port is read.
     */
    public int getHttpPort() {
        return Integer.parseInt(properties.getProperty("http.port", "4516"));
    }

    /**
     * An absent key means true, but any present value other than a case-insensitive "true" reads
     * as false.
     */
    public boolean isServerResolveApplicationDependencies() {
        return Boolean.parseBoolean(properties.getProperty("server.resolve.application.dependencies", "true"));
    }

    /**
     * A relative work.dir resolves against the process's working directory, not against the
     * configuration folder.
     */
    public File getWorkDir() {
        return new File(properties.getProperty("work.dir", "work"));
    }

    public String getPassphrase() {
        return properties.getProperty("repository.passphrase", "");
    }
}
