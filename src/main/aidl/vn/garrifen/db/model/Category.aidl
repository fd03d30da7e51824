package vn.garrifen.db.model;

parcelable Category;
