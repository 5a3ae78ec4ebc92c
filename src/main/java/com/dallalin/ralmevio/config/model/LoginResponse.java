package com.dallalin.ralmevio.config.model;

//登录返回
public class LoginResponse extends PlaceholderModel {
}
