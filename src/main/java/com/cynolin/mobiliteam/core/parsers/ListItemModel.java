package com.cynolin.mobiliteam.core.parsers;

/**
 * An item of a ListMapperClass; no member of it is read.
 */
public class ListItemModel {
}
