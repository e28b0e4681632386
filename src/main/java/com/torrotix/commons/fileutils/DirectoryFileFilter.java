package com.torrotix.commons.fileutils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Accepts the files under a base directory whose path relative to it, with '/' separators,
 * matches an include Ant pattern and no exclude pattern. With no include pattern every path is
 * included. In a pattern '*' matches any characters within one path element, '?' one character,
 * '**' any number of elements, and a pattern ending in '/' means that directory and all below it.
 */
public class DirectoryFileFilter implements FileFilter {

    /**
     * @return a new filter with no patterns; callers add their patterns to it
     */
    public static DirectoryFileFilter getFilter(File baseDir) {
        // Each call returns a separate filter, so patterns added to one never reach another.
        return new DirectoryFileFilter(baseDir);
    }

    private final File baseDir;
    private final List<String> includes = new ArrayList<String>();
    private final List<String> excludes = new ArrayList<String>();

    private DirectoryFileFilter(File baseDir) {
        // The base is kept absolute because accept compares it with the absolute path of each
        // file.
        this.baseDir = baseDir.getAbsoluteFile();
    }

    public File getBaseDir() {
        return this.baseDir;
    }

    public void addIncludes(String[] patterns) {
        this.includes.addAll(Arrays.asList(patterns));
    }

    public void addExcludes(String[] patterns) {
        this.excludes.addAll(Arrays.asList(patterns));
    }

    public String[] getIncludes() {
        return this.includes.toArray(new String[0]);
    }

    public String[] getExcludes() {
        return this.excludes.toArray(new String[0]);
    }

    @Override
    public boolean accept(File file) {
        String base = this.baseDir.getPath();
        String path = file.getAbsolutePath();
        // The separator is required so a sibling such as "/a/bc" is not taken as lying under
        // "/a/b". The base directory itself is rejected too.
        if (!path.startsWith(base + File.separator)) {
            return false;
        }
        // The +1 skips the separator after the base. For example, "/a/b/src/X.java" under "/a/b"
        // gives "src/X.java".
        String relative = path.substring(base.length() + 1).replace(File.separatorChar, '/');
        // An exclude match always wins over an include match.
        return (this.includes.isEmpty() || matchesAny(this.includes, relative))
                && !matchesAny(this.excludes, relative);
    }

    private static boolean matchesAny(List<String> patterns, String path) {
        for (String pattern : patterns) {
            if (matchPath(pattern, path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches a '/' separated path against an Ant pattern, element by element.
     */
    private static boolean matchPath(String pattern, String path) {
        pattern = pattern.replace('\\', '/');
        if (pattern.endsWith("/")) {
            pattern += "**";
        }
        return matchElements(split(pattern), 0, split(path), 0);
    }

    /**
     * Empty elements are dropped, so "a//b" and "/a/b" split like "a/b", and an empty string gives
     * no elements.
     */
    private static String[] split(String path) {
        List<String> parts = new ArrayList<String>();
        for (String part : path.split("/")) {
            if (part.length() > 0) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[0]);
    }

    private static boolean matchElements(String[] pattern, int p, String[] path, int i) {
        // A used-up pattern matches only a path that is used up as well.
        if (p == pattern.length) {
            return i == path.length;
        }
        if (pattern[p].equals("**")) {
            // '**' takes zero or more elements: try each split point.
            for (int k = i; k <= path.length; k++) {
                if (matchElements(pattern, p + 1, path, k)) {
                    return true;
                }
            }
            return false;
        }
        // Any other pattern element must match exactly one path element.
        return i < path.length && matchName(pattern[p], 0, path[i], 0)
                && matchElements(pattern, p + 1, path, i + 1);
    }

    /**
     * Within one element, '*' tries every length from zero up. For example, "*.java" matches
     * "A.java" and ".java".
     */
    private static boolean matchName(String pattern, int p, String name, int i) {
        if (p == pattern.length()) {
            return i == name.length();
        }
        char c = pattern.charAt(p);
        if (c == '*') {
            for (int k = i; k <= name.length(); k++) {
                if (matchName(pattern, p + 1, name, k)) {
                    return true;
                }
            }
            return false;
        }
        // '?' takes exactly one character, so "?.txt" does not match ".txt".
        return i < name.length() && (c == '?' || c == name.charAt(i))
                && matchName(pattern, p + 1, name, i + 1);
    }
}
