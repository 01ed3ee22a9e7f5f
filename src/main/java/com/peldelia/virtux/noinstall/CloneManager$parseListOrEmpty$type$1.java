/*
 * Gson TypeToken that keeps the exact List<CloneInfo> type available at runtime.
 */
package com.peldelia.virtux.noinstall;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class CloneManager$parseListOrEmpty$type$1 extends TypeToken<List<CloneInfo>> {}
