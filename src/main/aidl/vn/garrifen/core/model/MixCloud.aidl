package vn.garrifen.core.model;

parcelable MixCloud;
