/*
 * Plain holder for one vault row, with every value kept as a string.
 */
package com.solrora.reversetext.database;

public class VaultEntry {
    public String id;
    public String title;
    public String content;
    public String dateModified;

}
