/*
 * Plain public-field record of a product, its variant and sponsorship prices.
 */
package com.garvelin.library.models;

import java.util.List;

public class Product {
  public long id;
  public String title;
  public double price;
  public long variantId;
  public List<Sponsorship> sponsorships;
}
