/*
 * A mutable holder for one price update: the price itself, a coin id that the fragments use to
 * choose which view to update, and a positive flag that selects a green or red flash.
 */
package com.ks.cryptocurrencylive.model;

public class PriceData {
    private String name;
    private double price;
    private int coinId;
    private boolean positive;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getCoinId() {
        return coinId;
    }

    public void setCoinId(int coinId) {
        this.coinId = coinId;
    }

    public boolean isPositive() {
        return positive;
    }

    public void setPositive(boolean positive) {
        this.positive = positive;
    }
}
