package com.lorreto.vblocker.model;

public class AttachmentInfo {
}
