package vn.garrifen.core.model;

parcelable MediaInfo;
