package com.peldelia.clone.ui;

import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import vendor.VendorDetailItem;

/**
 * 厂商 detail 缓存读取用的 Gson TypeToken。
 */
public final class AppHealthCheckScreenKt$loadVendorDetailCache$type$1
        extends TypeToken<Map<String, ? extends List<? extends VendorDetailItem>>> {}
