package vn.garrifen.core.model;

parcelable MediaPlayerInfo;
