package com.lorreto.vblocker;

/**
 * The reference that InvokeInfo holds. Nothing reads or fills it beyond that slot.
 */
public class TabRecord {
}
