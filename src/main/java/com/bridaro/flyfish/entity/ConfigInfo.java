package com.bridaro.flyfish.entity;

import java.util.List;

public class ConfigInfo {
    public List<Region> regions;
    /** Null when the server does not offer the share button. */
    public Boolean showad;
    public boolean showinvite;
}
