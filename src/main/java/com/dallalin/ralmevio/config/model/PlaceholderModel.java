package com.dallalin.ralmevio.config.model;

//占位模型
public class PlaceholderModel {
}
