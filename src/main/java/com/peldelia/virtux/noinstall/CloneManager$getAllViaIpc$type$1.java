/*
 * Gson TypeToken that keeps the List<? extends CloneInfo> element type at runtime.
 */
package com.peldelia.virtux.noinstall;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class CloneManager$getAllViaIpc$type$1 extends TypeToken<List<? extends CloneInfo>> {}
