package com.pridavo.lormerex.core.accessibility;

interface IAccessibilityProxyService {
    boolean isEnabled();
    boolean ensureEnabled();
    boolean disable();
}
