package com.selnotro.cube.model;

/**
 * Operation type: install, uninstall, upgrade, unzip
 */
public enum OPType {
    /**
     * Declaration order sets ordinal() and values() order, so reordering changes both.
     */
    INSTALL,
    UNINSATLL,
    UPGRADE,
    UNZIP
}
