package com.seldabex.servletexec;

/**
 * The name and edition shown in messages and thread names.
 */
public class ProductInfo {
  public static final String PRODUCT_NAME = "Web Container";
  public static final String EDITION = "Standard Edition";
}
