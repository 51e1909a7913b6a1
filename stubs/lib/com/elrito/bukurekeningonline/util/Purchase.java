package com.elrito.bukurekeningonline.util;

/**
 * Stand-in for the in-app billing helper's Purchase: an owned item. The billing stand-in never makes
 * one; only a test puts one into an Inventory.
 */
public class Purchase {
}
