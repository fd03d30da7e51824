package vn.garrifen.db.model;

parcelable Singer;
