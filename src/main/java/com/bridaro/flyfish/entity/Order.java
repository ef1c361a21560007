package com.bridaro.flyfish.entity;

public class Order {
    public String traden;
    /** "W" while waiting for payment, "D" once paid. */
    public String status;
}
