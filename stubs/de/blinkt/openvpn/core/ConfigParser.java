/* Stand-in for ics-openvpn (de.blinkt.openvpn), which no registry here serves: only the members this app calls. */
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {

    private final HashMap<String, String[]> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        for (String line; (line = lines.readLine()) != null; ) {
            String[] args = line.trim().split("\\s+");
            if (!args[0].isEmpty() && !args[0].startsWith("#") && !args[0].startsWith(";"))
                options.putIfAbsent(args[0], args);
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        // Reads only the first remote line's host and port, while ics-openvpn parses every option
        // and keeps each remote as a connection.
        String[] remote = options.get("remote");
        if (remote == null || remote.length < 2)
            throw new ConfigParseError("No remote in the config");
        VpnProfile profile = new VpnProfile("converted Profile");
        profile.mServerName = remote[1];
        profile.mServerPort = remote.length > 2 ? remote[2] : "1194";
        return profile;
    }

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }
}
