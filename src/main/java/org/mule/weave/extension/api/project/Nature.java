package org.mule.weave.extension.api.project;

/**
 * Project natures are plain strings; the same name always gives the same nature.
 */
public class Nature {

    public static final String DW_NATURE_PROJECT = nature("DW");

    private Nature() {
    }

    public static String nature(String name) {
        return "nature." + name;
    }
}
