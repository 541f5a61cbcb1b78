/*
 * Install states of a module, looked up by exact constant name.
 */
package com.selnotro.cube.model;

/**
 * module enum
 */
public enum ModuleType {

    PRE_INSTALLED,
    UNINSTALLED,
    INSTALLED,
    UPDATABLE;

    public static ModuleType returnModuleType(String moduleName) {
        for (ModuleType module : ModuleType.values()) {
            if (module.name().equals(moduleName)) {
                return module;
            }
        }
        // Unmatched, differently cased or null names yield null instead of an exception.
        return null;
    }
}
