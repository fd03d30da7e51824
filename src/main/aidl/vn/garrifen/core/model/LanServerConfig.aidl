package vn.garrifen.core.model;

parcelable LanServerConfig;
