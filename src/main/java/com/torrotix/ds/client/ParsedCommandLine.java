package com.torrotix.ds.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The command line as CommandLineParser splits it. An option's value comes from the command line,
 * else from its environment variable, else from its default; a value set with setOptionValue wins
 * over all of them, null included.
 */
public class ParsedCommandLine {

    private final Map<String, List<String>> options;
    private final Set<ClientCommandFlag> flags;
    private final Map<String, String> env;
    /**
     * Keyed by option name; containsKey tells a stored null from no entry, so setOptionValue(name,
     * null) hides command line, environment and default.
     */
    private final Map<String, String> overrides = new HashMap<String, String>();
    private final String commandName;
    private final String fileName;
    private final boolean readFromInputStream;

    ParsedCommandLine(Map<String, List<String>> options, Set<ClientCommandFlag> flags,
            Map<String, String> env, String commandName, String fileName,
            boolean readFromInputStream) {
        // A shallow copy: the value lists are still those the parser built.
        this.options = new LinkedHashMap<String, List<String>>(options);
        this.flags = new HashSet<ClientCommandFlag>(flags);
        // Kept by reference, not copied.
        this.env = env;
        this.commandName = commandName;
        this.fileName = fileName;
        this.readFromInputStream = readFromInputStream;
    }

    public String getOptionValue(ClientCommandOption option) throws MissingRequiredParameterException {
        return getOptionValue(option.getName(), option.getLabel(), option.getEnvVarName(),
                option.getDefaultValue(), option.isRequired());
    }

    /**
     * Without an environment variable or default, only an override or the command line can supply
     * the value.
     */
    public String getOptionValue(String name, boolean required) throws MissingRequiredParameterException {
        return getOptionValue(name, null, null, null, required);
    }

    /**
     * @param label the name the error message uses for the option; the name when null
     * @throws MissingRequiredParameterException when the option is required and has no value
     */
    public String getOptionValue(String name, String label, String envVarName, String defaultValue,
            boolean required) throws MissingRequiredParameterException {
        String value;
        if (this.overrides.containsKey(name)) {
            value = this.overrides.get(name);
        }
        else if (this.options.containsKey(name)) {
            // The first value wins when the option was repeated; the parser never stores an empty
            // list.
            value = this.options.get(name).get(0);
        }
        else if (envVarName != null && this.env.get(envVarName) != null) {
            value = this.env.get(envVarName);
        }
        else {
            value = defaultValue;
        }
        // A required option with a non-null default never throws.
        if (value == null && required) {
            String message = "Missing required parameter: " + (label != null ? label : name);
            if (envVarName != null) {
                // For example "Missing required parameter: Component (or the environment variable
                // X)".
                message += " (or the environment variable " + envVarName + ")";
            }
            throw new MissingRequiredParameterException(message);
        }
        return value;
    }

    /**
     * @return every value of a repeated option in the order given, or null when it was not given
     */
    public Set<String> getOptionValues(String name, boolean required) throws MissingRequiredParameterException {
        // Reads only the command line; overrides, environment and defaults are not consulted.
        List<String> values = this.options.get(name);
        if (values == null) {
            if (required) {
                throw new MissingRequiredParameterException("Missing required parameter: " + name);
            }
            return null;
        }
        // Duplicates collapse at their first position: "-t a -t b -t a" gives [a, b].
        return new LinkedHashSet<String>(values);
    }

    public void setOptionValue(String name, String value) {
        this.overrides.put(name, value);
    }

    public boolean isFlagSet(ClientCommandFlag flag) {
        return this.flags.contains(flag);
    }

    public String getCommandName() {
        return this.commandName;
    }

    /**
     * @return the file named after the command for its request body or template, or null
     */
    public String getFileName() {
        return this.fileName;
    }

    /**
     * @return true when a lone '-' after the command asks for the body from standard input
     */
    public boolean isReadFromInputStream() {
        return this.readFromInputStream;
    }

    /**
     * @return true when help is asked for or no command is given
     */
    public boolean isPrintHelpAndExit() {
        // A missing command prints help even without the help flag.
        return this.commandName == null || isFlagSet(ClientConfiguration.FLAG_HELP);
    }
}
