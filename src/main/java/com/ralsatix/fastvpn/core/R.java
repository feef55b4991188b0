package com.ralsatix.fastvpn.core;

public final class R {
    private R() {}
}
