package com.torrotix.ds.client;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * An option given as --name value. Its value may also come from an environment variable or a
 * default. A QUERY option becomes a query parameter of the request; a PATH option fills a {name}
 * placeholder of the command's URL.
 */
public class ClientCommandOption {

    public enum ParamType {
        QUERY,
        PATH
    }

    /**
     * Reads a param element of the resource description: its name, style, required and default
     * attributes, and its doc as the description.
     */
    public static ClientCommandOption fromXML(Element param) {
        // A missing attribute reads as "", as DOM getAttribute defines it.
        String name = param.getAttribute("name");
        // Any style other than "query", or a missing style, gives PATH.
        ParamType type = "query".equals(param.getAttribute("style")) ? ParamType.QUERY : ParamType.PATH;
        // A missing or non-"true" value gives false. "TRUE" in any case gives true.
        boolean required = Boolean.parseBoolean(param.getAttribute("required"));
        // A blank default is stored as null, so no default appears in the help.
        String defaultValue = StringUtil.trimToNull(param.getAttribute("default"));
        String description = null;
        Element doc = DOMUtils.getFirstChild(param, "doc");
        if (doc != null) {
            // Without a doc child, the description stays null.
            description = doc.getTextContent().trim();
        }
        // The label is the name itself, and there is no environment variable.
        return new ClientCommandOption(name, name, null, description, required, defaultValue, type);
    }

    private final String name;
    private final String label;
    private final String envVarName;
    private final String description;
    private final boolean required;
    private final String defaultValue;
    private final ParamType paramType;

    public ClientCommandOption(String name, String label, String envVarName, String description,
            boolean required, String defaultValue, ParamType paramType) {
        this.name = name;
        this.label = label;
        this.envVarName = envVarName;
        this.description = description;
        this.required = required;
        this.defaultValue = defaultValue;
        this.paramType = paramType;
    }

    public String getName() {
        return this.name;
    }

    public String getLabel() {
        return this.label;
    }

    public String getEnvVarName() {
        return this.envVarName;
    }

    public boolean isRequired() {
        return this.required;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public ParamType getParamType() {
        return this.paramType;
    }

    /**
     * @return one entry for the OPTIONS and Global Args lists: the name, the environment variable,
     * required or optional, the default, then the wrapped description
     */
    public String toHelp() {
        StringBuilder sb = new StringBuilder();
        // For example: "--version (env V) [Required] [Default: 1]", then the description.
        sb.append(HelpUtil.INDENT).append("--").append(this.name);
        if (!StringUtil.isEmpty(this.envVarName)) {
            sb.append(" (env ").append(this.envVarName).append(")");
        }
        sb.append(this.required ? " [Required]" : " [Optional]");
        // An empty but non-null default is still shown, as "[Default: ]".
        if (this.defaultValue != null) {
            sb.append(" [Default: ").append(this.defaultValue).append("]");
        }
        HelpUtil.appendDescription(sb, this.description);
        return sb.toString();
    }
}
