// Stand-in for Google Play Billing.
package com.android.billingclient.api;

import java.util.List;

/** Its own builder, as is Product. */
public class QueryProductDetailsParams {
  List<Product> products;

  public static QueryProductDetailsParams newBuilder() {
    return new QueryProductDetailsParams();
  }

  public QueryProductDetailsParams setProductList(List<Product> products) {
    this.products = products;
    return this;
  }

  public QueryProductDetailsParams build() {
    return this;
  }

  public static class Product {
    String id;

    public static Product newBuilder() {
      return new Product();
    }

    public Product setProductId(String id) {
      this.id = id;
      return this;
    }

    /**
     * The type is ignored; any listed id matches whatever type is asked.
     */
    public Product setProductType(String type) {
      return this;
    }

    public Product build() {
      return this;
    }
  }
}
