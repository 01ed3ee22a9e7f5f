package com.peldelia.clone.ui;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * 加固缓存读取用的 Gson TypeToken。
 */
public final class AppHealthCheckScreenKt$loadReinforcementCache$type$1 extends TypeToken<Map<String, ? extends Object>> {}
