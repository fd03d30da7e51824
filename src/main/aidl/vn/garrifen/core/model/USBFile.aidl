package vn.garrifen.core.model;

parcelable USBFile;
