package com.torrotix.ds.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Splits the arguments of udclient [global-args...] [global-flags...] command [args...] [-]
 * [filename]. An argument starting with '-' or '--' is a global flag when ClientConfiguration
 * knows the name, else an option whose value is the next argument. The first bare word is the
 * command; after it a lone '-' reads the body from standard input and a bare word names its file.
 */
public class CommandLineParser {

    public ParsedCommandLine parse(String[] args, Map<String, String> env) {
        Map<String, List<String>> options = new LinkedHashMap<String, List<String>>();
        Set<ClientCommandFlag> flags = new HashSet<ClientCommandFlag>();
        String commandName = null;
        String fileName = null;
        boolean readFromInputStream = false;

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // A lone '-' must be tested before the '-' prefix, or it would become an option with
            // an empty name.
            if (arg.equals("-")) {
                readFromInputStream = true;
            }
            else if (arg.startsWith("-")) {
                // "-name" and "--name" give the same name; only one or two dashes are stripped, so
                // "---x" gives "-x".
                String name = arg.startsWith("--") ? arg.substring(2) : arg.substring(1);
                ClientCommandFlag flag = ClientConfiguration.getFlag(name);
                if (flag != null) {
                    flags.add(flag);
                }
                else if (i + 1 < args.length) {
                    // A repeated option keeps every value in order, and the map keeps options in
                    // first-seen order.
                    List<String> values = options.get(name);
                    if (values == null) {
                        values = new ArrayList<String>();
                        options.put(name, values);
                    }
                    values.add(args[++i]);
                }
                else {
                    // Only an option that is the last argument and not a known flag ends up here.
                    throw new IllegalArgumentException("No value given for the option " + arg);
                }
            }
            else if (commandName == null) {
                commandName = arg;
            }
            else {
                // Each later bare word replaces the file name, so only the last one counts.
                fileName = arg;
            }
        }
        return new ParsedCommandLine(options, flags, env, commandName, fileName, readFromInputStream);
    }
}
