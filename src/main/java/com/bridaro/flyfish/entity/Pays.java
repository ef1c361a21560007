/*
 * Price table: the monthly base, and each plan's total amount for mons months.
 */
package com.bridaro.flyfish.entity;

import java.util.List;

public class Pays {
    /** Undiscounted price of one month. */
    public double base;
    public List<Payment> payment;

    public static class Payment {
        public double amount;
        public int mons;
    }
}
