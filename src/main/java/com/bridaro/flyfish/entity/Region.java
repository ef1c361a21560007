package com.bridaro.flyfish.entity;

import java.io.Serializable;

public class Region implements Serializable {
    public String name;
    /** Dialling prefix such as "+86". */
    public String code;
}
