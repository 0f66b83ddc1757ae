/*
 * Holds a disabled flag and a pure predicate that is true only when all six positive conditions
 * hold and noVisibleRoutes is false.
 */
package com.dratara.controller;

final class WindowsManualCheckPolicy63 {
    static final boolean ENABLED=false;
    private WindowsManualCheckPolicy63(){}
    static boolean returnedNoPending(boolean judgmentReturned,boolean badgeOpen,
            boolean ordinaryDeviceLoader,boolean deviceCallLoader,boolean noVisibleRoutes,
            boolean intentClear,boolean ordinaryConsole){
        return judgmentReturned&&badgeOpen&&ordinaryDeviceLoader&&deviceCallLoader&&
            !noVisibleRoutes&&intentClear&&ordinaryConsole;
    }
}
