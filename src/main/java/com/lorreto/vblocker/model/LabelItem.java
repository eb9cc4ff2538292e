package com.lorreto.vblocker.model;

public class LabelItem {
}
