/*
 * Holds the fields of one server entry from the list JSON, all public.
 */
package com.talsavan.model;

public class Server {
    public String ip, bundleName, ipName, note, typeTxt, priority, config;
    public int type;
}
