package com.lorreto.vblocker.model;

public class PairItem {
}
