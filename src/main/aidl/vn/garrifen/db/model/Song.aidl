package vn.garrifen.db.model;

parcelable Song;
