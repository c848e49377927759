/*
 * Plain public-field record of one sponsor's price for a product variant.
 */
package com.garvelin.library.models;

public class Sponsorship {
  public double price;
  public String sponsor;
  public long variantId;
}
