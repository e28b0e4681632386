package com.torrotix.ds.client;

import com.torrotix.commons.util.StringUtil;

/**
 * A global flag: given as --name or -shortName, it takes no value.
 */
public class ClientCommandFlag {

    private final String name;
    private final String shortName;
    private final String description;

    public ClientCommandFlag(String name, String shortName, String description) {
        this.name = name;
        this.shortName = shortName;
        this.description = description;
    }

    public String getName() {
        return this.name;
    }

    public String getShortName() {
        return this.shortName;
    }

    /**
     * @return one entry for the Global Flags list: the names, then the wrapped description
     */
    public String toHelp() {
        // For example: "--verbose, -v", then the description.
        StringBuilder sb = new StringBuilder();
        sb.append(HelpUtil.INDENT).append("--").append(this.name);
        // A null or empty short name is left out of the help.
        if (!StringUtil.isEmpty(this.shortName)) {
            sb.append(", -").append(this.shortName);
        }
        HelpUtil.appendDescription(sb, this.description);
        return sb.toString();
    }
}
